package com.lordefen.sshmanager.ui

/**
 * ClearNotificationsCommand called on IO. Runs:
 * execToggle("echo -n > ~/android-ssh-manager/server/notifications.json")
 */
internal class ClearNotificationsCommand(private val activity: TerminalActivity) {
    suspend operator fun invoke() {
        val service = activity.sshService ?: return
        // echo -n writes nothing, so the file is truncated to empty rather than deleted.
        service.execToggle("echo -n > ~/android-ssh-manager/server/notifications.json")
    }
}
