/*
 * Runs shell commands through a root su process and checks whether su can be started. Both methods
 * start a new su process, write lines to its standard input ending with exit, wait for it and
 * destroy it, so no state is shared between calls.
 */
package com.pelleto.rogcontroller

import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader

object SuperUser {
    @JvmStatic
    fun elevatedExecution(vararg commands: String) {
        try {
            // Each command is sent as one line to the root shell's standard input.
            val process = Runtime.getRuntime().exec("su")
            val os = DataOutputStream(process.outputStream)
            for (command in commands) {
                os.writeBytes(command + "\n")
                os.flush()
            }
            // Sending exit lets the shell end so that waitFor can return.
            os.writeBytes("exit\n")
            os.flush()
            try {
                process.waitFor()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            os.close()
            process.destroy()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    // Root is considered available when starting "su" throws no exception with a stack trace and su exits with 0
    fun checkRootPermissions(): Boolean {
        var st: StackTraceElement? = null
        try {
            val process = Runtime.getRuntime().exec("su")
            val os = DataOutputStream(process.outputStream)
            os.writeBytes("exit\n")
            os.flush()
            val reader = BufferedReader(InputStreamReader(DataInputStream(process.inputStream)))
            while (reader.readLine() != null) {
                reader.readLine()
            }
            process.waitFor()
            process.destroy()
            // exitValue is read after waitFor, so any nonzero exit code means no root.
            if (process.exitValue() != 0) return false
        } catch (e: Exception) {
            e.printStackTrace()
            for (stackTraceElement in e.stackTrace) {
                if (stackTraceElement != null) {
                    st = stackTraceElement
                    break
                }
            }
        }
        // A normal exit with code 0 leaves st null and gives true.
        return st == null
    }
}
