/*
 * Tests SessionMonitorActivity against HostTest's SSH host: the rows it builds from status.json,
 * the notification raised for a needs_input event, the attach intent sent on tapping a row, the
 * empty state, and the Test watcher button. The watcher is stopped before status.json is written
 * so the test's content stays, and each check waits with until for the screen's poll to come back.
 * The RecyclerView is measured and laid out by hand before rows are read.
 */
package com.lordefen.sshmanager

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordefen.sshmanager.ui.SessionMonitorActivity
import com.lordefen.sshmanager.ui.TerminalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SessionMonitorTest : HostTest() {

    private fun open() = Robolectric.buildActivity(SessionMonitorActivity::class.java).setup().get()
    private fun row(list: RecyclerView, i: Int) = list.getChildAt(i)
    /**
     * Returns the TextView itself, so callers can read its text, color or visibility.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)

    @Test
    fun listsTheSessionsFromStatusAndATapAttachesTheTerminal() {
        assertTrue(connect().isSuccess)
        stopWatcher()
        // A name unique to each run, so a notification kept for a session from an earlier run
        // cannot stand in the way of this one.
        val s = "m${System.nanoTime()}"
        put("status.json", """{"sessions":[{"name":"$s","state":"active","last_seen":"10:00","last_action":"make"},""" +
            """{"name":"b","state":"idle","last_seen":"09:00"},{"name":"c","state":"needs_input","last_seen":"08:00"}]}""")
        // One needs_input event for the first session, which should raise exactly one
        // notification.
        put("notifications.json", """{"type":"needs_input","session":"$s","timestamp":"t"}""" + "\n")
        val m = open()
        val list = m.findViewById<RecyclerView>(R.id.rvSessions)
        // Waits for all three sessions from status.json to reach the adapter.
        assertTrue(until { list.adapter!!.itemCount == 3 })
        // Without this measure and layout Robolectric creates no row views and getChildAt returns
        // null.
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        // Row 0 joins name, upper-cased state, "Last seen:" with the time, and the last action.
        assertEquals("$s ACTIVE Last seen: 10:00 make", listOf(R.id.tvSessionName, R.id.tvStatus, R.id.tvLastSeen, R.id.tvLastAction).joinToString(" ") { row(list, 0).text(it).text })
        assertEquals(0xFF0D0D0D.toInt(), row(list, 0).text(R.id.tvStatus).currentTextColor)
        assertEquals(listOf("IDLE", "NEEDS_INPUT"), listOf(1, 2).map { row(list, it).text(R.id.tvStatus).text.toString() })
        assertEquals(0xFFFFFFFF.toInt(), row(list, 2).text(R.id.tvStatus).currentTextColor)
        // Session b has no last_action, so its action line is hidden rather than shown empty.
        assertEquals(View.GONE, row(list, 1).text(R.id.tvLastAction).visibility)
        assertEquals(View.GONE, m.findViewById<View>(R.id.tvEmpty).visibility)
        assertTrue(until { notifications() == 1 })

        // Tapping a row starts the terminal with the session name in "attach_session" and
        // clear-top plus single-top flags, and finishes the monitor.
        row(list, 0).performClick()
        val attach = shadowOf(m).nextStartedActivity
        assertEquals(TerminalActivity::class.java.name, attach.component!!.className)
        assertEquals(s, attach.getStringExtra("attach_session"))
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, attach.flags)
        assertTrue(m.isFinishing)
        val t = Robolectric.buildActivity(TerminalActivity::class.java, attach).setup().get()
        // The attached terminal switches the tmux client to that session, which shows in its
        // output.
        assertTrue(until { screen(t).contains("switch-client -t $s") })

        put("status.json", """{"sessions":[]}""")
        val empty = open()
        // tvEmpty shows from the start: the list hiding is what tells that the poll came in.
        assertTrue(until { empty.findViewById<View>(R.id.rvSessions).visibility == View.GONE })
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun testWatcherReportsRunningNotRunningOrTheReply() {
        val m = open()
        // Clicks Test watcher and waits for the button to come back enabled, which marks the
        // result as written.
        fun test(): String { m.click(R.id.btnTestWatcher); until { m.findViewById<View>(R.id.btnTestWatcher).isEnabled }; return m.text(R.id.tvTestResult) }
        // Before any connect the test reports the watcher as unreachable.
        assertEquals("✗ Watcher not running or SSH not connected", test())
        assertTrue(connect().isSuccess)
        stopWatcher()
        put("status.json", """{"sessions":[]}""")
        assertEquals("✓ Watcher is running and reachable", test())
        // Content that is not the expected status JSON comes back quoted in the failure message.
        put("status.json", "garbage")
        assertEquals("✗ Unexpected response: garbage", test())
        m.click(R.id.btnBack)
        assertTrue(m.isFinishing)
    }
}
