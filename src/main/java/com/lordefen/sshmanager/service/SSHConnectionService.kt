/*
 * An Android bound service that keeps two authenticated SSH clients to one host: a shell client
 * that callers can read, and a management client that runs every remote command. connect() opens
 * both and tests the management one. It then makes sure a watcher helper is installed and running
 * on the server, and mirrors the local auto-respond preference into a flag file there. Commands go
 * through execOnMgmt, which reopens the management client from the stored credentials when it has
 * dropped. The read methods retry on the shell client when that returns blank output. Connection
 * status sits in companion fields that connect sets and disconnect clears.
 */
package com.lordefen.sshmanager.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.io.File
import java.security.PublicKey
import java.security.Security
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts
import org.bouncycastle.jce.provider.BouncyCastleProvider

class SSHConnectionService : Service() {

    companion object {
        private const val TAG = "SSHConnectionService"
        /**
         * Companion status can be read from anywhere without binding, but only this class can
         * write it.
         */
        var isConnected = false
            private set
        var connectedHost = ""
            private set
        /**
         * Removes any provider registered as "BC" and inserts a new BouncyCastleProvider at
         * position 1, so the JCA prefers it over the platform providers. It runs in onCreate and
         * again on every connect.
         */
        fun ensureBouncyCastle() {
            Security.removeProvider("BC")
            Security.insertProviderAt(BouncyCastleProvider(), 1)
        }
    }

    private val binder = SSHBinder()
    var shellClient: SSHClient? = null
        private set
    private var mgmtClient: SSHClient? = null

    /**
     * These are the credentials from the last connect, kept so reconnectMgmt can reopen the
     * management client without the caller. disconnect does not clear them.
     */
    private var cHost = ""; private var cPort = 22; private var cUser = ""
    private var cPass: String? = null; private var cKey: String? = null; private var cUseKey = false

    private val serviceScope = kotlinx.coroutines.CoroutineScope(Dispatchers.IO + kotlinx.coroutines.SupervisorJob())

    override fun onBind(intent: Intent?): IBinder = binder
    override fun onCreate() { super.onCreate(); ensureBouncyCastle() }

    inner class SSHBinder : android.os.Binder() {
        fun getService(): SSHConnectionService = this@SSHConnectionService
    }

    suspend fun connect(host: String, port: Int, username: String, password: String?, keyPath: String?, useKeyAuth: Boolean, watcherPort: Int): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Calling disconnect first means a repeated connect closes both old clients and resets
            // status before new ones are opened.
            disconnect(); ensureBouncyCastle()
            cHost = host; cPort = port; cUser = username; cPass = password; cKey = keyPath; cUseKey = useKeyAuth

            Log.i(TAG, "Opening shell SSH to $host:$port")
            shellClient = openAndAuth(host, port, username, password, keyPath, useKeyAuth)

            Log.i(TAG, "Opening mgmt SSH to $host:$port")
            mgmtClient = openAndAuth(host, port, username, password, keyPath, useKeyAuth)

            // Test mgmt
            val out = execOnMgmt("echo OK")
            Log.i(TAG, "Mgmt SSH OK, exec test='$out'")

            // Status is set only after both clients have authenticated. The echo result is only
            // logged, because execOnMgmt reports failure as an empty string rather than throwing.
            isConnected = true; connectedHost = host

