/*
 * Reads the watcher status through sshService, mapping both a missing service and a null read to
 * an empty string.
 */
package com.lordefen.sshmanager.ui

/**
 * WatcherRawStatusTask called on IO. Returns sshService?.readWatcherStatus() ?: "".
 */
internal class WatcherRawStatusTask(private val activity: TerminalActivity) {
    suspend operator fun invoke(): String {
        val service = activity.sshService ?: return ""
        return service.readWatcherStatus() ?: ""
    }
}
