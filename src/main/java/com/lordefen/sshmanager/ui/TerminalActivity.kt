/*
 * Hosts an interactive SSH terminal: a Termux TerminalView draws a local TerminalSession, and the
 * bytes it shows come from a remote shell opened through the bound SSHConnectionService. Two
 * flags, emulatorReady (set after the first layout) and serviceReady (set on bind), must both be
 * true before tryStartShell opens the shell, so whichever arrives last triggers it. If the
 * service's client is not connected, saved preferences drive a reconnect first. Once the shell
 * runs, an IO read loop feeds remote output into the emulator, while toolbar keys write to
 * outputStream through send. Other coroutines on the same scope poll watcher status and events
 * every 6 seconds, and onDestroy tears down the shell, the binding and the scope.
 */
package com.lordefen.sshmanager.ui

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.lordefen.sshmanager.R
import com.lordefen.sshmanager.databinding.ActivityTerminalBinding
import com.lordefen.sshmanager.model.WatcherEvent
import com.lordefen.sshmanager.service.SSHConnectionService
import com.lordefen.sshmanager.service.VoiceInputService
import com.lordefen.sshmanager.util.NotificationHelper
import com.lordefen.sshmanager.util.SecurePrefs
import com.lordefen.sshmanager.util.TerminalTheme
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import com.termux.view.TerminalViewClient

import java.io.OutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.schmizz.sshj.connection.channel.direct.Session

import org.json.JSONObject

/**
 * The internal fields can be reached from other code in the module, such as the task objects this
 * activity passes itself to. Shell fields are assigned on the IO dispatcher in startShell; the
 * other state is changed from main-thread callbacks.
 */
class TerminalActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTerminalBinding
    /**
     * SupervisorJob keeps one failing child, such as a poller or the shell loop, from cancelling
     * its siblings. Cancelling the scope in onDestroy stops every coroutine launched here.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    internal var sshService: SSHConnectionService? = null
    private var bound = false
    /**
     * Replaced in onCreate by the stored size (default 16), and always kept within 6..24.
     */
    private var fontSize = 11
    /**
     * Sticky modifier flags: the view reads them through readControlKey and readAltKey, and
     * onCodePoint clears them after the next typed character.
     */
    private var ctrlActive = false
    private var altActive = false
    internal var termSession: TerminalSession? = null
    internal var shell: Session.Shell? = null
    private var shellSession: Session? = null
    internal var outputStream: OutputStream? = null
    private var emulatorReady = false
    private var serviceReady = false
    /**
     * Stay 0 until onEmulatorSet reports a size; while they are 0, startShell falls back to 80x24.
     */
    private var lastCols = 0
    private var lastRows = 0
    /**
     * Starts true, then the check launched in setupAutoRespondToggle overwrites it after 4
     * seconds.
     */
    internal var autoRespondOn = true

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(n: ComponentName?, b: IBinder?) {
            sshService = (b as SSHConnectionService.SSHBinder).getService()
            // If the terminal view has not been laid out yet, tryStartShell returns at once and
            // the layout listener calls it again later.
            serviceReady = true; tryStartShell()
        }
        // Only the service reference is cleared; serviceReady keeps its value.
        override fun onServiceDisconnected(n: ComponentName?) { sshService = null }
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        binding = ActivityTerminalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Shows "..." when no host is recorded; attemptReconnect fills in the host after a
        // successful connect.
        binding.tvHostInfo.text = SSHConnectionService.connectedHost.ifBlank { "..." }

        val i = Intent(this, SSHConnectionService::class.java)
        // startService comes before bindService, so the service stays started after this activity
        // unbinds. bound records whether binding succeeded, and onDestroy unbinds only in that
        // case.
        startService(i); bound = bindService(i, conn, Context.BIND_AUTO_CREATE)

        // The size is stored as a float and truncated on read. For example, 16.7f gives 16, and a
        // stored 30f is clamped to 24.
        fontSize = SecurePrefs.get(this).getFloat("term_font_size", 16f).toInt().coerceIn(6, 24)
        binding.tvFontSize.text = fontSize.toString()

        // setupTerminalView must run before handleAttachSession, because it creates termSession
        // and registers the listener that leads to outputStream being set.
        setupTerminalView()
        setupSpecialKeys()
        setupTopBar()
        setupTmuxControls()
        setupAutoRespondToggle()
        setupClearNotifications()
        startWatcherPolling()
        loadTheme()
        handleAttachSession(intent)
    }

    /**
     * Forwards screen updates to the view and handles clipboard copy and paste. The other session
     * callbacks are no-ops, and the log calls map to Log with "TermSession" as the fallback tag.
     */
    inner class SshSessionClient : TerminalSessionClient {
        override fun onTextChanged(s: TerminalSession) { binding.terminalView.onScreenUpdated() }
        override fun onTitleChanged(s: TerminalSession) {}
        override fun onSessionFinished(s: TerminalSession) { runOnUiThread { Toast.makeText(this@TerminalActivity, "Session ended", Toast.LENGTH_SHORT).show() } }
        override fun onCopyTextToClipboard(s: TerminalSession, t: String?) { if (t != null) { val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager; cb.setPrimaryClip(ClipData.newPlainText("terminal", t)) } }
        /**
         * Only the first clip item is pasted, coerced to text and written into the session.
         */
        override fun onPasteTextFromClipboard(s: TerminalSession?) { val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager; val c = cb.primaryClip; if (c != null && c.itemCount > 0) { val t = c.getItemAt(0).coerceToText(this@TerminalActivity).toString(); s?.write(t) } }
        override fun onBell(s: TerminalSession) {}
        override fun onColorsChanged(s: TerminalSession) {}
        override fun onTerminalCursorStateChange(s: Boolean) {}
        override fun setTerminalShellPid(s: TerminalSession, pid: Int) {}
        override fun getTerminalCursorStyle() = 0
        override fun logError(t: String?, m: String?) { Log.e(t ?: "TermSession", m ?: "") }
        override fun logWarn(t: String?, m: String?) { Log.w(t ?: "TermSession", m ?: "") }
        override fun logInfo(t: String?, m: String?) { Log.i(t ?: "TermSession", m ?: "") }
        override fun logDebug(t: String?, m: String?) { Log.d(t ?: "TermSession", m ?: "") }
        override fun logVerbose(t: String?, m: String?) { Log.v(t ?: "TermSession", m ?: "") }
        override fun logStackTraceWithMessage(t: String?, m: String?, e: Exception?) { Log.e(t ?: "TermSession", m ?: "", e) }
        override fun logStackTrace(t: String?, e: Exception?) { Log.e(t ?: "TermSession", "Exception", e) }
    }

    /**
     * Supplies the view's input policy: modifier state comes from the on-screen Ctrl and Alt keys,
     * volume keys change the font size, and emulator size reports are forwarded to the remote PTY.
     */
    inner class SshTerminalViewClient : TerminalViewClient {
        override fun onScale(s: Float): Float {
            // Scale factors within 10% of 1 are handed back, so the view keeps accumulating them.
            // Past that, returning 1.0 resets the view's scale, so each step is relative.
            // Example: fontSize 16, s = 1.25 gives 20, so the change is +4; s = 1.05 waits.
            if (s < 0.9f || s > 1.1f) {
                val newSize = (fontSize * s).toInt().coerceIn(6, 24)
                if (newSize != fontSize) changeFontSize(newSize - fontSize)
                return 1.0f
            }
            return s
        }
        /**
         * A single tap toggles the soft keyboard rather than only showing it.
         */
        override fun onSingleTapUp(e: MotionEvent?) { toggleKb() }
        override fun shouldBackButtonBeMappedToEscape() = false
        override fun shouldEnforceCharBasedInput() = true
        override fun shouldUseCtrlSpaceWorkaround() = false
        override fun isTerminalViewSelected() = true
        override fun copyModeChanged(u: Boolean) {}
        override fun onKeyDown(k: Int, e: KeyEvent?, s: TerminalSession?): Boolean {
            // Only the volume keys are consumed here; every other key returns false and is left to
            // the view.
            return e != null && handleVolumeKeys(k)
        }
        override fun onKeyUp(k: Int, e: KeyEvent?) = false
        override fun onLongPress(e: MotionEvent?) = false
        override fun readControlKey() = ctrlActive
        override fun readAltKey() = altActive
        override fun readShiftKey() = false
        override fun readFnKey() = false
        /**
         * Sticky modifiers are one-shot: any typed code point turns both off. Returning false
         * leaves handling of the code point to the view.
         */
        override fun onCodePoint(cp: Int, ctrlDown: Boolean, session: TerminalSession?): Boolean {
            if (ctrlActive) setCtrl(false)
            if (altActive) setAlt(false)
            return false
        }
        /**
         * Records the emulator's size. If a shell already exists, the size is pushed to it;
         * otherwise startShell picks it up when it allocates the PTY.
         */
        override fun onEmulatorSet() {
            val em = termSession?.emulator ?: return
            lastCols = em.mColumns; lastRows = em.mRows
            if (shell != null) resizePty(lastCols, lastRows)
        }
        override fun logError(t: String?, m: String?) { Log.e(t ?: "TermView", m ?: "") }
        override fun logWarn(t: String?, m: String?) { Log.w(t ?: "TermView", m ?: "") }
        override fun logInfo(t: String?, m: String?) { Log.i(t ?: "TermView", m ?: "") }
        override fun logDebug(t: String?, m: String?) { Log.d(t ?: "TermView", m ?: "") }
        override fun logVerbose(t: String?, m: String?) { Log.v(t ?: "TermView", m ?: "") }
        override fun logStackTraceWithMessage(t: String?, m: String?, e: Exception?) { Log.e(t ?: "TermView", m ?: "", e) }
        override fun logStackTrace(t: String?, e: Exception?) { Log.e(t ?: "TermView", "Exception", e) }
    }

    private fun setupTerminalView() {
        val client = SshSessionClient()
        val viewClient = SshTerminalViewClient()

        // The session is created before attachSession, because the !! in attachSession relies on
        // it being non-null.
        termSession = TerminalSession(client, null)
        binding.terminalView.isFocusable = true
        binding.terminalView.isFocusableInTouchMode = true
        binding.terminalView.setTerminalViewClient(viewClient)
        binding.terminalView.attachSession(termSession!!)
        binding.terminalView.setTextSize(fontSize)

        // The listener removes itself on its first call, so it runs exactly once. By then the view
        // has real dimensions, so updateSize can size the emulator before emulatorReady is set and
        // the shell is started.
        binding.terminalView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                binding.terminalView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                binding.terminalView.updateSize()
                binding.terminalView.requestFocus()
                showKb()
                VoiceInputService.showButton()
                emulatorReady = true
                tryStartShell()
            }
        })
    }

    /**
     * Focus is requested first, so the forced soft input attaches to the terminal view.
     */
    private fun showKb() {
        binding.terminalView.requestFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(binding.terminalView, InputMethodManager.SHOW_FORCED)
    }

    private fun toggleKb() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * An intent delivered to this running instance goes through the same attach handling as the
     * launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { handleAttachSession(it) }
    }

    /**
     * With no "attach_session" extra, this does nothing. Removing the extra means the same Intent
     * object will not trigger a second switch if it is handled again.
     */
    private fun handleAttachSession(i: Intent) {
        val sessionName = i.getStringExtra("attach_session") ?: return
        i.removeExtra("attach_session")
        scope.launch {
            // Waits until the shell stream exists, however long the shell takes to start.
            while (outputStream == null) delay(100)
            // Each send launches its own IO coroutine, so back-to-back sends could run on
            // different threads in any order. The 100 ms gaps space out the prefix byte, ':', the
            // switch-client command and the carriage return.
            send("\u0002"); delay(100)
            send(":"); delay(100)
            send("switch-client -t $sessionName"); delay(100)
            send("\r")
        }
    }

    override fun onKeyDown(k: Int, e: KeyEvent?): Boolean {
        if (handleVolumeKeys(k)) return true
        return super.onKeyDown(k, e)
    }

    /**
     * Returns true only for volume up and volume down, which change the font size by 1 or -1; the
     * caller then treats the key as handled.
     */
    private fun handleVolumeKeys(k: Int): Boolean {
        when (k) {
            KeyEvent.KEYCODE_VOLUME_UP -> { changeFontSize(1); return true }
            KeyEvent.KEYCODE_VOLUME_DOWN -> { changeFontSize(-1); return true }
            else -> return false
        }
    }

    /**
     * The result is clamped, so at 24 a +1 leaves 24 but still rewrites the preference. For
     * example, 23 with d = 2 gives 24. The size is saved as a float to match the read in onCreate.
     */
    private fun changeFontSize(d: Int) {
        fontSize = (fontSize + d).coerceIn(6, 24)
        binding.terminalView.setTextSize(fontSize)
        binding.tvFontSize.text = fontSize.toString()
        SecurePrefs.get(this).edit().putFloat("term_font_size", fontSize.toFloat()).apply()
    }

    private fun tryStartShell() {
        if (!emulatorReady || !serviceReady) return
        // A null service makes the comparison false, so it also leads to attemptReconnect.
        if (sshService?.isClientConnected() == true) startShell()
        else attemptReconnect()
    }

    /**
     * Reads the saved connection settings and connects through the service on the main-scope
     * coroutine. It returns silently if the host or the username is blank. On failure nothing else
     * happens, so the terminal stays without a shell.
     */
    private fun attemptReconnect() {
        scope.launch {
            val p = SecurePrefs.get(this@TerminalActivity)
            val h = p.getString("ssh_host", "") ?: ""
            // A missing or non-numeric port such as "abc" falls back to 22. The watcher port below
            // falls back to 8765 in the same way.
            val o = p.getString("ssh_port", "22")?.toIntOrNull() ?: 22
            val u = p.getString("ssh_username", "") ?: ""
            val pw = p.getString("ssh_password", "")
            val kp = p.getString("ssh_key_path", "")
            val uk = p.getBoolean("ssh_use_key_auth", false)
            if (h.isBlank() || u.isBlank()) return@launch
            val r = sshService?.connect(h, o, u, pw, kp, uk, p.getString("watcher_port", "8765")?.toIntOrNull() ?: 8765)
            if (r?.isSuccess == true) { binding.tvHostInfo.text = SSHConnectionService.connectedHost; startShell() }
        }
    }

    private fun setupTopBar() {
        binding.btnDisconnect.setOnClickListener {
            // The shell is closed before the service disconnects. The activity then finishes and
            // returns to MainActivity with CLEAR_TOP.
            closeShell(); sshService?.disconnect()
            finish(); startActivity(Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP })
        }
        binding.btnSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.tvFontSize.setOnClickListener { showThemePicker() }
        binding.btnVoice.setOnClickListener {
            // isBlank() != false is true for a blank key and also for a missing one: null != false
            // is true, so the toast appears in both cases.
            if (SecurePrefs.get(this).getString("openai_api_key", "")?.isBlank() != false) { Toast.makeText(this, "Set OpenAI key in Settings", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            // Request code 100 must match the check in onRequestPermissionsResult, which starts
            // the voice service once access is granted.
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) { requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 100); return@setOnClickListener }
            startForegroundService(Intent(this, VoiceInputService::class.java))
        }
        binding.tvWatcherStatus.setOnClickListener { startActivity(Intent(this, SessionMonitorActivity::class.java)) }
    }

    override fun onRequestPermissionsResult(rc: Int, p: Array<out String>, r: IntArray) {
        super.onRequestPermissionsResult(rc, p, r)
        // Only the first result is checked, which matches the single permission requested.
        if (rc == 100 && r.isNotEmpty() && r[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
            startForegroundService(Intent(this, VoiceInputService::class.java))
    }

    private fun setupTmuxControls() {
        // Each button sends the prefix byte and its key in one write, so the two cannot be
        // reordered.
        binding.btnTmuxPrev.setOnClickListener { send("\u0002(") }
        binding.btnTmuxNext.setOnClickListener { send("\u0002)") }
        binding.btnTmuxList.setOnClickListener { send("\u0002s") }
        binding.btnTmuxNew.setOnClickListener { send("\u0002c") }
        binding.btnTmuxDetach.setOnClickListener { send("\u0002d") }
    }

    private fun setupAutoRespondToggle() {
        updateAutoRespondLabel()

        // The flag and label flip at once, before the remote sync. Sync errors are swallowed, so
        // the label keeps the toggled value even if the sync failed.
        binding.btnAutoRespond.setOnClickListener {
            autoRespondOn = !autoRespondOn
            updateAutoRespondLabel()
            scope.launch {
                try { AutoRespondSyncTask(this@TerminalActivity)() } catch (_: Exception) {}
            }
        }

        // Check current state on load
        scope.launch {
            // Until this check returns, the label shows the default ON. An empty result (a failed
            // command) fails the "ON" check and shows OFF; with no service the query answers ON.
            delay(4000)
            val result = withContext(Dispatchers.IO) {
                try { AutoRespondExistsQuery(this@TerminalActivity)() } catch (_: Exception) { "" }
            }
            // Any result containing "ON" anywhere counts as on.
            autoRespondOn = result.contains("ON")
            updateAutoRespondLabel()
        }
    }

    private fun setupClearNotifications() {
        binding.btnClearNotifs.setOnClickListener {
            // The remote clear runs in the background, while the local cancelAll and the toast
            // happen at once, whatever the remote result.
            scope.launch {
                try { ClearNotificationsTask(this@TerminalActivity)() } catch (_: Exception) {}
            }
            // Also clear all local notifications
            val mgr = getSystemService(NotificationManager::class.java)
            mgr.cancelAll()
            Toast.makeText(this, "Notifications cleared", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateAutoRespondLabel() {
        binding.btnAutoRespond.text = if (autoRespondOn) "Auto: ON" else "Auto: OFF"
        // The color follows the same flag as the text, so label and color always agree.
        binding.btnAutoRespond.setTextColor(Color.parseColor(if (autoRespondOn) "#00FF88" else "#FF4444"))
    }

    /** Two background pollers: one updates the watcher chip, the other shows notifications for new watcher events */
    private fun startWatcherPolling() {
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first chip update appears 6 seconds after startup.
                delay(6000)
                try {
                    val result = withContext(Dispatchers.IO) { WatcherRawStatusTask(this@TerminalActivity)() }
                    // Update chip
                    val raw = result.trim()
                    // Output that is not a JSON object is treated as no watcher: the chip shows a
                    // dash in grey and the banner bar is hidden.
                    if (raw.startsWith("{")) {
                        val json = JSONObject(raw)
                        // A missing "sessions" array or "state" field throws. The catch below then
                        // leaves the chip and the banner as they were.
                        val sessions = json.getJSONArray("sessions")
                        val count = sessions.length()
                        var aiCount = 0; var idleCount = 0; var actCount = 0
                        for (idx in 0 until count) {
                            val s = sessions.getJSONObject(idx)
                            // Unknown states count toward the total but toward no part. For
                            // example, the states prompt_detected, idle and idle give a count of 3
                            // and "Watcher: 1 auto · 2 idle". If every state is unknown, the
                            // banner reads just "Watcher: ".
                            when (s.getString("state")) {
                                "prompt_detected" -> aiCount++
                                "idle" -> idleCount++
                                "active" -> actCount++
                            }
                        }
                        binding.tvWatcherStatus.text = "\u26A1$count"
                        binding.tvWatcherStatus.setTextColor(Color.parseColor("#00FF88"))
                        if (count > 0) {
                            val parts = mutableListOf<String>()
                            if (aiCount > 0) parts.add("$aiCount auto")
                            if (idleCount > 0) parts.add("$idleCount idle")
                            if (actCount > 0) parts.add("$actCount active")
                            binding.tvWatcherBanner.text = "Watcher: ${parts.joinToString(" · ")}"
                            binding.watcherBar.visibility = android.view.View.VISIBLE
                        } else {
                            binding.watcherBar.visibility = android.view.View.GONE
                        }
                    } else {
                        binding.tvWatcherStatus.text = "\u26A1\u2014"
                        binding.tvWatcherStatus.setTextColor(Color.parseColor("#555555"))
                        binding.watcherBar.visibility = android.view.View.GONE
                    }
                } catch (_: Exception) {}
            }
        }

        scope.launch {
            var lastEventLine = 0
            while (isActive) {
                delay(6000)
                try {
                    // Example: with lastEventLine 5, the lines from 6 on come back with the file's
                    // line total, which becomes the new counter.
                    val (newLines, total) = withContext(Dispatchers.IO) { WatcherNotificationsTask(this@TerminalActivity, lastEventLine)() }
                    // The counter advances before the lines are parsed, so a line that fails to
                    // parse is dropped, not retried on the next poll.
                    lastEventLine = total
                    if (newLines.isNotBlank()) {
                        for (line in newLines.lines()) {
                            if (line.isBlank()) continue
                            try {
                                // Each line is parsed on its own, so one malformed line does not
                                // stop the rest. type, session and timestamp are required;
                                // message, options_count and selected become null when they are
                                // absent.
                                val e = JSONObject(line)
                                NotificationHelper.showEventNotification(
                                    this@TerminalActivity,
                                    WatcherEvent(
                                        e.getString("type"),
                                        e.getString("session"),
                                        e.getString("timestamp"),
                                        e.optString("message", null),
                                        if (e.has("options_count")) e.getInt("options_count") else null,
                                        if (e.has("selected")) e.getInt("selected") else null
                                    )
                                )
                            } catch (_: Exception) {}
                        }
                    }
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Each key sends its bytes in a single write. Ctrl and Alt send nothing: they only toggle the
     * sticky state read by the view client.
     */
    private fun setupSpecialKeys() {
        binding.keyEsc.setOnClickListener { send("\u001b") }
        binding.keyTab.setOnClickListener { send("\t") }
        binding.keyCtrl.setOnClickListener { setCtrl(!ctrlActive) }
        binding.keyAlt.setOnClickListener { setAlt(!altActive) }
        binding.keyUp.setOnClickListener { send("\u001b[A") }
        binding.keyDown.setOnClickListener { send("\u001b[B") }
        binding.keyRight.setOnClickListener { send("\u001b[C") }
        binding.keyLeft.setOnClickListener { send("\u001b[D") }
        binding.keyHome.setOnClickListener { send("\u001b[H") }
        binding.keyEnd.setOnClickListener { send("\u001b[F") }
        binding.keyPgUp.setOnClickListener { send("\u001b[5~") }
        binding.keyPgDn.setOnClickListener { send("\u001b[6~") }
        binding.keyPipe.setOnClickListener { send("|") }
        binding.keyTilde.setOnClickListener { send("~") }
        binding.keySlash.setOnClickListener { send("/") }
        binding.keyBackslash.setOnClickListener { send("\\") }
        binding.keyDash.setOnClickListener { send("-") }
        binding.keyUnderscore.setOnClickListener { send("_") }
    }

    /**
     * The flag and the button's look change together, so the highlight always matches what
     * readControlKey returns; setAlt does the same for Alt.
     */
    private fun setCtrl(a: Boolean) { ctrlActive = a; binding.keyCtrl.setBackgroundResource(if (a) R.drawable.special_key_active_bg else R.drawable.special_key_bg); binding.keyCtrl.setTextColor(if (a) Color.BLACK else Color.parseColor("#CCCCCC")) }
    private fun setAlt(a: Boolean) { altActive = a; binding.keyAlt.setBackgroundResource(if (a) R.drawable.special_key_active_bg else R.drawable.special_key_bg); binding.keyAlt.setTextColor(if (a) Color.BLACK else Color.parseColor("#CCCCCC")) }

    /**
     * Does nothing while outputStream is null, that is, before the shell starts or after
     * closeShell. Write and flush errors are swallowed.
     */
    private fun send(data: String) {
        scope.launch(Dispatchers.IO) {
            try { outputStream?.write(data.toByteArray(Charsets.UTF_8)); outputStream?.flush() } catch (_: Exception) {}
        }
    }

    private fun resizePty(cols: Int, rows: Int) {
        // The change runs on the IO dispatcher because it goes over the SSH connection.
        scope.launch(Dispatchers.IO) {
            // The size is applied to the shell's own PTY through a window-change request.
            try { shell?.changeWindowDimensions(cols, rows, 0, 0) } catch (_: Exception) {}
        }
    }

    override fun onConfigurationChanged(c: Configuration) {
        super.onConfigurationChanged(c)
        // Posting defers updateSize until the view has been laid out for the new configuration.
        binding.terminalView.post { binding.terminalView.updateSize() }
    }

    /**
     * Returns at once if a shell already exists, so the several callers of tryStartShell and
     * attemptReconnect do not open a second one.
     */
    private fun startShell() {
        if (shell != null) return
        scope.launch(Dispatchers.IO) {
            try {
                val client = sshService?.shellClient
                // This return@launch skips the ShellEndedTask call at the end, unlike the EOF and
                // exception paths.
                if (client == null || !client.isConnected) {
                    android.util.Log.e("TerminalActivity", "Shell client not available")
                    return@launch
                }
                // Falls back to 80x24 when the emulator has not reported a size yet. A later
                // onEmulatorSet pushes the real size to the PTY.
                val cols = if (lastCols > 0) lastCols else 80
                val rows = if (lastRows > 0) lastRows else 24
                android.util.Log.i("TerminalActivity", "Starting shell: ${cols}x${rows}")
                val sess = client.startSession()
                // In SSH the PTY must be requested on the session before the shell starts, so the
                // remote side sees a terminal of this size and type.
                sess.allocatePTY("xterm-256color", cols, rows, 0, 0, emptyMap())
                val shl = sess.startShell()
                shellSession = sess
                shell = shl
                // Setting outputStream is what releases the wait loop in handleAttachSession and
                // makes send write to the shell.
                outputStream = shl.outputStream
                android.util.Log.i("TerminalActivity", "Shell started, setting write callback")
                termSession?.setSshWriteCallback(ShellOutputCallback(this@TerminalActivity))
                android.util.Log.i("TerminalActivity", "Starting read loop")
                // The buffer is reused for every read; feedSshInput gets the count n, so only the
                // bytes just read are passed on.
                val b = ByteArray(4096)
                // Blocks on the IO thread until EOF or an exception. Both paths fall through to
                // ShellEndedTask, whose session end shows the "Session ended" toast.
                while (true) {
                    val n = shl.inputStream.read(b)
                    if (n == -1) {
                        android.util.Log.i("TerminalActivity", "Shell read returned -1 (EOF)")
                        break
                    }
                    termSession?.feedSshInput(b, n)
                }
            } catch (e: Exception) {
                android.util.Log.e("TerminalActivity", "Shell error: ${e.message}", e)
            }
            withContext(Dispatchers.Main) { ShellEndedTask(this@TerminalActivity)() }
        }
    }

    /**
     * The stored index is clamped to the theme list. For example, a stored 7 with 3 themes gives
     * index 2. Only the background color is applied.
     */
    private fun loadTheme() { val i = SecurePrefs.get(this).getInt("term_theme", 0).coerceIn(0, TerminalTheme.themes.size - 1); applyTheme(TerminalTheme.themes[i]) }
    private fun applyTheme(t: TerminalTheme) { binding.terminalView.setBackgroundColor(t.background) }
    private fun showThemePicker() {
        val items = TerminalTheme.themes.map { it.name }.toTypedArray()
        val cur = SecurePrefs.get(this).getInt("term_theme", 0)
        AlertDialog.Builder(this).setTitle("Terminal Theme")
            .setSingleChoiceItems(items, cur) { d, w ->
                SecurePrefs.get(this).edit().putInt("term_theme", w).apply()
                // The tapped index is saved and applied right away, and the dialog closes on the
                // first choice.
                applyTheme(TerminalTheme.themes[w]); d.dismiss()
            }.setNegativeButton("Cancel", null).show()
    }

    private fun closeShell() {
        termSession?.finishIfRunning()
        // The fields below are cleared even if close throws. After that, send becomes a no-op and
        // startShell can open a fresh shell.
        try { shell?.close(); shellSession?.close() } catch (_: Exception) {}
        shell = null; shellSession = null; outputStream = null
    }

    /**
     * The keyboard is shown 300 ms later through the view's message queue, not directly inside
     * onResume.
     */
    override fun onResume() { super.onResume(); VoiceInputService.showButton(); binding.terminalView.postDelayed({ showKb() }, 300) }
    override fun onPause() { super.onPause() }
    /**
     * closeShell runs before scope.cancel because cancellation is cooperative and does not
     * interrupt a read that is already blocked; closing the shell is what ends that read.
     */
    override fun onDestroy() { closeShell(); if (bound) unbindService(conn); scope.cancel(); super.onDestroy() }
    /**
     * super is not called, so Back never leaves the terminal; only the disconnect button does.
     */
    override fun onBackPressed() { Toast.makeText(this, "Use \u2715 to disconnect", Toast.LENGTH_SHORT).show() }
}
