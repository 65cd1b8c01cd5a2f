package com.lordefen.sshmanager.ui

/**
 * AutoRespondExistsQuery called on IO. Returns "ON" or "OFF" by checking
 * ~/android-ssh-manager/server/auto_respond exists. Default ON if there is no service or the result is null.
 */
internal class AutoRespondExistsQuery(private val activity: TerminalActivity) {
    suspend operator fun invoke(): String {
        val service = activity.sshService ?: return "ON"
        val r = service.execToggle("test -f ~/android-ssh-manager/server/auto_respond && echo ON || echo OFF")
        // A null result falls back to ON, like a missing service, so ON does not prove the file
        // exists.
        return r ?: "ON"
    }
}