            setupWatcher(watcherPort)
            syncAutoRespondToServer()
            Result.success("Connected to $host")
        } catch (e: Exception) { Log.e(TAG, "Connect failed", e); disconnect(); Result.failure(e) }
    }

    private fun syncAutoRespondToServer() {
        try {
            val enabled = com.lordefen.sshmanager.util.SecurePrefs.get(this@SSHConnectionService).getBoolean("auto_respond", true)
            // A present flag file means auto-respond is on. When no preference is stored, the
            // default is on and the file is created.
            val cmd = if (enabled) "touch ~/android-ssh-manager/server/auto_respond" else "rm -f ~/android-ssh-manager/server/auto_respond"
            execOnMgmt(cmd)
            Log.i(TAG, "Synced auto-respond to server: $enabled")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to sync auto-respond", e)
        }
    }

    /**
     * Key auth is used only when useKeyAuth is set and keyPath is non-blank, and the key file must
     * exist. Otherwise a non-blank password is used, and with neither it throws "No auth method".
     * On any auth error the connected client is disconnected before the exception is rethrown.
     */
    private fun openAndAuth(host: String, port: Int, username: String, password: String?, keyPath: String?, useKeyAuth: Boolean): SSHClient {
        val c = SSHClient(DefaultConfig())
        // A host seen for the first time is trusted and remembered in known_hosts; a host whose key
        // has changed since is refused.
        c.addHostKeyVerifier(object : OpenSSHKnownHosts(File(filesDir, "known_hosts")) {
            override fun hostKeyUnverifiableAction(h: String, k: PublicKey): Boolean { write(HostEntry(null, h, KeyType.fromKey(k), k)); return true }
        })
        c.connect(host, port)
        try {
            if (useKeyAuth && !keyPath.isNullOrBlank()) {
                val kf = File(keyPath); if (!kf.exists()) throw Exception("Key not found: $keyPath")
                c.authPublickey(username, keyPath)
            } else if (!password.isNullOrBlank()) {
                c.authPassword(username, password)
            } else throw Exception("No auth method")
        } catch (e: Exception) { c.disconnect(); throw e }
        return c
    }

    private fun setupWatcher(watcherPort: Int) {
        // grep -qs searches query.sh for this port's address and prints YES or NO. A missing file
        // also gives NO, so the helper is rewritten on first use or whenever the watcher port
        // differs.
        val check = execOnMgmt("grep -qs '127.0.0.1:$watcherPort' ~/android-ssh-manager/server/query.sh && echo YES || echo NO")
        if (check.contains("NO")) {
            // Install a small helper that queries the watcher's local HTTP endpoint on this port
            execOnMgmt("""cat > ~/android-ssh-manager/server/query.sh << 'QEOF'
#!/bin/bash
python3 -c "
import urllib.request, sys
try:
    r = urllib.request.urlopen('http://127.0.0.1:$watcherPort' + sys.argv[1], timeout=3)
    sys.stdout.write(r.read().decode())
except Exception as e:
    sys.stdout.write('ERROR:' + str(e))
" "$1" 2>/dev/null
QEOF
chmod +x ~/android-ssh-manager/server/query.sh""")
        }
        val health = execOnMgmt("bash ~/android-ssh-manager/server/query.sh /health")
        // Any reply without "ok" triggers a restart. That includes blank output and the helper's
        // ERROR: text.
        if (!health.contains("ok")) {
            // Kills any running watcher.py, then starts a fresh one detached with nohup, appending
            // its output to watcher.log.
            execOnMgmt("pkill -f '^python3.*watcher.py' 2>/dev/null; sleep 1; cd ~/android-ssh-manager/server; nohup python3 watcher.py $watcherPort >> watcher.log 2>&1 &")
            // Sleeps 2.5 s on the calling IO thread so the new watcher has time to start before
            // any later queries.
            Thread.sleep(2500)
        }
    }

    // ===== Reliable exec with service-level reconnect =====
    fun execOnMgmt(command: String): String {
        // This is the fast path. Only when the client is missing or disconnected does the method
        // attempt a single reconnect.
        if (mgmtClient?.isConnected == true) return doExec(mgmtClient!!, command)
        reconnectMgmt()
        // If the reconnect failed, mgmtClient is null and "" is returned. Callers therefore treat
        // blank output as failure.
        if (mgmtClient?.isConnected != true) return ""
        return doExec(mgmtClient!!, command)
    }

    /**
     * Reads stdout until the stream closes and trims it, then waits up to 10 s for the command to
     * finish. `use` closes the session. Stderr and the exit status are ignored, and any exception
     * is logged with the first 40 characters of the command and yields "".
     */
    fun doExec(client: SSHClient, command: String): String {
        return try {
            client.startSession().use { s ->
                val cmd = s.exec(command)
                val o = cmd.inputStream.bufferedReader().readText().trim()
                cmd.join(10, TimeUnit.SECONDS)
                o
            }
        } catch (e: Exception) { Log.e(TAG, "exec err: ${e.message} cmd=${command.take(40)}"); "" }
    }

    private fun reconnectMgmt() {
        try { 
            // The old client is closed first. On failure mgmtClient is left null, so the next
            // execOnMgmt tries again.
            mgmtClient?.disconnect()
            mgmtClient = openAndAuth(cHost, cPort, cUser, cPass, cKey, cUseKey)
        } catch (e: Exception) { 
            Log.e(TAG, "Mgmt reconnect fail: ${e.message}")
            mgmtClient = null
        }
    }

    // ===== Public API =====

    suspend fun readWatcherStatus(): String = withContext(Dispatchers.IO) {
        var r = execOnMgmt("cat ~/android-ssh-manager/server/status.json 2>/dev/null")
        // Retries on the shell client only when the management read came back blank and the shell
        // client is still connected.
        if (r.isBlank() && shellClient?.isConnected == true) r = doExec(shellClient!!, "cat ~/android-ssh-manager/server/status.json 2>/dev/null")
        return@withContext r
    }

    suspend fun readWatcherNotifications(afterLine: Int): Pair<String, Int> = withContext(Dispatchers.IO) {
        fun exec(cmd: String): String { var r = execOnMgmt(cmd); if (r.isBlank() && shellClient?.isConnected == true) r = doExec(shellClient!!, cmd); return r }
        // If the file is missing, the redirect fails, `|| echo 0` prints 0, and unparsable output
        // also becomes 0.
        val total = exec("wc -l < ~/android-ssh-manager/server/notifications.json 2>/dev/null || echo 0").trim().toIntOrNull() ?: 0
        if (total > afterLine) Pair(exec("tail -n +${afterLine + 1} ~/android-ssh-manager/server/notifications.json 2>/dev/null"), total) else Pair("", total)
    }

    /**
     * The local preference is saved even if the server update fails.
     */
    suspend fun setAutoRespond(enabled: Boolean): Boolean = withContext(Dispatchers.IO) {
        // Update local prefs
        com.lordefen.sshmanager.util.SecurePrefs.get(this@SSHConnectionService)
            .edit().putBoolean("auto_respond", enabled).apply()
        // Update server state
        val cmd = if (enabled) "touch ~/android-ssh-manager/server/auto_respond" 
                  else "rm -f ~/android-ssh-manager/server/auto_respond"
        execOnMgmt(cmd)
        val r = execOnMgmt("test -f ~/android-ssh-manager/server/auto_respond && echo ON || echo OFF")
        val actual = r.contains("ON")
        Log.i(TAG, "setAutoRespond($enabled) -> server=$actual")
        // Returns true only when the check produced output and the server flag matches the
        // request. A blank reply means the exec failed.
        return@withContext r.isNotBlank() && actual == enabled
    }

    /**
     * Runs the caller's command unchanged on the management client, off the main thread.
     */
    suspend fun execToggle(command: String): String = withContext(Dispatchers.IO) { execOnMgmt(command) }

    /** Get diagnostic info */
    fun getDiagnostics(): String {
        val sb = StringBuilder()
        sb.appendLine("Shell SSH: ${if (shellClient?.isConnected == true) "connected" else "disconnected"}")
        sb.appendLine("Mgmt SSH: ${if (mgmtClient?.isConnected == true) "connected" else "disconnected"}")
        sb.appendLine("Host: $connectedHost")
        return sb.toString()
    }

    /**
     * An exception while querying the client counts as disconnected.
     */
    fun isClientConnected(): Boolean = try { shellClient?.isConnected == true } catch (_: Exception) { false }
    /**
     * Each client is closed in its own try, so a failure on the shell client does not stop the
     * management client from closing. Both references and the companion status are then cleared.
     */
    fun disconnect() { try { shellClient?.disconnect() } catch (_: Exception) {}; try { mgmtClient?.disconnect() } catch (_: Exception) {}; shellClient = null; mgmtClient = null; isConnected = false; connectedHost = "" }
    /**
     * Disconnects both clients before cancelling serviceScope and handing off to the superclass.
     */
    override fun onDestroy() { disconnect(); serviceScope.cancel(); super.onDestroy() }
}
