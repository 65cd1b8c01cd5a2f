/*
 * Collects SSH connection settings on a start screen, stores them through SecurePrefs, and asks a
 * bound SSHConnectionService to connect before opening TerminalActivity. onCreate starts and binds
 * the service, fills the form from storage and wires the listeners. The binder callback sets
 * sshService later, so a connect attempt made before binding completes gets a null result and
 * shows "Connection failed". A saved password stays hidden behind an unlock button until biometric
 * or device-credential auth succeeds, and onPause hides it again. Credentials are written back on
 * every connect and every pause, using the stored password whenever the field was never revealed.
 */
package com.lordefen.sshmanager.ui

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.lordefen.sshmanager.databinding.ActivityMainBinding
import com.lordefen.sshmanager.service.SSHConnectionService
import com.lordefen.sshmanager.util.NotificationHelper
import com.lordefen.sshmanager.util.SecurePrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private var sshService: SSHConnectionService? = null
    private var bound = false
    /**
     * Runs on the main dispatcher so the code after connect can touch views directly.
     * SupervisorJob keeps one failing child from cancelling the scope. The scope is cancelled in
     * onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Password stored securely — only revealed after biometric auth
    private var passwordUnlocked = false
    /**
     * Set only in loadCredentials, and true when the stored password is non-blank. When
     * passwordUnlocked is true, etPassword supplies the password. When it is false, the stored
     * value is read instead.
     */
    private var hasSavedPassword = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Assumes the service returns an SSHBinder. Any other binder type throws
            // ClassCastException here.
            sshService = (binder as SSHConnectionService.SSHBinder).getService()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            sshService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        NotificationHelper.createChannels(this)

        // Start and bind the connection service
        val serviceIntent = Intent(this, SSHConnectionService::class.java)
        // Starting the service as well as binding it keeps it running after unbindService in
        // onDestroy, so the connection can outlive this activity.
        startService(serviceIntent)
        // Records whether binding succeeded, so onDestroy only unbinds a connection that exists.
        bound = bindService(serviceIntent, connection, BIND_AUTO_CREATE)

        loadCredentials()

        // Auth type toggle
        binding.switchAuthType.setOnCheckedChangeListener { _, useKey ->
            binding.passwordContainer.visibility = if (useKey) View.GONE else View.VISIBLE
            binding.layoutKeyPath.visibility = if (useKey) View.VISIBLE else View.GONE
        }

        // Unlock password button — requires biometric
        binding.btnUnlockPassword.setOnClickListener {
            promptBiometricForPassword()
        }

        binding.btnConnect.setOnClickListener {
            attemptConnect()
        }

        binding.tvSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Show accessibility/overlay setup guide on first launch
        checkFirstLaunch()
    }

    private fun checkFirstLaunch() {
        val prefs = SecurePrefs.get(this)
        val firstLaunch = !prefs.getBoolean("first_launch_done", false)
        if (firstLaunch) {
            // The flag is written before the guide is shown, so the dialog appears once even if it
            // is dismissed or the app is closed.
            prefs.edit().putBoolean("first_launch_done", true).apply()
            showAccessibilityGuide()
        }
    }

    private fun showAccessibilityGuide() {
        // Explicit Material dialog theme
        val dialog = androidx.appcompat.app.AlertDialog.Builder(
            this,
            com.google.android.material.R.style.ThemeOverlay_MaterialComponents_Dialog_Alert,
        )
            .setTitle("Setup Voice Input")
            .setMessage(
                "To use voice-to-text in the terminal, you need to:\n\n" +
                "1. Enable Accessibility Service:\n" +
                "   Settings → Accessibility → Downloaded Apps → " +
                "VoicePasteAccessibilityService → ON\n\n" +
                "2. Grant Overlay Permission:\n" +
                "   Settings → Apps → Slick Coder → Special app access → " +
                "Display over other apps → Allow\n\n" +
                "3. Add your Anthropic API key in the app Settings\n\n" +
                "You can do this now or later from the app Settings page."
            )
            .setPositiveButton("Open Accessibility Settings") { _, _ ->
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            .setNeutralButton("Open App Settings") { _, _ ->
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            .setNegativeButton("Later", null)
            .create()

        // Color the buttons: green positive and neutral, gray negative
        dialog.setOnShowListener {
            // Runs in the show listener because the dialog's window and buttons only exist after
            // show(). Before that, getButton returns null.
            dialog.window?.setBackgroundDrawableResource(android.R.color.black)
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
                ?.setTextColor(0xFF00FF88.toInt())
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL)
                ?.setTextColor(0xFF00FF88.toInt())
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE)
                ?.setTextColor(0xFFAAAAAA.toInt())
        }

        dialog.show()
    }

    private fun loadCredentials() {
        val prefs = SecurePrefs.get(this)
        binding.etHost.setText(prefs.getString("ssh_host", "127.0.0.1"))
        binding.etPort.setText(prefs.getString("ssh_port", "22"))
        binding.etUsername.setText(prefs.getString("ssh_username", ""))
        binding.etKeyPath.setText(prefs.getString("ssh_key_path", ""))
        // Ports are stored as strings. attemptConnect applies the same 22 and 8765 defaults when a
        // field does not parse as a number.
        binding.etWatcherPort.setText(prefs.getString("watcher_port", "8765"))

        val useKeyAuth = prefs.getBoolean("ssh_use_key_auth", false)
        binding.switchAuthType.isChecked = useKeyAuth
        binding.passwordContainer.visibility = if (useKeyAuth) View.GONE else View.VISIBLE
        binding.layoutKeyPath.visibility = if (useKeyAuth) View.VISIBLE else View.GONE

        // Password: show lock button if we have a saved password, hide field
        val savedPassword = prefs.getString("ssh_password", "") ?: ""
        // A whitespace-only stored value counts as no saved password. The empty field is shown and
        // passwordUnlocked becomes true, so whatever the user types is saved.
        hasSavedPassword = savedPassword.isNotBlank()

        if (hasSavedPassword) {
            binding.btnUnlockPassword.visibility = View.VISIBLE
            binding.layoutPassword.visibility = View.GONE
            passwordUnlocked = false
        } else {
            // No saved password — show empty field
            binding.btnUnlockPassword.visibility = View.GONE
            binding.layoutPassword.visibility = View.VISIBLE
            // With nothing stored there is nothing to protect, so the field itself is treated as
            // the password source.
            passwordUnlocked = true
        }
    }

    /**
     * After successful biometric auth, reveal the password field.
     */
    private fun unlockPasswordField() {
        passwordUnlocked = true
        binding.btnUnlockPassword.visibility = View.GONE
        binding.layoutPassword.visibility = View.VISIBLE
        // Populate the password field with saved value
        if (hasSavedPassword) {
            val prefs = SecurePrefs.get(this)
            // Only filled when a stored password exists. Otherwise the user's typing is left as
            // is.
            binding.etPassword.setText(prefs.getString("ssh_password", ""))
        }
        binding.etPassword.requestFocus()
    }

    /**
     * Prompt for biometric authentication before revealing saved password.
     */
    private fun promptBiometricForPassword() {
        val biometricManager = BiometricManager.from(this)
        val canAuth = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        )

        // BIOMETRIC_STRONG or DEVICE_CREDENTIAL is accepted. When neither is usable, for example
        // nothing is enrolled, the field is revealed directly without a prompt.
        if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
            // No biometric available — fall back to showing password directly
            unlockPasswordField()
            return
        }

        // The main executor delivers callbacks on the UI thread, which unlockPasswordField needs
        // because it changes views.
        val executor = ContextCompat.getMainExecutor(this)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                unlockPasswordField()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // User cancelled — do nothing
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED &&
                    errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON
                ) {
                    Toast.makeText(this@MainActivity, "Auth error: $errString", Toast.LENGTH_SHORT).show()
                }
            }

            // Called for each rejected attempt while the prompt stays open, so the toast can
            // appear several times in one session.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Toast.makeText(this@MainActivity, "Authentication failed", Toast.LENGTH_SHORT).show()
            }
        }

        val biometricPrompt = BiometricPrompt(this, executor, callback)
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock Password")
            .setSubtitle("Verify your identity to view saved credentials")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

    private fun saveCredentials() {
        // Take the password from the field only if it was revealed, otherwise keep the stored one
        val passwordToSave = if (passwordUnlocked) {
            binding.etPassword.text.toString()
        } else {
            val prefs = SecurePrefs.get(this)
            prefs.getString("ssh_password", "") ?: ""
        }

        // A single editor writes all keys, and apply() commits asynchronously without blocking the
        // UI thread.
        SecurePrefs.get(this).edit().apply {
            putString("ssh_host", binding.etHost.text.toString())
            putString("ssh_port", binding.etPort.text.toString())
            putString("ssh_username", binding.etUsername.text.toString())
            putString("ssh_password", passwordToSave)
            putString("ssh_key_path", binding.etKeyPath.text.toString())
            putString("watcher_port", binding.etWatcherPort.text.toString())
            putBoolean("ssh_use_key_auth", binding.switchAuthType.isChecked)
            apply()
        }
    }

    private fun attemptConnect() {
        val host = binding.etHost.text.toString().trim()
        // Input that is empty or non-numeric, such as "abc", falls back to 22. Any other integer,
        // including values outside the port range, is passed through unchanged.
        val port = binding.etPort.text.toString().trim().toIntOrNull() ?: 22
        val username = binding.etUsername.text.toString().trim()
        val useKeyAuth = binding.switchAuthType.isChecked
        val keyPath = binding.etKeyPath.text.toString().trim()
        val watcherPort = binding.etWatcherPort.text.toString().trim().toIntOrNull() ?: 8765

        // Get password from field if unlocked, otherwise from secure storage
        val password = if (passwordUnlocked) {
            binding.etPassword.text.toString()
        } else {
            val prefs = SecurePrefs.get(this)
            prefs.getString("ssh_password", "") ?: ""
        }

        if (username.isBlank()) {
            binding.tvStatus.text = "Username is required"
            binding.tvStatus.setTextColor(0xFFFF4444.toInt())
            return
        }
        // When key auth is on, neither the password nor the key path is checked here.
        if (!useKeyAuth && password.isBlank()) {
            binding.tvStatus.text = "Password or key path is required"
            binding.tvStatus.setTextColor(0xFFFF4444.toInt())
            return
        }

        // The button stays disabled while the connect is pending, which blocks repeated taps. It
        // is re-enabled on failure or in onResume.
        binding.btnConnect.isEnabled = false
        binding.tvStatus.text = "Connecting..."
        binding.tvStatus.setTextColor(0xAAAAAAAA.toInt())

        // Saves before the outcome is known, so settings from a failed attempt are also kept.
        saveCredentials()

        scope.launch {
            // The result is null when the service is not bound yet. The else branch then shows the
            // "Connection failed" fallback.
            val result = sshService?.connect(
                host, port, username, password, keyPath, useKeyAuth, watcherPort
            )

            if (result?.isSuccess == true) {
                // The check above proves result is non-null and successful, so getOrNull yields
                // the success message from the service.
                binding.tvStatus.text = result.getOrNull()
                binding.tvStatus.setTextColor(0xFF00FF88.toInt())
                startActivity(Intent(this@MainActivity, TerminalActivity::class.java))
            } else {
                binding.tvStatus.text = result?.exceptionOrNull()?.message ?: "Connection failed"
                binding.tvStatus.setTextColor(0xFFFF4444.toInt())
                binding.btnConnect.isEnabled = true
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Must run before the password is hidden. While passwordUnlocked is still true, edits made
        // in the revealed field are saved. Once it turns false, the old stored value would be
        // written back instead.
        saveCredentials()
        // Re-hide password when user navigates away
        if (hasSavedPassword && passwordUnlocked) {
            passwordUnlocked = false
            // Clears the revealed text so the password does not stay in the view while the
            // activity is in the background.
            binding.etPassword.setText("")
            binding.btnUnlockPassword.visibility = View.VISIBLE
            binding.layoutPassword.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-enabled here because a successful connect leaves the button disabled when it opens
        // TerminalActivity.
        binding.btnConnect.isEnabled = true

        // Reads the service class's own isConnected and connectedHost rather than the bound
        // instance, so this works before onServiceConnected runs.
        if (SSHConnectionService.isConnected) {
            binding.tvStatus.text = "Connected to ${SSHConnectionService.connectedHost} — tap to open terminal"
            binding.tvStatus.setTextColor(0xFF00FF88.toInt())

            binding.tvStatus.setOnClickListener {
                startActivity(Intent(this, TerminalActivity::class.java))
            }
        } else {
            val prefs = SecurePrefs.get(this)
            val hasCredentials = !prefs.getString("ssh_username", "").isNullOrBlank() &&
                !prefs.getString("ssh_host", "").isNullOrBlank()

            if (hasCredentials) {
                // Only a prompt. Without both a saved username and a saved host, the status text
                // is left as it was.
                binding.tvStatus.text = "Tap Connect to reconnect"
                binding.tvStatus.setTextColor(0xAAAAAAAA.toInt())
            }
            // Removes the terminal shortcut so tapping the status does nothing while no connection
            // exists.
            binding.tvStatus.setOnClickListener(null)
        }
    }

    override fun onDestroy() {
        // Unbinds only when bindService succeeded. The service keeps running because it was also
        // started.
        if (bound) unbindService(connection)
        // Cancels a pending connect coroutine so it cannot update views or start TerminalActivity
        // after the activity is destroyed.
        scope.cancel()
        super.onDestroy()
    }
}
