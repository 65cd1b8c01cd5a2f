/*
 * Runs a foreground service that floats a draggable overlay button over other apps, records
 * microphone audio to a cache file on each tap, uploads it to the Whisper transcription endpoint,
 * and hands the returned text to VoicePasteAccessibilityService.pasteText and to a notification
 * with a Copy action. The button starts hidden. The static showButton and hideButton calls reach
 * the live instance, but an accelerometer shake forces the button visible and sets
 * shakeLockActive, which blocks those calls until a delayed runnable clears the lock and hides the
 * button again. Taps alternate between startRecording and stopRecording, and stopRecording leads
 * into processAudio, which sets isProcessing so taps are ignored until the upload finishes. All
 * view changes are posted to the overlay views so they run on the main thread.
 */
package com.lordefen.sshmanager.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.lordefen.sshmanager.R
import com.lordefen.sshmanager.util.NotificationHelper
import com.lordefen.sshmanager.util.SecurePrefs

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONObject

/**
 * Floating microphone button that transcribes speech via Whisper
 * and pastes the text into the focused input field via Accessibility.
 */
class VoiceInputService : Service(), SensorEventListener {

    companion object {
        private const val TAG = "VoiceInputService"
        private const val NOTIFICATION_ID = 2001
        private const val TRANSCRIPTION_NOTIFICATION_ID = 2100
        private const val WHISPER_URL = "https://api.openai.com/v1/audio/transcriptions"
        /**
         * Compared in onSensorChanged against the scaled speed value; SHAKE_HOLD_MS is how long
         * the button stays forced visible after a shake or after the last tap during the lock.
         */
        private const val SHAKE_THRESHOLD = 20f
        private const val SHAKE_HOLD_MS = 10_000L

        /**
         * Set in onCreate and cleared in onDestroy, so while no service is running showButton and
         * hideButton do nothing.
         */
        var instance: VoiceInputService? = null
            private set

        /**
         * Both companion calls are skipped while the shake lock holds, so outside callers cannot
         * hide the button that a shake forced visible.
         */
        fun showButton() {
            instance?.let { if (!it.shakeLockActive) it.setButtonVisible(true) }
        }

        fun hideButton() {
            instance?.let { if (!it.shakeLockActive) it.setButtonVisible(false) }
        }
    }

    private var windowManager: WindowManager? = null
    private var floatingContainer: LinearLayout? = null
    private var floatingButton: ImageView? = null
    private var cancelButton: TextView? = null
    private var isRecording = false
    private var isProcessing = false
    private var isButtonVisible = false
    /**
     * Set true by a shake and set false only by shakeLockRunnable.
     */
    var shakeLockActive = false
    private var mediaRecorder: MediaRecorder? = null
    private var audioFile: File? = null
    /**
     * SupervisorJob keeps one failed transcription from cancelling the scope for later ones;
     * onDestroy cancels the scope, which also stops an upload that is still running.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Used only by callWhisper; the read and write timeouts allow 60 s for uploading the audio and
     * waiting for the transcript.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Scales the button between 1x and 1.2x around its centre, reversing every 600 ms without end
     * while recording; stopRecording and cancelRecording clear it.
     */
    private val pulseAnim = ScaleAnimation(1f, 1.2f, 1f, 1.2f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
        duration = 600; repeatMode = Animation.REVERSE; repeatCount = Animation.INFINITE
    }

    private var sensorManager: SensorManager? = null
    private var lastShakeTime = 0L
    /**
     * The previous accelerometer reading, used to compute the change between throttled samples.
     */
    private var lastX = 0f; private var lastY = 0f; private var lastZ = 0f
    private var lastSensorTime = 0L

