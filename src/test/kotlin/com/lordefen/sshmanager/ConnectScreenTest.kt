/*
 * Tests the connect screen, MainActivity, against the SSH host that HostTest provides: first-start
 * defaults and the one-time setup dialog, field validation, the auth switch, saved fields, and
 * connecting with a password, with a key, or failing. Each test builds the activity with setup()
 * and drives it by view id through HostTest's text, setText and click helpers. Connecting runs off
 * the main thread, so tests click Connect and then wait with until for the status to leave
 * "Connecting...". Settings saved by one activity instance carry over to the next built within the
 * same test.
 */
package com.lordefen.sshmanager

import android.app.NotificationManager
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.Checkable
import com.lordefen.sshmanager.service.SSHConnectionService
import com.lordefen.sshmanager.ui.MainActivity
import com.lordefen.sshmanager.ui.TerminalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog

class ConnectScreenTest : HostTest() {

    /**
     * Each call builds a new MainActivity; what an earlier instance saved is what the new one
     * loads.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun firstStartShowsDefaultsAndTheSetupDialogOnce() {
        val a = launch().get()
        // The host, SSH port and watcher port defaults shown on a first start.
        assertEquals(listOf("127.0.0.1", "22", "8765"), listOf(a.text(R.id.etHost), a.text(R.id.etPort), a.text(R.id.etWatcherPort)))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val nm = a.getSystemService(NotificationManager::class.java)
        // Launching creates both notification channels; the ids are sorted so creation order does
        // not matter.
        assertEquals(listOf("session_alerts", "voice_input"), nm.notificationChannels.map { it.id }.sorted())
        // Clears the recorded dialogs, so a null latest dialog after the second launch proves the
        // setup dialog was not shown again.
        ShadowDialog.reset()
        launch()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun validationStopsConnectAndAuthSwitchSwapsFields() {
        val a = launch().get()
        // Points at the real host's port so that, once validation passes, the connect attempt
        // reaches the host.
        a.setText(R.id.etPort, "$port")
        a.click(R.id.btnConnect)
        // The username is checked before the password: with both empty only the username error
        // shows.
        assertEquals("Username is required", a.text(R.id.tvStatus))
        a.setText(R.id.etUsername, user)
        a.click(R.id.btnConnect)
        assertEquals("Password or key path is required", a.text(R.id.tvStatus))
        // A validation failure leaves Connect enabled, unlike a real attempt, which disables it
        // while running.
        assertTrue(a.findViewById<View>(R.id.btnConnect).isEnabled)

        a.click(R.id.switchAuthType)
        assertEquals(View.GONE, a.findViewById<View>(R.id.passwordContainer).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutKeyPath).visibility)
        // Key auth needs only the username here; with no key path the service finds no auth method.
        a.click(R.id.btnConnect)
        assertEquals("Connecting...", a.text(R.id.tvStatus))
        until { a.text(R.id.tvStatus) != "Connecting..." }
        assertEquals("No auth method", a.text(R.id.tvStatus))
        a.click(R.id.switchAuthType)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.passwordContainer).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.layoutKeyPath).visibility)
    }

    @Test
    fun savedFieldsComeBackWithThePasswordLockedUntilUnlocked() {
        val c = launch()
        val a = c.get()
        a.setText(R.id.etHost, "localhost"); a.setText(R.id.etPort, "2200"); a.setText(R.id.etUsername, "bob")
        a.setText(R.id.etPassword, "secret"); a.setText(R.id.etWatcherPort, "9000")
        a.click(R.id.switchAuthType); a.setText(R.id.etKeyPath, "/k")
        // Taking the screen through pause, stop and destroy saves what was typed for the next
        // instance to load.
        c.pause().stop().destroy()

        val b = launch().get()
        assertEquals(listOf("localhost", "2200", "bob", "/k", "9000"),
            listOf(R.id.etHost, R.id.etPort, R.id.etUsername, R.id.etKeyPath, R.id.etWatcherPort).map { b.text(it) })
        assertTrue((b.findViewById<View>(R.id.switchAuthType) as Checkable).isChecked)
        // The saved password is not put back in the field: the field stays hidden and empty behind
        // the unlock button until it is unlocked.
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.btnUnlockPassword).visibility)
        assertEquals(View.GONE, b.findViewById<View>(R.id.layoutPassword).visibility)
        assertEquals("", b.text(R.id.etPassword))
        // With saved fields the status invites a reconnect rather than staying blank.
        assertEquals("Tap Connect to reconnect", b.text(R.id.tvStatus))
        // Without biometrics the saved password is revealed straight away.
        Shadow.extract<ShadowBiometricManager>(b.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        b.click(R.id.btnUnlockPassword)
        assertEquals("secret", b.text(R.id.etPassword))
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.layoutPassword).visibility)
    }

    @Test
    fun connectsWithThePasswordAndOffersTheTerminalWhenBack() {
        val c = launch()
        val a = c.get()
        a.setText(R.id.etPort, "$port"); a.setText(R.id.etUsername, user); a.setText(R.id.etPassword, password)
        // A watcher port other than the default, so the check on query.sh proves the screen's
        // value is the one passed to the setup.
        a.setText(R.id.etWatcherPort, "8799")
        // Removed first so that the assertion below can only pass on a file that this connect
        // wrote.
        remote("query.sh").delete()
        a.click(R.id.btnConnect)
        until(30_000) { a.text(R.id.tvStatus) != "Connecting..." }
        assertEquals("Connected to 127.0.0.1", a.text(R.id.tvStatus))
        // nextStartedActivity consumes the intent, so the check after the status tap sees only the
        // second start.
        assertEquals(TerminalActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Setup installed the helper with the screen's watcher port, started the watcher on it and synced the flag.
        assertTrue(remote("query.sh").readText().contains("127.0.0.1:8799"))
        // The health query runs over the management connection through the installed helper.
        assertTrue(service.execOnMgmt("bash ~/android-ssh-manager/server/query.sh /health").contains("ok"))
        assertTrue(remote("auto_respond").exists())

        // Pausing and resuming while connected turns the status into a tap target for the
        // terminal.
        c.pause().resume()
        assertEquals("Connected to 127.0.0.1 — tap to open terminal", a.text(R.id.tvStatus))
        a.click(R.id.tvStatus)
        assertEquals(TerminalActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun connectsWithTheKey() {
        val a = launch().get()
        a.setText(R.id.etPort, "$port"); a.setText(R.id.etUsername, user)
        a.click(R.id.switchAuthType); a.setText(R.id.etKeyPath, key)
        a.click(R.id.btnConnect)
        until(30_000) { a.text(R.id.tvStatus) != "Connecting..." }
        assertEquals("Connected to 127.0.0.1", a.text(R.id.tvStatus))
        assertTrue(SSHConnectionService.isConnected)
    }

    @Test
    fun aWrongPasswordOrAClosedPortEndsInTheErrorWithConnectEnabled() {
        val a = launch().get()
        a.setText(R.id.etPort, "$port"); a.setText(R.id.etUsername, user); a.setText(R.id.etPassword, "wrong")
        a.click(R.id.btnConnect)
        // Connect is disabled while the attempt runs, so it cannot be started twice.
        assertFalse(a.findViewById<View>(R.id.btnConnect).isEnabled)
        until(30_000) { a.text(R.id.tvStatus) != "Connecting..." }
        // The SSH library's authentication error is passed to the status; the assertion message
        // prints the status if it differs.
        assertTrue(a.text(R.id.tvStatus), a.text(R.id.tvStatus).contains("Exhausted available authentication methods"))
        assertTrue(a.findViewById<View>(R.id.btnConnect).isEnabled)

        // Port 1 is expected to refuse the connection, with the right password set so only the
        // port fails.
        a.setText(R.id.etPort, "1"); a.setText(R.id.etPassword, password)
        a.click(R.id.btnConnect)
        until(30_000) { a.text(R.id.tvStatus) != "Connecting..." }
        assertTrue(a.text(R.id.tvStatus), a.text(R.id.tvStatus).contains("Connection refused"))
        assertTrue(a.findViewById<View>(R.id.btnConnect).isEnabled)
        assertFalse(SSHConnectionService.isConnected)
    }
}
