/*
 * Connects each test to an SSH host started outside the JVM and set up by environment variables,
 * and starts the app's host before each test and disconnects the service after it. Subclasses use
 * connect or saveLogin to get a session, remote and put to read and write the host's server files,
 * until to wait on the main looper, and the Activity extensions to drive views by id. The service
 * field is only valid between startHost and stopHost.
 */
package com.lordefen.sshmanager

import android.app.Activity
import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import com.lordefen.sshmanager.host.AppHost
import com.lordefen.sshmanager.service.SSHConnectionService
import com.lordefen.sshmanager.ui.TerminalActivity
import com.lordefen.sshmanager.util.SecurePrefs
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SSH host that stubs/host/start-host.sh starts, and the app's host around each test. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    /**
     * Each host setting can be overridden by an environment variable; the defaults apply
     * otherwise.
     */
    val dir = System.getenv("SSHMGR_HOST_DIR") ?: "/tmp/sshmgr-host"
    val port = (System.getenv("SSHMGR_SSH_PORT") ?: "2222").toInt()
    val user = System.getenv("SSHMGR_USER") ?: "sshmgr"
    val password = System.getenv("SSHMGR_PASSWORD") ?: "sshmgr-pass"
    val key = "$dir/id_ed25519"
    /**
     * A getter, so every read returns the current test's application.
     */
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var service: SSHConnectionService

    @Before fun startHost() { service = AppHost.start() }
    /**
     * Disconnecting after each test keeps the service's connected state from carrying into the
     * next test.
     */
    @After fun stopHost() = service.disconnect()

    /** A file in ~/android-ssh-manager/server on the host. */
    fun remote(name: String) = File("$dir/home/android-ssh-manager/server/$name")

    /** Writes a server file as the host's user, as the watcher would. */
    fun put(name: String, text: String) {
        val f = remote(name).apply { writeText(text) }
        // Ownership goes to the host's user so that the remote side can rewrite or truncate the
        // file; this needs a test process allowed to change file owners.
        Files.setOwner(f.toPath(), FileSystems.getDefault().userPrincipalLookupService.lookupPrincipalByName(user))
    }

    /** Stops the watcher, so that what a test puts in status.json stays. */
    fun stopWatcher() { ProcessBuilder("pkill", "-f", "^python3.*watcher.py").start().waitFor(); Thread.sleep(300) }

    /**
     * Connects by password to the loopback host on the given watcher port, blocking until the
     * service returns its Result.
     */
    fun connect(watcherPort: Int = 8765) = runBlocking { service.connect("127.0.0.1", port, user, password, null, false, watcherPort) }

    /**
     * Stores the login under the preference keys the screens read, so a screen can connect without
     * the form being filled.
     */
    fun saveLogin() = SecurePrefs.get(app).edit().putString("ssh_host", "127.0.0.1").putString("ssh_port", "$port")
        .putString("ssh_username", user).putString("ssh_password", password).apply()

    /** The services started since the last call, by class name. */
    fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
    /**
     * Counts every notification posted since the test began, not only new ones.
     */
    fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size
    fun screen(t: TerminalActivity) = t.termSession?.emulator?.screenText.orEmpty()

    /**
     * Returns whether done held before the time ran out; a done that is always false simply waits
     * the full time.
     */
    fun until(ms: Long = 15_000, done: () -> Boolean) = AppHost.runUntil(ms, done)
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.setText(id: Int, s: String) { findViewById<TextView>(id).text = s }
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
}
