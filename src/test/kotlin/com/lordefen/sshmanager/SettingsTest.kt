/*
 * Tests SettingsActivity: how it is reached from the connect screen's setup dialog and link and
 * from the terminal, how its fields are saved and loaded back, how auto-respond is saved locally
 * or synced through a connected service, how voice input refuses to start without an OpenAI key,
 * and the combined connection test. Values are seeded or checked through SecurePrefs, which holds
 * what the screen reads and writes, and a screen torn down with pause, stop and destroy has saved
 * its state for the next instance.
 */
package com.lordefen.sshmanager

import android.content.DialogInterface
import android.view.View
import android.widget.Checkable
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.google.android.material.slider.Slider
import com.lordefen.sshmanager.service.VoiceInputService
import com.lordefen.sshmanager.ui.MainActivity
import com.lordefen.sshmanager.ui.SettingsActivity
import com.lordefen.sshmanager.ui.TerminalActivity
import com.lordefen.sshmanager.util.SecurePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : HostTest() {

    /**
     * Returns the controller, so a test can tear the screen down and have its settings saved.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    private fun SettingsActivity.checked(id: Int) = (findViewById<View>(id) as Checkable).isChecked
    /**
     * Checks that an intent started SettingsActivity.
     */
    private fun opened(next: android.content.Intent) = assertEquals(SettingsActivity::class.java.name, next.component!!.className)

    @Test
    fun opensFromTheConnectScreenItsSetupDialogAndTheTerminal() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The dialog's neutral button starts settings through posted work, so the test waits for
        // the intent to be queued.
        until { shadowOf(main).peekNextStartedActivity() != null }
        opened(shadowOf(main).nextStartedActivity)
        main.click(R.id.tvSettings)
        opened(shadowOf(main).nextStartedActivity)
        // A terminal built with no login saved, used only for its settings button.
        val t = Robolectric.buildActivity(TerminalActivity::class.java).setup().get()
        t.click(R.id.btnSettings)
        opened(shadowOf(t).nextStartedActivity)
    }

    @Test
    fun settingsAreSavedAndLoadedBack() {
        // Seeds a language code the spinner does not list and an idle timeout above the slider's
        // range.
        SecurePrefs.get(app).edit().putString("whisper_language", "xx").putInt("idle_timeout", 200).apply()
        val c = open()
        val s = c.get()
        // An unknown language code falls back to the first spinner position.
        assertEquals(0, s.findViewById<Spinner>(R.id.spinnerLanguage).selectedItemPosition)
        // The slider holds 120, its largest value here, while the label still shows the stored 200
        // seconds.
        assertEquals(120f, s.findViewById<Slider>(R.id.sliderIdleTimeout).value)
        assertEquals("200s", s.text(R.id.tvIdleTimeout))

        // The API key is typed with surrounding spaces, which the save trims to "ak".
        s.setText(R.id.etApiKey, " ak "); s.setText(R.id.etOpenAiKey, "ok")
        s.click(R.id.switchIdleNotify)
        // Voice input turns on because an OpenAI key is set, and starts VoiceInputService.
        s.click(R.id.switchVoiceInput)
        assertTrue(startedServices().contains(VoiceInputService::class.java.name))
        s.findViewById<Slider>(R.id.sliderIdleTimeout).value = 45f
        // Position 8 is saved as the language code "ja" and shown as "Japanese".
        s.findViewById<Spinner>(R.id.spinnerLanguage).setSelection(8)
        c.pause().stop().destroy()

        val b = open().get()
        // Auto-respond was not touched, so true is its loaded default; idle notify was flipped off
        // and voice on.
        assertEquals(listOf(true, false, true), listOf(R.id.switchAutoRespond, R.id.switchIdleNotify, R.id.switchVoiceInput).map { b.checked(it) })
        assertEquals(45f, b.findViewById<Slider>(R.id.sliderIdleTimeout).value)
        assertEquals(listOf("ak", "ok"), listOf(b.text(R.id.etApiKey), b.text(R.id.etOpenAiKey)))
        assertEquals("Japanese", b.findViewById<Spinner>(R.id.spinnerLanguage).selectedItem)
        assertEquals("ja", SecurePrefs.get(app).getString("whisper_language", ""))
    }

    @Test
    fun autoRespondSyncsThroughTheServiceOrIsSavedLocally() {
        SecurePrefs.get(app).edit().putBoolean("auto_respond", false).apply()
        val s = open().get()
        // With no connection each toggle, on and then off, is only stored locally and says so in a
        // toast.
        repeat(2) { // on, then off
            ShadowToast.reset()
            s.click(R.id.switchAutoRespond)
            assertTrue(until { ShadowToast.getTextOfLatestToast() == "Saved locally — will sync when connected" })
        }
        // Once connected the same switch writes or removes the flag file on the host through the
        // service.
        assertTrue(connect().isSuccess)
        s.click(R.id.switchAutoRespond)
        assertTrue(until { ShadowToast.getTextOfLatestToast() == "Auto-respond ON" })
        assertTrue(remote("auto_respond").exists())
        s.click(R.id.switchAutoRespond)
        assertTrue(until { ShadowToast.getTextOfLatestToast() == "Auto-respond OFF" })
        assertFalse(remote("auto_respond").exists())
        // The local preference follows the last state set, off, as well.
        assertFalse(SecurePrefs.get(app).getBoolean("auto_respond", true))
    }

    @Test
    fun voiceWithoutAnOpenAiKeyTurnsItselfOff() {
        val s = open().get()
        // With no OpenAI key the switch turns itself back off, saves false and starts no service.
        s.click(R.id.switchVoiceInput)
        assertEquals("Set OpenAI API key first", ShadowToast.getTextOfLatestToast())
        assertFalse(s.checked(R.id.switchVoiceInput))
        assertFalse(SecurePrefs.get(app).getBoolean("voice_enabled", true))
        assertFalse(startedServices().contains(VoiceInputService::class.java.name))
    }

    @Test
    fun testAllReportsTheWatcherAndAMissingKey() {
        assertTrue(connect().isSuccess)
        // A status file in place so the watcher check reports it running.
        put("status.json", """{"sessions":[]}""")
        val s = open().get()
        s.click(R.id.btnTestConnection)
        assertTrue(until { s.findViewById<View>(R.id.btnTestConnection).isEnabled })
        // The result lists one line per check; the OpenAI key is only a warning when unset.
        assertEquals("✓ Watcher: running\n⚠ OpenAI key: not set", s.text(R.id.tvTestResult))
    }
}
