/*
 * Runs ClearNotificationsCommand on the IO dispatcher, suspending the caller until it returns.
 */
package com.lordefen.sshmanager.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ClearNotificationsTask called on Main. withContext(IO): clearNotificationsCommand().
 */
internal class ClearNotificationsTask(private val activity: TerminalActivity) {
    suspend operator fun invoke() {
        // Does nothing when no SSH service is attached.
        withContext(Dispatchers.IO) { ClearNotificationsCommand(activity)() }
    }
}
