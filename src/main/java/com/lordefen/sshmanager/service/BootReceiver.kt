/*
 * Reacts to the device finishing boot by starting the voice input service in the foreground. It
 * only does so when the stored auto-reconnect and voice settings are enabled and a username is
 * saved.
 */
package com.lordefen.sshmanager.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.lordefen.sshmanager.util.SecurePrefs

class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        Log.i(TAG, "Boot completed — checking auto-reconnect settings")

        val prefs = SecurePrefs.get(context)
        val autoReconnect = prefs.getBoolean("auto_reconnect", false)
        // A missing or blank stored username counts as having no credentials.
        val hasCredentials = !prefs.getString("ssh_username", "").isNullOrBlank()
        val voiceEnabled = prefs.getBoolean("voice_enabled", false)
        if (autoReconnect && hasCredentials && voiceEnabled) {
            Log.i(TAG, "Starting VoiceInputService on boot")
            val serviceIntent = Intent(context, VoiceInputService::class.java)
            context.startForegroundService(serviceIntent)
        }
    }
}