    /**
     * Ends the lock and hides the button whatever showButton was called with; each shake and each
     * tap during the lock removes and re-posts it, so the 10 s hold restarts instead of stacking.
     */
    private val shakeLockRunnable = Runnable {
        shakeLockActive = false
        setButtonVisible(false)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startForeground runs before the overlay permission check, so the service is in the
     * foreground even on the path that stops at once; any exception during setup also stops the
     * service.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        try {
            NotificationHelper.createChannels(this)
            val n = NotificationCompat.Builder(this, "voice_input")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Slick Voice")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true).setSilent(true).build()
            startForeground(NOTIFICATION_ID, n)
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "Grant 'Display over other apps' first", Toast.LENGTH_LONG).show()
                stopSelf(); return
            }
            windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
            createFloatingUI()
            setButtonVisible(false) // Start hidden
            sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
            sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
            }
            Log.i(TAG, "VoiceInputService started with shake detection")
        } catch (e: Exception) { Log.e(TAG, "Init failed", e); stopSelf() }
    }

    /**
     * Samples closer than 100 ms apart are dropped. The very first sample sees a dt of the whole
     * clock value and zero previous axes, so its speed comes out near zero and it only seeds the
     * stored values.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        val now = System.currentTimeMillis()
        val dt = now - lastSensorTime
        if (dt < 100) return
        lastSensorTime = now
        val x = event.values[0]; val y = event.values[1]; val z = event.values[2]
        val dx = x - lastX; val dy = y - lastY; val dz = z - lastZ
        lastX = x; lastY = y; lastZ = z
        // Magnitude of the change divided by seconds elapsed, times 0.01: a change of magnitude 5
        // over 100 ms gives 5 / 0.1 * 0.01 = 0.5, so crossing 20 needs more than 2000 units per
        // second before scaling.
        val speed = Math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat() / (dt / 1000f) * 0.01f
        // A shake within 2000 ms of the previous detected shake is ignored.
        if (speed > SHAKE_THRESHOLD && now - lastShakeTime > 2000) {
            lastShakeTime = now
            Log.i(TAG, "Shake detected! speed=$speed")
            shakeLockActive = true
            handler.removeCallbacks(shakeLockRunnable)
            handler.postDelayed(shakeLockRunnable, SHAKE_HOLD_MS)
            setButtonVisible(true)
            vibrate()
        }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Posting to the container makes this callable from any thread; before the overlay is added,
     * or if adding it failed, floatingContainer is null and the call does nothing.
     */
    fun setButtonVisible(visible: Boolean) {
        floatingContainer?.post {
            floatingContainer?.visibility = if (visible) View.VISIBLE else View.GONE
            isButtonVisible = visible
        }
    }

    /**
     * Builds a vertical container holding the 56 dp button above a 28 dp cancel label that starts
     * hidden, then adds it as an overlay window anchored bottom-end. FLAG_NOT_FOCUSABLE keeps the
     * overlay from taking input focus.
     */
    private fun createFloatingUI() {
        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        val button = ImageView(this).apply {
            setImageResource(R.mipmap.ic_launcher)
            setBackgroundResource(R.drawable.floating_button_bg)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            elevation = 8f
        }
        button.layoutParams = LinearLayout.LayoutParams(dpToPx(56), dpToPx(56))

        val cancel = TextView(this).apply {
            text = "✕"; textSize = 14f; setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#CC333333")); gravity = Gravity.CENTER
        }
        val cp = LinearLayout.LayoutParams(dpToPx(28), dpToPx(28)); cp.topMargin = dpToPx(4)
        cancel.layoutParams = cp; cancel.visibility = View.GONE
        cancel.setOnClickListener { cancelRecording() }
        container.addView(button); container.addView(cancel)

        val p = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.BOTTOM or Gravity.END; x = dpToPx(16); y = dpToPx(100) }

        // Drag state lives in these locals captured by the touch listener and is reset on every
        // ACTION_DOWN.
        var ix = 0; var iy = 0; var itx = 0f; var ity = 0f; var drag = false
        button.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { ix = p.x; iy = p.y; itx = e.rawX; ity = e.rawY; drag = false; true }
                MotionEvent.ACTION_MOVE -> {
                    val dx = (e.rawX - itx).toInt(); val dy = (e.rawY - ity).toInt()
                    // Moves under 10 px on both axes still count as a tap. Because gravity is
                    // BOTTOM or END, x and y grow leftward and upward, so the deltas are
                    // subtracted: dragging 30 px right sets p.x to ix - 30, moving the window 30
                    // px nearer the right edge.
                    if (Math.abs(dx) > 10 || Math.abs(dy) > 10) { drag = true; p.x = ix - dx; p.y = iy - dy
                        try { windowManager?.updateViewLayout(container, p) } catch (_: Exception) {} }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // Only a release that never passed the drag threshold counts as a tap.
                    if (!drag) {
                        // Reset hold timer on tap during shake lock
                        if (shakeLockActive) {
                            handler.removeCallbacks(shakeLockRunnable)
                            handler.postDelayed(shakeLockRunnable, SHAKE_HOLD_MS)
                        }
                        onTap()
                    }
                    true
                }
                else -> false
            }
        }
        try {
            windowManager?.addView(container, p)
            // The fields are assigned only after addView succeeds; otherwise they stay null and
            // every later post on them is a no-op.
            floatingContainer = container; floatingButton = button; cancelButton = cancel
        } catch (e: Exception) { Log.e(TAG, "Overlay failed", e); stopSelf() }
    }

    /**
     * Taps are ignored while a transcription is in flight.
     */
    private fun onTap() { if (isProcessing) return; if (isRecording) stopRecording() else startRecording() }

    /**
     * Overwrites the same cache file each time. On any failure the recorder is released and nulled
     * and isRecording stays false, so the next tap tries again.
     */
    private fun startRecording() {
        try {
            audioFile = File(cacheDir, "voice_input.m4a")
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
            mediaRecorder = recorder
            recorder.apply { setAudioSource(MediaRecorder.AudioSource.MIC); setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC); setAudioEncodingBitRate(128000); setAudioSamplingRate(44100)
                setOutputFile(audioFile?.absolutePath); prepare(); start() }
            isRecording = true
            floatingButton?.post { floatingButton?.setBackgroundResource(R.drawable.floating_button_recording); floatingButton?.startAnimation(pulseAnim) }
            cancelButton?.post { cancelButton?.visibility = View.VISIBLE }
            vibrate()
        } catch (e: Exception) { Log.e(TAG, "Mic error", e); showError("Mic: ${e.message}"); isRecording = false; mediaRecorder?.release(); mediaRecorder = null }
    }

    private fun stopRecording() {
        // stop() can throw when almost nothing was recorded. That is swallowed here, the recorder
        // is released all the same, and the size check in processAudio rejects the result.
        try { mediaRecorder?.stop() } catch (_: Exception) {}; mediaRecorder?.release()
        mediaRecorder = null; isRecording = false
        floatingButton?.post { floatingButton?.clearAnimation(); floatingButton?.setBackgroundResource(R.drawable.floating_button_bg) }
        cancelButton?.post { cancelButton?.visibility = View.GONE }
        // Runs even when stop() threw, leaving the size check to reject a broken file.
        processAudio()
    }

    /**
     * Same teardown as stopRecording, but it deletes the audio and never uploads it.
     */
    private fun cancelRecording() {
        try { mediaRecorder?.stop() } catch (_: Exception) {}; mediaRecorder?.release()
        mediaRecorder = null; isRecording = false
        floatingButton?.post { floatingButton?.clearAnimation(); floatingButton?.setBackgroundResource(R.drawable.floating_button_bg) }
        cancelButton?.post { cancelButton?.visibility = View.GONE }; audioFile?.delete()
        Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show()
    }

    /**
     * isProcessing is set before the coroutine starts and cleared in finally, so every outcome
     * re-enables taps, restores the alpha and deletes the audio file. That includes the early
     * return for a missing key, because return@launch still runs the finally block.
     */
    private fun processAudio() {
        isProcessing = true; floatingButton?.post { floatingButton?.alpha = 0.5f }
        scope.launch {
            try {
                val file = audioFile ?: throw Exception("No audio")
                // Files under 100 bytes are rejected before any network call.
                if (file.length() < 100) throw Exception("Too short")
                val prefs = SecurePrefs.get(this@VoiceInputService)
                val apiKey = prefs.getString("openai_api_key", "")?.trim() ?: ""
                if (apiKey.isBlank()) { showError("Set OpenAI key in Settings"); return@launch }
                // Falls back to "en" when no language is stored.
                val language = prefs.getString("whisper_language", "en") ?: "en"
                val (text, error) = callWhisper(apiKey, file, language)
                if (text != null) {
                    // Paste into focused field
                    VoicePasteAccessibilityService.pasteText(text)
                    // Always show transcription notification
                    showTranscriptionNotification(text)
                } else showError("Whisper: $error")
            } catch (e: Exception) { showError("Error: ${e.message}") }
            finally { isProcessing = false; floatingButton?.post { floatingButton?.alpha = 1f }; audioFile?.delete() }
        }
    }

    /**
     * Shows the transcribed text as a notification with a Copy action.
     */
    private fun showTranscriptionNotification(text: String) {
        // The transcript rides along as the "text" extra. A request code taken from the clock
        // keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not rewrite an earlier
        // intent's text.
        val copyIntent = Intent(this, CopyBroadcastReceiver::class.java)
            .putExtra("text", text)
        val copyPending = PendingIntent.getBroadcast(
            this, System.currentTimeMillis().toInt(), copyIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val n = NotificationCompat.Builder(this, "session_alerts")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("Transcription")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .addAction(android.R.drawable.ic_menu_save, "Copy", copyPending)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The fixed id means each new transcription replaces the previous notification.
        getSystemService(NotificationManager::class.java)
            .notify(TRANSCRIPTION_NOTIFICATION_ID, n)
    }

    /**
     * Returns text paired with null on success, and null paired with a message otherwise. That
     * message is "Empty" for a blank transcript, the API's error.message or "HTTP <code>" for a
     * failed response, or the exception message. The call runs on the IO dispatcher because
     * execute() blocks.
     */
    private suspend fun callWhisper(apiKey: String, file: File, language: String): Pair<String?, String?> =
        withContext(Dispatchers.IO) {
            try {
                val b = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("model", "whisper-1")
                    .addFormDataPart("file", file.name, file.asRequestBody("audio/mp4".toMediaType()))
                // A blank language or "auto" leaves the language field out of the form entirely.
                if (language.isNotBlank() && language != "auto") b.addFormDataPart("language", language)
                val req = Request.Builder().url(WHISPER_URL).addHeader("Authorization", "Bearer $apiKey").post(b.build()).build()
                val resp = httpClient.newCall(req).execute(); val body = resp.body?.string() ?: ""
                if (resp.isSuccessful) { val t = JSONObject(body).optString("text", ""); if (t.isNotBlank()) Pair(t, null) else Pair(null, "Empty") }
                else Pair(null, try { JSONObject(body).optJSONObject("error")?.optString("message") } catch(_:Exception){null} ?: "HTTP ${resp.code}")
            } catch (e: Exception) { Pair(null, e.message) }
        }

    /**
     * A 50 ms one-shot pulse; any failure to get or use the vibrator is ignored.
     */
    private fun vibrate() { try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)) else @Suppress("DEPRECATION") (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)) } catch (_: Exception) {} }
    /**
     * Posts through the button so the toast is shown on the main thread; does nothing if the
     * overlay was never added.
     */
    private fun showError(msg: String) { floatingButton?.post { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() } }
    /**
     * Truncates toward zero: at density 2.75, 56 dp becomes 154 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
    /**
     * Clears the static instance first so companion calls stop reaching this object, cancels any
     * pending hide, removes the overlay, releases the recorder and cancels the coroutine scope.
     */
    override fun onDestroy() { instance = null; handler.removeCallbacks(shakeLockRunnable)
        sensorManager?.unregisterListener(this)
        try { floatingContainer?.let { windowManager?.removeView(it) } } catch (_: Exception) {}
        mediaRecorder?.release(); scope.cancel(); super.onDestroy() }
}
