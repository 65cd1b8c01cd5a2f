package com.lordefen.sshmanager.host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Dialog
import android.view.View
import android.widget.Checkable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordefen.sshmanager.R
import com.lordefen.sshmanager.ui.SessionMonitorActivity
import com.lordefen.sshmanager.ui.TerminalActivity
import com.termux.view.TerminalView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app in its host here, Robolectric: the launcher activity that the manifest names, with
 * the real resources, and prints what the connect screen shows. With -Dssh.user (and -Dssh.password
 * or -Dssh.key, -Dssh.host, -Dssh.port, -Dwatcher.port) it fills the fields as a user would, taps
 * Connect, prints the terminal (typing -Dtype first, when given; after -Dwatch.seconds more, when
 * given), the notifications posted, and the session monitor.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun prop(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }

    @Test
    fun start() {
        AppHost.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<out Activity>, launch).setup().get()
        AppHost.runUntil(500)
        println("== Connect screen (${launch.component!!.shortClassName})")
        ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.let {
            println("Dialog: " + it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
            it.dismiss()
        }
        val useKey = (main.findViewById<View>(R.id.switchAuthType) as Checkable).isChecked
        println("Host: ${text(main, R.id.etHost)}\nPort: ${text(main, R.id.etPort)}\nUsername: ${text(main, R.id.etUsername)}")
        println("Auth: ${if (useKey) "key ${text(main, R.id.etKeyPath)}" else "password"}\nWatcher port: ${text(main, R.id.etWatcherPort)}")
        println("Status: ${text(main, R.id.tvStatus)}")

        val user = prop("ssh.user") ?: return
        prop("ssh.host")?.let { main.findViewById<TextView>(R.id.etHost).text = it }
        prop("ssh.port")?.let { main.findViewById<TextView>(R.id.etPort).text = it }
        prop("watcher.port")?.let { main.findViewById<TextView>(R.id.etWatcherPort).text = it }
        main.findViewById<TextView>(R.id.etUsername).text = user
        val key = prop("ssh.key")
        if ((key != null) != useKey) main.findViewById<View>(R.id.switchAuthType).performClick()
        if (key != null) main.findViewById<TextView>(R.id.etKeyPath).text = key
        else main.findViewById<TextView>(R.id.etPassword).text = prop("ssh.password") ?: ""
        main.findViewById<View>(R.id.btnConnect).performClick()
        println("Status: ${text(main, R.id.tvStatus)}")
        AppHost.runUntil(30_000) { text(main, R.id.tvStatus) != "Connecting..." }
        println("Status: ${text(main, R.id.tvStatus)}")
        val next = shadowOf(main).nextStartedActivity ?: return

        val term = Robolectric.buildActivity(TerminalActivity::class.java, next).setup().get()
        val view = term.findViewById<TerminalView>(R.id.terminalView)
        fun screen() = term.termSession?.emulator?.screenText.orEmpty()
        AppHost.runUntil(10_000) { screen().isNotBlank() }
        prop("type")?.let { typed ->
            view.onCreateInputConnection(android.view.inputmethod.EditorInfo()).commitText(typed + "\n", 1)
            AppHost.runUntil(3_000)
        }
        AppHost.runUntil(7_000) { text(term, R.id.tvWatcherStatus) != "\u26A1\u2014" }
        prop("watch.seconds")?.let { AppHost.runUntil(it.toLong() * 1000) }
        println("== Terminal (${text(term, R.id.tvHostInfo)})\n${screen().trimEnd()}")
        println("Watcher chip: ${text(term, R.id.tvWatcherStatus)}  ${text(term, R.id.tvWatcherBanner)}  ${text(term, R.id.btnAutoRespond)}")
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications)
            println("Notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")

        term.findViewById<View>(R.id.tvWatcherStatus).performClick()
        val monitor = Robolectric.buildActivity(SessionMonitorActivity::class.java, shadowOf(term).nextStartedActivity).setup().get()
        val list = monitor.findViewById<RecyclerView>(R.id.rvSessions)
        AppHost.runUntil(4_000) { list.adapter!!.itemCount > 0 }
        monitor.findViewById<View>(R.id.btnTestWatcher).performClick()
        AppHost.runUntil(5_000) { monitor.findViewById<View>(R.id.btnTestWatcher).isEnabled }
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        println("== ${text(monitor, R.id.tvHostname)}\nTest watcher: ${text(monitor, R.id.tvTestResult)}")
        if (list.adapter!!.itemCount == 0) println(text(monitor, R.id.tvEmpty))
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println("${text(row, R.id.tvSessionName)}  [${text(row, R.id.tvStatus)}]  ${text(row, R.id.tvLastSeen)}  ${text(row, R.id.tvLastAction)}")
        }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
}
