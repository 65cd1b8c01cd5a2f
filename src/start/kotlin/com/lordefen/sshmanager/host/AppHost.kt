package com.lordefen.sshmanager.host

import android.content.ComponentName
import android.os.Looper
import com.lordefen.sshmanager.service.SSHConnectionService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The part of Android's host that Robolectric leaves out, for the start and the tests: the
 * AndroidKeyStore (a stand-in) and the binder that bindService hands the screens.
 */
object AppHost {

    /** Installs the AndroidKeyStore stand-in and binds SSHConnectionService as Android would. */
    fun start(): SSHConnectionService {
        FakeAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(SSHConnectionService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SSHConnectionService::class.java), service.onBind(null))
        return service
    }

    /** Runs the main looper in step with the clock until [done] holds or [ms] pass; returns [done]. */
    fun runUntil(ms: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }
}
