package com.lordefen.sshmanager.ui

import android.util.Log

/**
 * Used by startShell. Logs "Shell ended, notifying session", shell=null, notifySshSessionFinished via termSession.
 */
internal class ShellEndedTask(private val activity: TerminalActivity) {
    operator fun invoke() {
        Log.i("TerminalActivity", "Shell ended, notifying session")
        // shell is cleared first; if termSession is null, nobody is notified.
        activity.shell = null
        activity.termSession?.notifySshSessionFinished()
    }
}
