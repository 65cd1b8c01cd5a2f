package com.lordefen.sshmanager.ui

/**
 * WatcherNotificationsTask called on IO. Returns sshService?.readWatcherNotifications(lastLine) ?: Pair("", 0).
 */
internal class WatcherNotificationsTask(
    private val activity: TerminalActivity,
    private val lastLine: Int
) {
    suspend operator fun invoke(): Pair<String, Int> {
        // Pair("", 0) covers both no service and a null read.
        val service = activity.sshService ?: return Pair("", 0)
        return service.readWatcherNotifications(lastLine) ?: Pair("", 0)
    }
}
