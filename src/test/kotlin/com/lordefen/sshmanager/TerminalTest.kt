/*
 * Tests TerminalActivity against HostTest's SSH host: reconnecting from saved settings, output of
 * typed commands, resizing on a configuration change, the extra keys and tmux buttons, the
 * auto-respond and clear buttons, the watcher chip and banner with their notifications, font size,
 * theme, voice, back and disconnect. The open helper builds the terminal, lets the clock pass the
 * first seconds when attaching, and waits for a shell prompt when a login is saved. Typing goes
 * through the TerminalView's InputConnection, and results are read from the emulator's screen
 * text.
 */
package com.lordefen.sshmanager

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import com.lordefen.sshmanager.service.SSHConnectionService
import com.lordefen.sshmanager.service.VoiceInputService
import com.lordefen.sshmanager.ui.MainActivity
import com.lordefen.sshmanager.ui.SessionMonitorActivity
import com.lordefen.sshmanager.ui.TerminalActivity
import com.lordefen.sshmanager.util.SecurePrefs
import com.termux.view.TerminalView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class TerminalTest : HostTest() {

    /**
     * Kept so a test can send a configuration change to the same activity.
     */
    private lateinit var opened: ActivityController<TerminalActivity>
    private fun open(attach: String? = null): TerminalActivity {
        // With attach null the extra is still put, with a null value.
        opened = Robolectric.buildActivity(TerminalActivity::class.java, Intent().putExtra("attach_session", attach)).setup()
        val t = opened.get()
        // The clock moves on past the first 2 s while the shell is still starting.
        if (attach != null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Only with a saved login does the terminal connect by itself, so only then is there a
        // prompt to wait for.
        if (SecurePrefs.get(app).getString("ssh_username", "") != "") until(30_000) { screen(t).contains("$ ") }
        return t
    }
    /**
     * Text committed through the InputConnection reaches the session as keyboard input.
     */
    private fun type(t: TerminalActivity, s: String) =
        t.findViewById<TerminalView>(R.id.terminalView).onCreateInputConnection(EditorInfo()).commitText(s, 1)

    @Test
    fun reconnectsFromTheSavedSettingsAndShowsWhatTypedCommandsPrint() {
        // With a saved login the terminal reconnects without the connect screen.
        saveLogin()
        // The reconnect then starts the watcher and waits for it, so the shell takes over 2 s.
        stopWatcher()
        val t = open(attach = "work")
        assertTrue(SSHConnectionService.isConnected)
        assertEquals("127.0.0.1", t.text(R.id.tvHostInfo))
        // The attach shows as a tmux switch-client command for the named session.
        assertTrue(screen(t), until { screen(t).contains("switch-client -t work\n") })
        // The remote shell expands the arithmetic, so "hi-42" after a newline appears only in the
        // command's output, not in its echoed line.
        type(t, "echo hi-$((6*7))\n")
        assertTrue(screen(t), until { screen(t).contains("\nhi-42") })

        val em = t.termSession!!.emulator
        val portrait = em.mColumns
        RuntimeEnvironment.setQualifiers("+land")
        // Switching to landscape changes the view's size, so the emulator's column count must
        // change.
        opened.configurationChange(app.resources.configuration)
        assertTrue(until { em.mColumns != portrait })
        // Gives the new size time to reach the remote terminal before it is queried.
        until(500) { false }
        type(t, "stty size\n")
        // stty size prints the remote rows and columns, which must match the emulator's.
        assertTrue(screen(t), until { screen(t).contains("\n${em.mRows} ${em.mColumns}\n") })
    }

    @Test
    fun keysActOnceAndTmuxButtonsSendTheirBytes() {
        saveLogin()
        val t = open()
        // cat -v prints control bytes as visible caret notation, so every key's bytes can be read
        // off the screen.
        type(t, "cat -v\n")
        until(2_000) { false }
        // Each button writes on its own IO coroutine: a pause after each keeps their order.
        val steps = listOf({ t.click(R.id.keyEsc) }, { t.click(R.id.keyCtrl); type(t, "a"); type(t, "a") },
            { t.click(R.id.keyAlt); type(t, "x") }, { t.click(R.id.btnTmuxPrev) }, { t.click(R.id.keyUp) }, { t.click(R.id.keyPipe) })
        // Each step is followed by 300 ms so the writes arrive in order.
        for (step in steps) { step(); until(300) { false } }
        type(t, "\n")
        // Esc gives ^[, Ctrl then "a" twice gives ^A and a plain a because the modifier applies
        // once, Alt+x gives ^[x, tmux prev gives ^B and "(", Up gives ^[[A, and the pipe key gives
        // |.
        assertTrue(screen(t), until { screen(t).contains("\n^[^Aa^[x^B(^[[A|\n") })
    }

    @Test
    fun autoFlipsTheServerFlagAndClearEmptiesTheNotifications() {
        assertTrue(connect().isSuccess)
        // A notifications file with a single line in it.
        put("notifications.json", "{}\n")
        val t = open()
        // Six seconds let the terminal's first polls come back before the button is read.
        until(6_000) { false }
        assertEquals("Auto: ON", t.text(R.id.btnAutoRespond))
        t.click(R.id.btnAutoRespond)
        assertEquals("Auto: OFF", t.text(R.id.btnAutoRespond))
        // The label changes at once; the remote flag file follows through the service.
        assertTrue(until { !remote("auto_respond").exists() })
        t.click(R.id.btnAutoRespond)
        assertTrue(until { remote("auto_respond").exists() })

        t.click(R.id.btnClearNotifs)
        assertEquals("Notifications cleared", ShadowToast.getTextOfLatestToast())
        // Clearing empties the remote notifications file rather than deleting it.
        assertTrue(until { remote("notifications.json").length() == 0L })
    }

    @Test
    fun chipShowsTheWatcherAndNewEventsNotifyOncePerSession() {
        assertTrue(connect().isSuccess)
        stopWatcher()
        val s = "s${System.nanoTime()}"
        // One idle, one active and one prompt_detected session; the banner counts prompt_detected
        // as auto.
        put("status.json", """{"sessions":[{"name":"a","state":"idle","last_seen":"t"},{"name":"b","state":"active","last_seen":"t"},{"name":"c","state":"prompt_detected","last_seen":"t"}]}""")
        val event = { name: String -> """{"type":"idle","session":"$name","timestamp":"t","message":"$name idle"}""" + "\n" }
        put("notifications.json", event(s))
        val t = open()
        // Waits for the chip to show the count of all three sessions.
        assertTrue(until { t.text(R.id.tvWatcherStatus) == "\u26A13" })
        assertEquals("Watcher: 1 auto · 1 idle · 1 active", t.text(R.id.tvWatcherBanner))
        assertTrue(until { notifications() == 1 })

        // A second event for the same session raises no second notification.
        remote("notifications.json").appendText(event(s))
        until(7_000) { false }
        assertEquals(1, notifications())
        // With idle notifications off, an event for another session is not notified either.
        SecurePrefs.get(app).edit().putBoolean("idle_notify", false).apply()
        remote("notifications.json").appendText(event("$s-other"))
        until(7_000) { false }
        assertEquals(1, notifications())

        t.click(R.id.tvWatcherStatus)
        assertEquals(SessionMonitorActivity::class.java.name, shadowOf(t).nextStartedActivity.component!!.className)
    }

    @Test
    fun fontSizeThemeVoiceBackAndDisconnect() {
        val t = open()
        val view = t.findViewById<TerminalView>(R.id.terminalView)
        // Ten volume-up presses bring the font size to 24, and a new terminal shows 24 as well, so
        // the size is saved.
        repeat(10) { view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)) }
        assertEquals("24", t.text(R.id.tvFontSize))
        assertEquals("24", open().text(R.id.tvFontSize))

        t.click(R.id.tvFontSize)
        val picker = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Picking item 1 saves theme 1 and changes the terminal background to that theme's color
        // at once.
        picker.listView.performItemClick(null, 1, 1)
        assertEquals(1, SecurePrefs.get(app).getInt("term_theme", 0))
        assertEquals(0xFF002B36.toInt(), (view.background as ColorDrawable).color)

        t.click(R.id.btnVoice)
        // Voice first needs an OpenAI key.
        assertEquals("Set OpenAI key in Settings", ShadowToast.getTextOfLatestToast())
        SecurePrefs.get(app).edit().putString("openai_api_key", "k").apply()
        // With the key set but recording permission denied, the button requests RECORD_AUDIO
        // instead of starting.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        t.click(R.id.btnVoice)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(t).lastRequestedPermission.requestedPermissions.single())
        // Granting the request with code 100 starts VoiceInputService.
        t.onRequestPermissionsResult(100, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(startedServices().contains(VoiceInputService::class.java.name))

        // Back does not leave the terminal: it shows a toast pointing at the disconnect button.
        t.onBackPressed()
        assertEquals("Use \u2715 to disconnect", ShadowToast.getTextOfLatestToast())
        assertFalse(t.isFinishing)
        // Disconnect finishes the terminal and returns to MainActivity with clear-top set.
        t.click(R.id.btnDisconnect)
        assertTrue(t.isFinishing)
        val next = shadowOf(t).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }
}
