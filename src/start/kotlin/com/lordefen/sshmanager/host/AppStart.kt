/*
 * Drives the app from its manifest launcher activity through the connect screen, the terminal and
 * the session monitor under Robolectric, printing what each screen shows instead of asserting.
 * AppHost.start binds SSHConnectionService first, then each screen is built from the intent the
 * previous one started and read by view id. System properties choose how far the run goes: without
 * openai.key the voice path is skipped, and without ssh.user, or when Connect starts no activity,
 * the run stops after printing the connect screen. Work from the service reaches views only as
 * AppHost.runUntil idles the main looper, so every stage waits on it.
 */
package com.lordefen.sshmanager.host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Dialog
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordefen.sshmanager.R
import com.lordefen.sshmanager.service.VoiceInputService
import com.lordefen.sshmanager.service.VoicePasteAccessibilityService
import com.lordefen.sshmanager.ui.SessionMonitorActivity
import com.lordefen.sshmanager.ui.SettingsActivity
import com.lordefen.sshmanager.ui.TerminalActivity
import com.termux.view.TerminalView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Starts the app in its host here, Robolectric: the launcher activity that the manifest names, with
 * the real resources, and prints what the connect screen shows. With -Dopenai.key it turns voice
 * input on in the settings and tries the floating button. With -Dssh.user (and -Dssh.password
 * or -Dssh.key, -Dssh.host, -Dssh.port, -Dwatcher.port) it fills the fields as a user would, taps
 * Connect, prints the terminal (typing -Dtype first, when given; after -Dwatch.seconds more, when
 * given), the notifications posted, and the session monitor.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * An unset or blank property both give null, so an empty -Dssh.host= leaves the field's shown
     * value in place.
     */
    private fun prop(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }

    @Test
    fun start() {
        // The service binding must exist before any activity is built, so that the screens'
        // bindService calls find it.
        AppHost.start()
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest; the !! ends the run at once if it names no
        // launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class is loaded from the intent's component name, so the run follows whichever
        // activity the manifest names; setup() takes it through create, start and resume.
        val main = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<out Activity>, launch).setup().get()
        // Half a second of looper time lets work posted during creation, such as the first-start
        // dialog, take place before the fields are read.
        AppHost.runUntil(500)
        println("== Connect screen (${launch.component!!.shortClassName})")
        // Only a dialog still showing is reported; it is dismissed as a user would before the form
        // is filled.
        ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.let {
            println("Dialog: " + it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
            it.dismiss()
        }
        // Read before any field is filled, because the switch is flipped further down only when
        // the wanted auth type differs from this state.
        val useKey = (main.findViewById<View>(R.id.switchAuthType) as Checkable).isChecked
        println("Host: ${text(main, R.id.etHost)}\nPort: ${text(main, R.id.etPort)}\nUsername: ${text(main, R.id.etUsername)}")
        println("Auth: ${if (useKey) "key ${text(main, R.id.etKeyPath)}" else "password"}\nWatcher port: ${text(main, R.id.etWatcherPort)}")
        println("Status: ${text(main, R.id.tvStatus)}")

        // The voice path runs before and apart from the SSH path, so it also runs when ssh.user is
        // absent.
        prop("openai.key")?.let { voice(main, it) }
        val user = prop("ssh.user") ?: return
        prop("ssh.host")?.let { main.findViewById<TextView>(R.id.etHost).text = it }
        prop("ssh.port")?.let { main.findViewById<TextView>(R.id.etPort).text = it }
        prop("watcher.port")?.let { main.findViewById<TextView>(R.id.etWatcherPort).text = it }
        main.findViewById<TextView>(R.id.etUsername).text = user
        val key = prop("ssh.key")
        // Flips the switch only on a mismatch: with -Dssh.key given and the switch off it is
        // clicked into key mode; with no key and the switch on it is clicked back to password.
        if ((key != null) != useKey) main.findViewById<View>(R.id.switchAuthType).performClick()
        if (key != null) main.findViewById<TextView>(R.id.etKeyPath).text = key
        else main.findViewById<TextView>(R.id.etPassword).text = prop("ssh.password") ?: ""
        main.findViewById<View>(R.id.btnConnect).performClick()
        // Printed straight after the click to show the status set synchronously, before the
        // connect result comes back.
        println("Status: ${text(main, R.id.tvStatus)}")
        // Waits up to 30 seconds for the status to leave "Connecting...", which it does on success
        // or on error.
        AppHost.runUntil(30_000) { text(main, R.id.tvStatus) != "Connecting..." }
        println("Status: ${text(main, R.id.tvStatus)}")
        // Only a successful connect starts TerminalActivity; with none started the run ends here,
        // with the error status already printed.
        val next = shadowOf(main).nextStartedActivity ?: return

        // Built from the started intent itself so the terminal sees the extras MainActivity put on
        // it.
        val term = Robolectric.buildActivity(TerminalActivity::class.java, next).setup().get()
        val view = term.findViewById<TerminalView>(R.id.terminalView)
        // Empty until the terminal session and its emulator exist, so the wait below can poll it
        // from the start.
        fun screen() = term.termSession?.emulator?.screenText.orEmpty()
        // Waits for the remote shell's first output before anything is typed.
        AppHost.runUntil(10_000) { screen().isNotBlank() }
        prop("type")?.let { typed ->
            view.onCreateInputConnection(android.view.inputmethod.EditorInfo()).commitText(typed + "\n", 1)
            AppHost.runUntil(3_000)
        }
        // Waits up to 7 seconds for the watcher chip to change from its initial text, which shows
        // that a watcher poll has come back.
        AppHost.runUntil(7_000) { text(term, R.id.tvWatcherStatus) != "\u26A1\u2014" }
        // The value is parsed with toLong, so a non-numeric -Dwatch.seconds ends the run with an
        // exception.
        prop("watch.seconds")?.let { AppHost.runUntil(it.toLong() * 1000) }
        println("== Terminal (${text(term, R.id.tvHostInfo)})\n${screen().trimEnd()}")
        println("Watcher chip: ${text(term, R.id.tvWatcherStatus)}  ${text(term, R.id.tvWatcherBanner)}  ${text(term, R.id.btnAutoRespond)}")
        // Lists every notification posted so far in this run, with its title and text extras.
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications)
            println("Notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")

        // Tapping the watcher chip starts SessionMonitorActivity, whose intent is taken on the
        // next line.
        term.findViewById<View>(R.id.tvWatcherStatus).performClick()
        val monitor = Robolectric.buildActivity(SessionMonitorActivity::class.java, shadowOf(term).nextStartedActivity).setup().get()
        val list = monitor.findViewById<RecyclerView>(R.id.rvSessions)
        // Waits up to 4 seconds for at least one session row.
        AppHost.runUntil(4_000) { list.adapter!!.itemCount > 0 }
        // The Test watcher button is disabled while its test runs, so its coming back enabled
        // marks the result as shown.
        monitor.findViewById<View>(R.id.btnTestWatcher).performClick()
        AppHost.runUntil(5_000) { monitor.findViewById<View>(R.id.btnTestWatcher).isEnabled }
        // Robolectric does not lay out the RecyclerView by itself; without this measure and layout
        // childCount stays 0 and the loop below prints no rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        println("== ${text(monitor, R.id.tvHostname)}\nTest watcher: ${text(monitor, R.id.tvTestResult)}")
        // With no sessions the empty-list message is printed instead of rows.
        if (list.adapter!!.itemCount == 0) println(text(monitor, R.id.tvEmpty))
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println("${text(row, R.id.tvSessionName)}  [${text(row, R.id.tvStatus)}]  ${text(row, R.id.tvLastSeen)}  ${text(row, R.id.tvLastAction)}")
        }
    }

    /**
     * The View overload reads text from inside a list row, where the Activity overload cannot
     * reach.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * The settings link, the OpenAI key typed and the voice switch flipped, as a user would, with
     * "Display over other apps" allowed; then the settings opened anew, and the floating button.
     */
    private fun voice(main: Activity, key: String) {
        // Started services and window views are looked up on the application, not on the activity.
        val app = RuntimeEnvironment.getApplication()
        main.findViewById<View>(R.id.tvSettings).performClick()
        // The settings link only starts an intent; the activity is built from that intent here.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        settings.get().findViewById<TextView>(R.id.etOpenAiKey).text = key
        // Overlay permission is granted before the voice switch is flipped, as a user allowing
        // "Display over other apps" would have.
        ShadowSettings.setCanDrawOverlays(true)
        settings.get().findViewById<View>(R.id.switchVoiceInput).performClick()
        // Tearing the screen down runs its pause and stop handling before a new instance reads the
        // settings back.
        settings.pause().stop().destroy()
        // A fresh SettingsActivity shows only what was persisted, not what the first instance held
        // in its views.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        println("== Settings opened anew\nVoice input: ${(again.findViewById<View>(R.id.switchVoiceInput) as Checkable).isChecked}\nOpenAI key: ${text(again, R.id.etOpenAiKey)}")
        // Drains the started-service queue up to VoiceInputService; if it was never started the
        // voice run ends here, and the services read past are consumed.
        val started = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component!!.className == VoiceInputService::class.java.name } ?: return
        // Robolectric does not run a started service by itself, so it is created and given one
        // start command (flags 0, start id 1) here.
        Robolectric.buildService(VoiceInputService::class.java, started).create().startCommand(0, 1)
        // The floating button's window is taken as the last LinearLayout added to the window
        // manager; its first child is the button that receives the taps.
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.filterIsInstance<LinearLayout>().last()
        val button = overlay.getChildAt(0)
        fun shown() = if (overlay.visibility == View.VISIBLE) "shown" else "hidden"
        AppHost.runUntil(200)
        println("Voice button in the window: ${shown()}")
        // An editable node as the source of a focus event, passed straight to the accessibility
        // service, plays a text field taking focus.
        val field = AccessibilityNodeInfo.obtain().apply { isEditable = true }
        val focus = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED).also { Shadow.extract<ShadowAccessibilityRecord>(it).setSourceNode(field) }
        Robolectric.setupService(VoicePasteAccessibilityService::class.java).onAccessibilityEvent(focus)
        AppHost.runUntil(200)
        println("A text field takes focus: ${shown()}")
        // The first down-up pair starts recording and the second stops it, with one second of
        // looper time after each.
        repeat(2) { tap ->
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
            // Robolectric's MediaRecorder records nothing: the host stands in for the microphone
            // with a second of silence in the recorder's output file.
            if (tap == 0) java.io.File(app.cacheDir, "voice_input.m4a").writeBytes(ByteArray(16_000))
            AppHost.runUntil(1_000)
        }
        // Waits up to 15 seconds for any toast, which carries the outcome of stopping the
        // recording.
        AppHost.runUntil(15_000) { ShadowToast.getTextOfLatestToast() != null }
        println("Record, then stop: ${ShadowToast.getTextOfLatestToast()}")
    }
}
