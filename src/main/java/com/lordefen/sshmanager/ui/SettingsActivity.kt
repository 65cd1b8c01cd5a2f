/*
 * Settings screen that loads stored preferences from SecurePrefs into its widgets, writes them all
 * back on most widget changes and in onPause, and binds to SSHConnectionService so the
 * auto-respond switch can be pushed to it and the test button can read its diagnostics. The test
 * button runs one coroutine on the main-thread scope that checks the watcher, then the OpenAI key,
 * then the Anthropic key, doing each blocking call on Dispatchers.IO. It then shows one colored
 * summary. onDestroy unbinds the service and cancels the scope.
 */
package com.lordefen.sshmanager.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lordefen.sshmanager.databinding.ActivitySettingsBinding
import com.lordefen.sshmanager.service.SSHConnectionService
import com.lordefen.sshmanager.service.VoiceInputService
import com.lordefen.sshmanager.util.SecurePrefs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * Null until onServiceConnected runs, and null again after a disconnect; every use goes
     * through ?. so anything done before the binding completes gets the fallback value instead.
     */
    internal var sshService: SSHConnectionService? = null
    /**
     * Holds the result of bindService so onDestroy only unbinds a binding that was actually made.
     */
    private var bound = false
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Dispatchers.Main lets code
     * after each withContext touch views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Spinner positions match this order: the spinner shows the second values, and saveSettings
     * maps the selected position back through this list to store the first value as
     * whisper_language.
     */
    private val languages = listOf(
        "auto" to "Auto-detect",
        "en" to "English",
        "ar" to "Arabic",
        "zh" to "Chinese",
        "fr" to "French",
        "de" to "German",
        "hi" to "Hindi",
        "it" to "Italian",
        "ja" to "Japanese",
        "ko" to "Korean",
        "pt" to "Portuguese",
        "ru" to "Russian",
        "es" to "Spanish",
        "tr" to "Turkish",
        "ur" to "Urdu",
    )

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Assumes the binder from SSHConnectionService is its SSHBinder; any other binder type
            // would throw ClassCastException here.
            sshService = (service as SSHConnectionService.SSHBinder).getService()
        }
        override fun onServiceDisconnected(name: ComponentName) {
            sshService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val serviceIntent = Intent(this, SSHConnectionService::class.java)
        bound = bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)

        val langAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            languages.map { it.second },
        )
        langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerLanguage.adapter = langAdapter

        // Runs before any listener is attached, so setting switches and the slider here saves
        // nothing and does not start VoiceInputService, even when voice_enabled is true.
        loadSettings()

        binding.btnBack.setOnClickListener { finish() }

        // Only refreshes the label; a second slider listener further down does the saving.
        binding.sliderIdleTimeout.addOnChangeListener { _, value, _ ->
            binding.tvIdleTimeout.text = "${value.toInt()}s"
        }

        binding.btnTestConnection.setOnClickListener { testAll() }

        binding.switchAutoRespond.setOnCheckedChangeListener { _, checked ->
            saveSettings()
            // Preferences are already written locally by saveSettings; this only pushes the value
            // to the service off the main thread.
            scope.launch {
                val synced = withContext(Dispatchers.IO) {
                    sshService?.setAutoRespond(checked) ?: false
                }
                // The "saved locally" toast needs both a false result and a missing or
                // disconnected client. For example, a null sshService gives synced = false and
                // shows it, but a false result while the client is connected still shows the
                // ON/OFF toast.
                if (!synced && (sshService == null || !sshService!!.isClientConnected())) {
                    Toast.makeText(
                        this@SettingsActivity,
                        "Saved locally — will sync when connected",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        this@SettingsActivity,
                        if (checked) "Auto-respond ON" else "Auto-respond OFF",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // Auto-save when toggling idle-notify or voice from Settings
        binding.switchIdleNotify.setOnCheckedChangeListener { _, _ -> saveSettings() }
        binding.switchVoiceInput.setOnCheckedChangeListener { _, on ->
            saveSettings()
            val voiceIntent = Intent(this, VoiceInputService::class.java)
            if (on) {
                val oaiKey = binding.etOpenAiKey.text.toString().trim()
                if (oaiKey.isBlank()) {
                    Toast.makeText(this, "Set OpenAI API key first", Toast.LENGTH_SHORT).show()
                    // Unchecking from inside this listener does not run it again, so the off state
                    // is saved here.
                    binding.switchVoiceInput.isChecked = false
                    saveSettings()
                    return@setOnCheckedChangeListener
                }
                // Voice input needs a non-blank OpenAI key; only then is the foreground service
                // started.
                startForegroundService(voiceIntent)
            } else {
                stopService(voiceIntent)
            }
        }
        // Auto-save idle timeout when the user changes it
        binding.sliderIdleTimeout.addOnChangeListener { _, _, fromUser ->
            if (fromUser) saveSettings()
        }
    }

    /**
     * The API-key fields have no listeners, so edits to them are stored here when the screen is
     * left.
     */
    override fun onPause() {
        super.onPause()
        saveSettings()
    }

    private fun loadSettings() {
        val prefs = SecurePrefs.get(this)
        binding.switchAutoRespond.isChecked = prefs.getBoolean("auto_respond", true)
        binding.switchIdleNotify.isChecked = prefs.getBoolean("idle_notify", true)
        binding.switchVoiceInput.isChecked = prefs.getBoolean("voice_enabled", false)
        val timeout = prefs.getInt("idle_timeout", 30).toFloat()
        // coerceIn keeps the slider within 15 to 120; a stored 200 puts the slider at 120.
        binding.sliderIdleTimeout.value = timeout.coerceIn(15f, 120f)
        binding.tvIdleTimeout.text = "${timeout.toInt()}s"
        binding.etApiKey.setText(prefs.getString("anthropic_api_key", ""))
        binding.etOpenAiKey.setText(prefs.getString("openai_api_key", ""))

        // getString can return null, so "en" is also the fallback here.
        val lang = prefs.getString("whisper_language", "en") ?: "en"
        // An unknown stored code gives -1 from indexOfFirst, which becomes 0 and selects
        // Auto-detect.
        val langIdx = languages.indexOfFirst { it.first == lang }.coerceAtLeast(0)
        binding.spinnerLanguage.setSelection(langIdx)
    }

    private fun saveSettings() {
        // selectedItemPosition is -1 when nothing is selected; clamping to 0 keeps
        // languages[langIdx] in range.
        val langIdx = binding.spinnerLanguage.selectedItemPosition.coerceAtLeast(0)
        SecurePrefs.get(this).edit().apply {
            putBoolean("auto_respond", binding.switchAutoRespond.isChecked)
            putBoolean("idle_notify", binding.switchIdleNotify.isChecked)
            putBoolean("voice_enabled", binding.switchVoiceInput.isChecked)
            putInt("idle_timeout", binding.sliderIdleTimeout.value.toInt())
            putString("anthropic_api_key", binding.etApiKey.text.toString().trim())
            putString("openai_api_key", binding.etOpenAiKey.text.toString().trim())
            putString("whisper_language", languages[langIdx].first)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            apply()
        }
    }

    private fun testAll() {
        // The button stays disabled until the coroutine finishes, so runs cannot overlap; it is
        // re-enabled at the end of the coroutine.
        binding.btnTestConnection.isEnabled = false
        binding.tvTestResult.text = "Testing..."
        binding.tvTestResult.setTextColor(0xAAAAAAAA.toInt())

        // Save first so test uses latest values
        saveSettings()

        scope.launch {
            val results = mutableListOf<String>()
            var hasError = false

            // 1. SSH watcher
            val diag = withContext(Dispatchers.IO) { sshService?.getDiagnostics() ?: "Service not bound" }
            val wStatus = withContext(Dispatchers.IO) { sshService?.readWatcherStatus() ?: "" }
            // The watcher counts as running only if its status text contains "sessions". An
            // unbound service yields "", so it fails and diag shows "Service not bound".
            if (wStatus.contains("sessions")) {
                results.add("✓ Watcher: running")
            } else {
                results.add("✗ Watcher: not reading status")
                results.add("Debug:\n$diag")
                hasError = true
            }

            // 2. OpenAI key (Whisper)
            val oaiKey = binding.etOpenAiKey.text.toString().trim()
            // A missing OpenAI key counts as an error, while a missing Anthropic key is skipped
            // without any message.
            if (oaiKey.isBlank()) {
                results.add("⚠ OpenAI key: not set")
                hasError = true
            } else {
                val (msg, ok) = testOpenAiKey(oaiKey)
                results.add(msg)
                if (!ok) hasError = true
            }

            // 3. Anthropic key
            val anthKey = binding.etApiKey.text.toString().trim()
            if (anthKey.isNotBlank()) {
                val (msg, ok) = testAnthropicKey(anthKey)
                results.add(msg)
                if (!ok) hasError = true
            }

            binding.tvTestResult.text = results.joinToString("\n")
            // Yellow if any check set hasError, otherwise green.
            binding.tvTestResult.setTextColor(if (hasError) 0xFFFFD600.toInt() else 0xFF00FF88.toInt())
            binding.btnTestConnection.isEnabled = true
        }
    }

    /**
     * Builds a new client with 10-second timeouts and sends a GET for the whisper-1 model; only
     * the status code matters. The code stays readable after close(). Network failures and
     * timeouts are caught and reported with the exception message.
     */
    private suspend fun testOpenAiKey(key: String): Pair<String, Boolean> = withContext(Dispatchers.IO) {
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url("https://api.openai.com/v1/models/whisper-1")
                .addHeader("Authorization", "Bearer $key")
                .build()
            val response = client.newCall(request).execute()
            response.close()
            when (response.code) {
                200 -> Pair("✓ OpenAI key: valid", true)
                401 -> Pair("✗ OpenAI key: invalid", false)
                else -> Pair("⚠ OpenAI: HTTP ${response.code}", false)
            }
        } catch (e: Exception) {
            Pair("✗ OpenAI: ${e.message}", false)
        }
    }

    /**
     * Sends a one-message request with max_tokens set to 1, so a valid key yields only a minimal
     * reply.
     */
    private suspend fun testAnthropicKey(key: String): Pair<String, Boolean> = withContext(Dispatchers.IO) {
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
            val body = JSONObject().apply {
                put("model", "claude-sonnet-4-20250514")
                put("max_tokens", 1)
                put("messages", JSONArray().apply {
                    put(JSONObject().apply {
                        put("role", "user")
                        put("content", "hi")
                    })
                })
            }
            val request = Request.Builder()
                .url("https://api.anthropic.com/v1/messages")
                .addHeader("x-api-key", key)
                .addHeader("anthropic-version", "2023-06-01")
                .addHeader("content-type", "application/json")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = client.newCall(request).execute()
            response.close()
            when (response.code) {
                200 -> Pair("✓ Anthropic key: valid", true)
                401 -> Pair("✗ Anthropic key: invalid", false)
                // A 429 means the key was accepted but throttled, so it still counts as valid.
                429 -> Pair("✓ Anthropic key: valid (rate limited)", true)
                else -> Pair("⚠ Anthropic: HTTP ${response.code}", false)
            }
        } catch (e: Exception) {
            Pair("✗ Anthropic: ${e.message}", false)
        }
    }

    override fun onDestroy() {
        // unbindService is called whenever bindService succeeded, connected or not.
        if (bound) unbindService(connection)
        // Cancelling stops pending test coroutines from resuming and writing to views after the
        // activity is gone.
        scope.cancel()
        super.onDestroy()
    }
}
