package com.lordefen.sshmanager.ui

import android.util.Log
import com.termux.terminal.TerminalSession

/**
 * Used by startShell. Writes to shell outputStream; on error logs "Write error".
 */
internal class ShellOutputCallback(private val activity: TerminalActivity) : TerminalSession.SshWriteCallback {
    override fun write(data: ByteArray, offset: Int, count: Int) {
        try {
            // A null outputStream drops the data silently; write or flush failures are only
            // logged, never rethrown.
            activity.outputStream?.write(data, offset, count)
            activity.outputStream?.flush()
        } catch (e: Exception) {
            Log.e("TerminalActivity", "Write error", e)
        }
    }
}
