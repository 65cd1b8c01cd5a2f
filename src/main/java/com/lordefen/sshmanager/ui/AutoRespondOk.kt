package com.lordefen.sshmanager.ui

/**
 * AutoRespondOk called on IO. Calls sshService.setAutoRespond(enabled). No Toast.
 */
internal class AutoRespondOk(private val activity: TerminalActivity) {
    suspend operator fun invoke(): Boolean {
        // Without a service this reports failure, which makes the caller show its Toast.
        val service = activity.sshService ?: return false
        return service.setAutoRespond(activity.autoRespondOn)
    }
}
