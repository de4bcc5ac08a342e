/*
 * Flips a global system setting between 0 and 1 on each launch, then closes. A refused write may
 * run a root command through SuperUser and retry once; if that also fails, the notKill flag keeps
 * the activity open.
 */
package com.pelleto.rogcontroller

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private var notKill = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // -1 is the default for an unset key, so an unset or 0 value becomes 1 and any other value
        // becomes 0.
        if (getGlobal(this, getString(R.string.idkey)) != 0 && getGlobal(this, getString(R.string.idkey)) != -1) {
            writeGlobal(this, getString(R.string.idkey), 0)
        } else {
            writeGlobal(this, getString(R.string.idkey), 1)
        }
        // notKill is only set inside writeGlobal, so this check must come after the write.
        if (!notKill) {
            finish()
        }
    }

    private fun getGlobal(context: Context, key: String?): Any {
        return if (key == null) {
            false
        } else Settings.Global.getInt(context.contentResolver, key, -1)
    }

    private fun writeGlobal(context: Context, key: String?, value: Int, retry: Boolean = true): Boolean {
        if (key == null) {
            return false
        }
        try {
            return Settings.Global.putInt(context.contentResolver, key, value)
        } catch (e: Exception) {
            // Without the permission to write global settings, run the base command as root and retry once
            if (retry && SuperUser.checkRootPermissions()) {
                SuperUser.elevatedExecution(context.getString(R.string.subasecommand))
                // retry is false on this call, so a second failure goes to launchErrorActivity
                // instead of looping.
                return writeGlobal(context, key, value, false)
            } else {
                launchErrorActivity()
            }
        }
        return false
    }

    private fun launchErrorActivity() {
        notKill = true
    }
}
