/*
 * Shows the sessions reported by a remote watcher, reached through the bound SSHConnectionService,
 * and lets the user reopen one in the terminal. onCreate binds the service, hands the shared
 * sessions list to the adapter and starts two endless loops on a main-thread coroutine scope. Each
 * loop reads through the service on the IO dispatcher every 3 seconds. The status loop replaces
 * the list contents, and the event loop turns each new JSON line into a notification. Binding is
 * asynchronous, so until the service connects every read yields an empty result and the loops just
 * wait.
 */
package com.lordefen.sshmanager.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordefen.sshmanager.R
import com.lordefen.sshmanager.databinding.ActivitySessionMonitorBinding
import com.lordefen.sshmanager.model.SessionInfo
import com.lordefen.sshmanager.model.WatcherEvent
import com.lordefen.sshmanager.service.SSHConnectionService
import com.lordefen.sshmanager.util.NotificationHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class SessionMonitorActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySessionMonitorBinding
    private lateinit var adapter: SessionAdapter
    /**
     * The adapter keeps this same list instance, so updates must mutate it in place with clear and
     * addAll; assigning a new list would leave the adapter showing the old rows.
     */
    private val sessions = mutableListOf<SessionInfo>()
    /**
     * Main dispatcher lets coroutines touch views after their withContext(IO) reads; SupervisorJob
     * keeps one failing child from cancelling the other loops.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var sshService: SSHConnectionService? = null
    /**
     * True only when bindService accepted the request; onDestroy relies on it to decide whether to
     * unbind.
     */
    private var bound = false

    private val connection = object : android.content.ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Assumes the binder is SSHBinder; a different binder type would throw
            // ClassCastException here.
            sshService = (binder as SSHConnectionService.SSHBinder).getService()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            sshService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySessionMonitorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Bind to SSH service
        Intent(this, SSHConnectionService::class.java).also {
            bound = bindService(it, connection, Context.BIND_AUTO_CREATE)
        }

        adapter = SessionAdapter(sessions) { sessionName ->
            attachToSession(sessionName)
        }

        binding.rvSessions.layoutManager = LinearLayoutManager(this)
        binding.rvSessions.adapter = adapter

        // connectedHost is read once at creation and not refreshed while the screen is open.
        binding.tvHostname.text = "Sessions — ${SSHConnectionService.connectedHost}"
        binding.btnBack.setOnClickListener { finish() }
        binding.btnTestWatcher.setOnClickListener { testWatcher() }

        startStatusPolling()
        startEventPolling()
    }

    /**
     * Test the watcher by reading its status via SSH.
     * This directly verifies the watcher is reachable and returning data.
     */
    private fun testWatcher() {
        // Disabled for the duration of the check so repeated taps cannot start overlapping reads;
        // re-enabled after the result is shown.
        binding.btnTestWatcher.isEnabled = false
        binding.tvTestResult.visibility = View.VISIBLE
        binding.tvTestResult.text = "Testing watcher via SSH..."
        // ARGB literals like this one exceed Int range as Long, so toInt() reinterprets the same
        // 32 bits as the colour Int.
        binding.tvTestResult.setTextColor(0xAAAAAAAA.toInt())

        scope.launch {
            val statusJson = withContext(Dispatchers.IO) {
                // A null service collapses to an empty string, which lands in the "not running"
                // branch below.
                sshService?.readWatcherStatus() ?: ""
            }
            // The order matters: any reply containing "sessions" counts as success, a blank reply
            // means no data, and anything else is echoed, cut to its first 100 characters.
            if (statusJson.contains("sessions")) {
                binding.tvTestResult.text = "✓ Watcher is running and reachable"
                binding.tvTestResult.setTextColor(0xFF00FF88.toInt())
            } else if (statusJson.isBlank()) {
                binding.tvTestResult.text = "✗ Watcher not running or SSH not connected"
                binding.tvTestResult.setTextColor(0xFFFF4444.toInt())
            } else {
                binding.tvTestResult.text = "✗ Unexpected response: ${statusJson.take(100)}"
                binding.tvTestResult.setTextColor(0xFFFF4444.toInt())
            }
            binding.btnTestWatcher.isEnabled = true
        }
    }

    /**
     * Poll the watcher status every 3 seconds over SSH.
     */
    private fun startStatusPolling() {
        scope.launch {
            // isActive and delay both observe cancellation, so scope.cancel() in onDestroy ends
            // the loop.
            while (isActive) {
                try {
                    val json = withContext(Dispatchers.IO) {
                        sshService?.readWatcherStatus() ?: ""
                    }
                    // Empty or non-object replies are skipped, leaving the previously shown list
                    // untouched.
                    if (json.isNotBlank() && json.startsWith("{")) {
                        val obj = JSONObject(json)
                        // getJSONArray and the getString calls throw when a key is missing. The
                        // catch below then skips the update, and because the list is cleared only
                        // after every entry parses, the old rows remain.
                        val sessionsArray = obj.getJSONArray("sessions")
                        val newSessions = mutableListOf<SessionInfo>()
                        for (i in 0 until sessionsArray.length()) {
                            val s = sessionsArray.getJSONObject(i)
                            newSessions += SessionInfo(
                                name = s.getString("name"),
                                state = s.getString("state"),
                                lastSeen = s.getString("last_seen"),
                                lastAction = s.optString("last_action", null)
                            )
                        }
                        sessions.clear()
                        sessions.addAll(newSessions)
                        // Every row is rebound, since the whole list may have changed.
                        adapter.notifyDataSetChanged()
                        binding.tvEmpty.visibility = if (sessions.isEmpty()) View.VISIBLE else View.GONE
                        binding.rvSessions.visibility = if (sessions.isEmpty()) View.GONE else View.VISIBLE
                    }
                } catch (e: Exception) {
                    // Silently ignore — will retry
                }
                // Runs after success or failure alike, so each cycle is 3 seconds plus the time of
                // the read.
                delay(3000)
            }
        }
    }

    private var eventOffset = 0

    /**
     * Poll for new watcher events every 3 seconds and show them as notifications.
     */
    private fun startEventPolling() {
        scope.launch {
            // Local to this coroutine, so it restarts at 0 each time the activity is created.
            var lastLine = 0
            while (isActive) {
                try {
                    val (newLines, newOffset) = withContext(Dispatchers.IO) {
                        sshService?.readWatcherNotifications(lastLine) ?: Pair("", 0)
                    }
                    // The service's returned offset is taken as the next starting point, whether
                    // or not any lines came back.
                    lastLine = newOffset

                    if (newLines.isNotBlank()) {
                        newLines.lines().forEach { line ->
                            if (line.isNotBlank()) {
                                // Per-line try so one malformed line is dropped without losing the
                                // rest of the batch; the outer try covers the read itself.
                                try {
                                    val obj = JSONObject(line)
                                    // options_count and selected become null when absent. If
                                    // present but not integers, getInt throws and the line is
                                    // skipped.
                                    val event = WatcherEvent(
                                        type = obj.getString("type"),
                                        session = obj.getString("session"),
                                        timestamp = obj.getString("timestamp"),
                                        message = obj.optString("message", null),
                                        optionsCount = if (obj.has("options_count")) obj.getInt("options_count") else null,
                                        selected = if (obj.has("selected")) obj.getInt("selected") else null
                                    )
                                    // Inside the coroutine, plain `this` is the CoroutineScope, so
                                    // the activity must be named explicitly as the Context.
                                    NotificationHelper.showEventNotification(this@SessionMonitorActivity, event)
                                } catch (_: Exception) { /* skip malformed lines */ }
                            }
                        }
                    }
                } catch (_: Exception) { /* retry next cycle */ }
                delay(3000)
            }
        }
    }

    override fun onDestroy() {
        // Unbinds whenever bindService succeeded, connected or not.
        if (bound) unbindService(connection)
        // Stops both polling loops and any running watcher test before the activity is torn down.
        scope.cancel()
        super.onDestroy()
    }

    private fun attachToSession(sessionName: String) {
        val intent = Intent(this, TerminalActivity::class.java).apply {
            putExtra("attach_session", sessionName)
            // If a TerminalActivity is already in the task, activities above it are cleared and
            // that instance receives this intent in onNewIntent instead of a new one being
            // created.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
        // The monitor closes itself so returning from the terminal does not come back to it.
        finish()
    }

    // ── Session RecyclerView Adapter ─────────────────────────────────────────

    class SessionAdapter(
        private val items: List<SessionInfo>,
        private val onSessionClick: (String) -> Unit
    ) : RecyclerView.Adapter<SessionAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // attachToRoot is false because RecyclerView attaches the row itself, while the parent
            // still supplies layout params.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_session, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val session = items[position]
            holder.tvName.text = session.name
            // Display is uppercased, but the when below matches the raw state, so "Active" falls
            // to else, which uses the same green as "active".
            holder.tvStatus.text = session.state.uppercase()
            // Rows whose status view has no background skip tinting through the safe calls.
            val statusBg = holder.tvStatus.background
            when (session.state) {
                "active" -> {
                    statusBg?.setTint(android.graphics.Color.parseColor("#00FF88"))
                    holder.tvStatus.setTextColor(android.graphics.Color.parseColor("#0D0D0D"))
                }
                "idle" -> {
                    statusBg?.setTint(android.graphics.Color.parseColor("#888888"))
                    holder.tvStatus.setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
                }
                "needs_input" -> {
                    statusBg?.setTint(android.graphics.Color.parseColor("#FF6600"))
                    holder.tvStatus.setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
                }
                else -> {
                    statusBg?.setTint(android.graphics.Color.parseColor("#00FF88"))
                    holder.tvStatus.setTextColor(android.graphics.Color.parseColor("#0D0D0D"))
                }
            }
            holder.tvLastSeen.text = "Last seen: ${session.lastSeen}"
            // Both branches set visibility because recycled holders keep whatever the previous row
            // left.
            if (session.lastAction != null) {
                holder.tvLastAction.text = session.lastAction
                holder.tvLastAction.visibility = View.VISIBLE
            } else {
                holder.tvLastAction.visibility = View.GONE
            }
            // Re-set on every bind so the click reports this row's name, not the one a recycled
            // holder last showed.
            holder.itemView.setOnClickListener { onSessionClick(session.name) }
        }

        override fun getItemCount() = items.size

        /**
         * Looks up the four views once per inflated row so binding does not search the view tree
         * again.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvSessionName)
            val tvStatus: TextView = view.findViewById(R.id.tvStatus)
            val tvLastSeen: TextView = view.findViewById(R.id.tvLastSeen)
            val tvLastAction: TextView = view.findViewById(R.id.tvLastAction)
        }
    }
}
