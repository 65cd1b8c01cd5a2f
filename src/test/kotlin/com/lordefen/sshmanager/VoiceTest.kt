/*
 * Robolectric tests of the voice feature: the floating button's show and hide, the hold that a
 * shake puts on it, the overlay-permission check, the recording errors, pasting through the
 * accessibility service, the copy broadcast and starting voice at boot. voice() grants overlay
 * permission and adds an accelerometer before it sets up the service. field() reads the service's
 * private views by reflection, and tap() presses the floating button with a down and up pair. Each
 * test sets up its own services.
 */
package com.lordefen.sshmanager

import android.accessibilityservice.AccessibilityService
import android.content.ClipboardManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import com.lordefen.sshmanager.service.CopyBroadcastReceiver
import com.lordefen.sshmanager.service.VoiceInputService
import com.lordefen.sshmanager.service.VoicePasteAccessibilityService
import com.lordefen.sshmanager.util.SecurePrefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

class VoiceTest : HostTest() {

    /**
     * Permission and sensor must be in place before setupService: without the permission the
     * service toasts and stops itself (see the second test), and the accelerometer is what
     * getDefaultSensor returns to the shake test.
     */
    private fun voice(): VoiceInputService {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        return Robolectric.setupService(VoiceInputService::class.java).also { until(100) { false } }
    }
    /**
     * The cast is unchecked, so a wrong type fails only where the value is used; renaming the
     * service's field makes getDeclaredField throw NoSuchFieldException.
     */
    private fun <T> VoiceInputService.field(name: String) =
        VoiceInputService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
    private fun shown(v: VoiceInputService) = v.field<View>("floatingContainer").visibility == View.VISIBLE
    /**
     * Both events carry time 0 and position (0, 0), so the button sees a press and release with no
     * movement between them.
     */
    private fun tap(v: VoiceInputService) = v.field<ImageView>("floatingButton").let { b ->
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { b.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 0f, 0f, 0)) }
        until(100) { false }
    }

    @Test
    fun theButtonShowsOnRequestAndAShakeHoldsIt() {
        val v = voice()
        assertTrue(!shown(v))
        VoiceInputService.showButton(); until(100) { false }
        assertTrue(shown(v))
        VoiceInputService.hideButton(); until(100) { false }
        assertTrue(!shown(v))

        // A resting reading of about 9.8 on z, then a jump to 1000 on x, is taken as a shake.
        // After it, hideButton leaves the button shown until 11 seconds of main-looper time have
        // passed.
        val sensor = app.getSystemService(SensorManager::class.java).getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        v.onSensorChanged(SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f, 0f, 9.8f)).build())
        until(200) { false }
        v.onSensorChanged(SensorEventBuilder.newBuilder(sensor, floatArrayOf(1000f, 0f, 9.8f)).build())
        VoiceInputService.hideButton(); until(100) { false }
        assertTrue(shown(v))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11))
        assertTrue(!shown(v))
    }

    @Test
    fun withoutOverlayPermissionItSaysSoAndStops() {
        ShadowSettings.setCanDrawOverlays(false)
        val v = Robolectric.setupService(VoiceInputService::class.java)
        assertEquals("Grant 'Display over other apps' first", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(v).isStoppedBySelf)
    }

    @Test
    fun recordingThatIsTooShortOrHasNoKeyEndsInItsError() {
        val v = voice()
        val button = v.field<ImageView>("floatingButton")
        tap(v)
        // The first tap starts recording and swaps the background to the recording drawable. The
        // second tap stops at once, which gives "Too short" and the normal background again.
        assertEquals(R.drawable.floating_button_recording, shadowOf(button.background).createdFromResId)
        tap(v)
        assertTrue(until { ShadowToast.getTextOfLatestToast() == "Error: Too short" })
        assertEquals(R.drawable.floating_button_bg, shadowOf(button.background).createdFromResId)

        tap(v)
        // A 500-byte file in the recording's place passes the length check, so this stop reaches
        // the next error, the missing OpenAI key.
        File(v.cacheDir, "voice_input.m4a").writeBytes(ByteArray(500))
        tap(v)
        assertTrue(until { ShadowToast.getTextOfLatestToast() == "Set OpenAI key in Settings" })
    }

    @Test
    fun pasteSetsTheFocusedFieldOrFallsBackToTheClipboard() {
        val a11y = Robolectric.setupService(VoicePasteAccessibilityService::class.java)
        // setupService only creates the service and does not connect it, so the protected
        // onServiceConnected is invoked by reflection.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)
        val clip = app.getSystemService(ClipboardManager::class.java)
        // The node refuses only ACTION_SET_TEXT, and only when setTextWorks is false. A
        // TYPE_VIEW_FOCUSED event with the node as its source makes it the field that pasteText
        // targets.
        fun focus(editable: Boolean, setTextWorks: Boolean = true) = AccessibilityNodeInfo.obtain().also { node ->
            node.isEditable = editable
            Shadow.extract<ShadowAccessibilityNodeInfo>(node).setOnPerformActionListener { action, _ -> action != AccessibilityNodeInfo.ACTION_SET_TEXT || setTextWorks }
            val e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            Shadow.extract<ShadowAccessibilityRecord>(e).setSourceNode(node)
            a11y.onAccessibilityEvent(e)
        }
        val node = focus(true)
        VoicePasteAccessibilityService.pasteText("hello")
        // single() also asserts that SET_TEXT was the only action the node received; the clipboard
        // stays empty (next lines).
        val set = Shadow.extract<ShadowAccessibilityNodeInfo>(node).performedActionsWithArgs.single()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, set.first)
        assertEquals("hello", set.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        assertNull(clip.primaryClip)

        // When SET_TEXT is refused, the text goes to the clipboard and ACTION_PASTE is the node's
        // last action.
        val stubborn = focus(true, setTextWorks = false)
        VoicePasteAccessibilityService.pasteText("pasted")
        assertEquals(AccessibilityNodeInfo.ACTION_PASTE, Shadow.extract<ShadowAccessibilityNodeInfo>(stubborn).performedActions.last())
        assertEquals("pasted", clip.primaryClip!!.getItemAt(0).text)

        // With a non-editable node focused, the text is still put on the clipboard.
        focus(false)
        VoicePasteAccessibilityService.pasteText("kept")
        assertEquals("kept", clip.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun copyPutsTheTranscriptionOnTheClipboard() {
        app.sendBroadcast(Intent(app, CopyBroadcastReceiver::class.java).putExtra("text", "ls -la"))
        until(200) { false }
        assertEquals("ls -la", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun bootStartsVoiceOnlyWithAllThreeSettings() {
        fun boot(action: String = Intent.ACTION_BOOT_COMPLETED): Boolean {
            app.sendBroadcast(Intent(action).setPackage(app.packageName)); until(200) { false }
            return startedServices().contains(VoiceInputService::class.java.name)
        }
        // Trace: auto_reconnect on with a username but voice off gives no start; voice on but
        // SCREEN_ON gives no start; BOOT_COMPLETED then starts it; an empty username stops it
        // again.
        val prefs = SecurePrefs.get(app)
        prefs.edit().putBoolean("auto_reconnect", true).putString("ssh_username", user).apply()
        assertTrue(!boot())
        prefs.edit().putBoolean("voice_enabled", true).apply()
        assertTrue(!boot(Intent.ACTION_SCREEN_ON))
        assertTrue(boot())
        prefs.edit().putString("ssh_username", "").apply()
        assertTrue(!boot())
    }
}
