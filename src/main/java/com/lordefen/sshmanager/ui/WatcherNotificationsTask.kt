package com.lordefen.sshmanager.ui

import kotlin.jvm.internal.Ref

/**
 * WatcherNotificationsTask called on IO. Returns sshService?.readWatcherNotifications(lastLine) ?: Pair("", 0).
 */
internal class WatcherNotificationsTask(
    private val activity: TerminalActivity,
    private val lastLine: Ref.IntRef
) {
    suspend operator fun invoke(): Pair<String, Int> {
        // Pair("", 0) covers both no service and a null read; lastLine is read but never updated
        // here.
        val service = activity.sshService ?: return Pair("", 0)
        return service.readWatcherNotifications(lastLine.element) ?: Pair("", 0)
    }
}
