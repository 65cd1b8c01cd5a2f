/*
 * Posts high-priority Android alerts for watcher events that need the user's attention.
 * createChannels must run before any alert is shown, because on Android 8 and later a notification
 * sent to a channel that does not exist is not displayed. showEventNotification first throttles
 * each event type and session pair, then checks the user's preference, builds the text, and posts
 * a notification that opens SessionMonitorActivity when tapped. The throttle map and id counter
 * live only in memory, so they reset when the process ends.
 */
package com.lordefen.sshmanager.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.lordefen.sshmanager.R
import com.lordefen.sshmanager.model.WatcherEvent
import com.lordefen.sshmanager.ui.SessionMonitorActivity

object NotificationHelper {

    const val CHANNEL_SESSION_ALERTS = "session_alerts"
    const val CHANNEL_VOICE_INPUT    = "voice_input"

    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private const val MIN_INTERVAL_MS = 5 * 60 * 1000L  // 5 minutes throttle

    /**
     * Incremented on every post, so each alert gets its own id and never replaces an earlier one
     * still in the shade.
     */
    private var notificationId = 1000
    private val lastNotifTime = mutableMapOf<String, Long>()

    fun createChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)

        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_SESSION_ALERTS, "Session Alerts",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Notifications for tmux session events"
                enableVibration(true)
            }
        )

        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_VOICE_INPUT, "Voice Input",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Voice input service status"
            }
        )
    }

    /**
     * Events of any type other than "needs_input" or "idle" post nothing.
     */
    fun showEventNotification(context: Context, event: WatcherEvent) {
        try {
            val key = "${event.type}:${event.session}"
            val now = System.currentTimeMillis()
            // A missing key counts as time 0, so the first event always passes. For example, with
            // the last alert at t, an event at t+120000 gives 120000 < 300000 and returns.
            if (now - (lastNotifTime[key] ?: 0L) < MIN_INTERVAL_MS) return
            // The time is stored before the type and preference checks. Ignored event types and
            // disabled alerts still restart the five-minute window.
            lastNotifTime[key] = now

            val prefs = SecurePrefs.get(context)

            val (title, body) = when (event.type) {
                "needs_input", "idle" -> {
                    // The setting defaults to on when it was never stored.
                    if (!prefs.getBoolean(SecurePrefs.KEY_IDLE_NOTIFY, true)) return
                    "✋ Your input is needed" to
                        (event.message ?: "${event.session}: Your input is needed")
                }
                else -> return
            }

            // Request code 0 with FLAG_UPDATE_CURRENT makes every alert reuse one PendingIntent.
            // FLAG_IMMUTABLE is required when targeting Android 12 or later.
            val tapIntent = PendingIntent.getActivity(
                context, 0,
                Intent(context, SessionMonitorActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val notif = NotificationCompat.Builder(context, CHANNEL_SESSION_ALERTS)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(tapIntent)
                .build()

            (context.getSystemService(NotificationManager::class.java))
                .notify(notificationId++, notif)

        } catch (e: Exception) {
            // Any failure, including opening the encrypted prefs, is logged and dropped, so the
            // caller never sees an exception.
            Log.e("NotificationHelper", "Failed to show notification", e)
        }
    }
}
