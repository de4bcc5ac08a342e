/*
 * Robolectric tests of MainActivity's launch: each launch flips a global setting between 1 and 0
 * and finishes, and the tests check what happens when writes are refused. RefusingGlobal replaces
 * Settings.Global.putInt so a test can make a chosen number of writes throw SecurityException.
 */
package com.pelleto.rogcontroller

import android.content.ContentResolver
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSettings
import java.security.Permission

// Test stand-in for a device where the app lacks WRITE_SECURE_SETTINGS: the next `refuse` writes are refused.
@Implements(Settings.Global::class)
class RefusingGlobal : ShadowSettings.ShadowGlobal() {
    companion object {
        var refuse = 0

        @JvmStatic
        @Implementation
        fun putInt(resolver: ContentResolver, name: String, value: Int): Boolean {
            // The check uses the old count, so refuse = 2 refuses two writes and lets the third
            // through. Later calls drive the count below zero with no further effect.
            if (refuse-- > 0) {
                throw SecurityException()
            }
            // The value is stored as a string, which getInt parses back.
            return Settings.Global.putString(resolver, name, value.toString())
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the launch logic has finished before the test
     * inspects the activity.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * A result of -1 means the setting was never written.
     */
    private fun setting(activity: MainActivity) =
        Settings.Global.getInt(activity.contentResolver, activity.getString(R.string.idkey), -1)

    @Test
    fun launchTogglesTheSettingAndCloses() {
        var activity = launch()
        assertEquals(1, setting(activity))
        assertTrue(activity.isFinishing)
        activity = launch()
        assertEquals(0, setting(activity))
        // A non-zero value other than 1 is still toggled to 0.
        Settings.Global.putInt(activity.contentResolver, activity.getString(R.string.idkey), 5)
        assertEquals(0, setting(launch()))
    }

    @Test
    @Config(shadows = [RefusingGlobal::class])
    fun deniedWriteRunsTheBaseCommandAsRootAndRetries() {
        RefusingGlobal.refuse = 1
        val activity = launch()
        assertEquals(1, setting(activity))
        assertTrue(activity.isFinishing)
        // Both the first write and its retry are refused, so the activity must stay open.
        RefusingGlobal.refuse = 2
        assertFalse(launch().isFinishing)
    }

    @Test
    @Config(shadows = [RefusingGlobal::class])
    fun deniedWriteWithoutRootKeepsTheScreenOpen() {
        RefusingGlobal.refuse = 1
        val system = System.getSecurityManager()
        // Refusing every exec keeps the root command from starting. The empty checkPermission lets
        // the original manager be restored afterwards.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExec(cmd: String) = throw SecurityException()
        })
        // The finally block puts the original manager back even if launch throws.
        val activity = try { launch() } finally { System.setSecurityManager(system) }
        assertEquals(-1, setting(activity))
        assertFalse(activity.isFinishing)
    }
}
