/*
 * Tests SSHConnectionService directly, without screens, against HostTest's SSH host: reading the
 * watcher's status and notification files, setting the auto-respond flag file, host-key checking,
 * and management reconnects and disconnect. Each test connects through HostTest.connect and then
 * checks the service's replies against files in the host's server directory.
 */
package com.lordefen.sshmanager

import com.lordefen.sshmanager.service.SSHConnectionService
import java.io.File
import kotlinx.coroutines.runBlocking
import net.schmizz.sshj.SSHClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionServiceTest : HostTest() {

    @Test
    fun readsTheWatcherFilesAndSetsTheFlag() = runBlocking {
        assertTrue(connect().isSuccess)
        // The watcher is stopped first, or it could overwrite status.json before the service reads
        // it.
        stopWatcher()
        put("status.json", """{"sessions":[{"name":"a","state":"idle","last_seen":"t","last_action":"x"}]}""")
        assertEquals(remote("status.json").readText(), service.readWatcherStatus())

        put("notifications.json", "one\ntwo\nthree\n")
        // The argument counts lines already seen: with three lines, skipping 1 gives the last two
        // joined by newline and the total 3; skipping 3 gives an empty string and still 3.
        assertEquals(Pair("two\nthree", 3), service.readWatcherNotifications(1))
        assertEquals(Pair("", 3), service.readWatcherNotifications(3))

        assertTrue(service.setAutoRespond(false))
        assertFalse(remote("auto_respond").exists())
        assertTrue(service.setAutoRespond(true))
        assertTrue(remote("auto_respond").exists())
    }

    @Test
    fun aHostKeyIsRememberedAndAChangedOneRefused() {
        assertTrue(connect().isSuccess)
        val known = File(app.filesDir, "known_hosts")
        // The stored line is "[host]:port" plus the host's public key without its trailing comment
        // field.
        assertEquals("[127.0.0.1]:$port " + File("$dir/host_key.pub").readText().substringBeforeLast(' '), known.readText().trim())
        // Swapping in the client key's public key makes the host's real key a mismatch, so the
        // next connect must fail.
        known.writeText("[127.0.0.1]:$port " + File("$key.pub").readText())
        assertTrue(connect().isFailure)
    }

    @Test
    fun execOnMgmtReconnectsAndDisconnectClearsTheState() {
        assertTrue(connect().isSuccess)
        assertTrue(SSHConnectionService.isConnected)
        // The management client is reached by reflection and dropped under the service, so the
        // next exec has to reconnect on its own.
        val mgmt = SSHConnectionService::class.java.getDeclaredField("mgmtClient").apply { isAccessible = true }
        (mgmt.get(service) as SSHClient).disconnect()
        assertEquals(user, service.execOnMgmt("whoami"))
        assertTrue(service.getDiagnostics().contains("Mgmt SSH: connected"))

        service.disconnect()
        assertFalse(SSHConnectionService.isConnected)
        assertFalse(service.isClientConnected())
        assertEquals("", SSHConnectionService.connectedHost)
    }
}
