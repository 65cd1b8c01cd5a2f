/*
 * Tracks the editable field that has input focus and tells VoiceInputService to show its button
 * only while such a field is focused. It also pastes text into that field on request. The running
 * instance and the focused node are kept in companion state, so the static pasteText can reach
 * them. Accessibility events update them and onDestroy clears them. A paste sets the node's text
 * directly and falls back to the clipboard.
 */
package com.lordefen.sshmanager.service

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class VoicePasteAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "VoicePasteA11y"
        /**
         * Set in onServiceConnected; until then pasteText only logs a warning and returns.
         */
        private var instance: VoicePasteAccessibilityService? = null
        private var currentFocusedNode: AccessibilityNodeInfo? = null

        fun pasteText(text: String) {
            val svc = instance
            if (svc == null) {
                Log.w(TAG, "Not running")
                return
            }
            svc.doPaste(text)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        Log.i(TAG, "Accessibility service connected")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_FOCUSED -> {
                val source = event.source
                if (source?.isEditable == true) {
                    // Keep the editable node so a later paste targets it; focus on any
                    // non-editable view clears it and hides the button.
                    currentFocusedNode = source
                    VoiceInputService.showButton()
                } else {
                    currentFocusedNode = null
                    VoiceInputService.hideButton()
                }
            }
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                // On a window change the focused field is looked up from the active window's root
                // instead of being taken from the event.
                val root = rootInActiveWindow
                if (root != null) {
                    val focused = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                    if (focused?.isEditable == true) {
                        currentFocusedNode = focused
                        VoiceInputService.showButton()
                    } else {
                        currentFocusedNode = null
                        VoiceInputService.hideButton()
                    }
                } else {
                    // With no active window root the stored node is left as it was, so a later
                    // paste can still target it.
                    VoiceInputService.hideButton()
                }
            }
        }
    }

    private fun doPaste(text: String) {
        val node = currentFocusedNode
        if (node != null) {
            val args = Bundle().apply {
                putCharSequence(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                    text
                )
            }
            // SET_TEXT replaces the field's whole content. A false result, as for a node that
            // refuses the action, drops through to the clipboard path.
            if (node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) {
                Log.i(TAG, "Pasted via SET_TEXT")
                return
            }
        }

        // Fall back to the clipboard when setting the text directly is not possible
        val clip = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clip.setPrimaryClip(ClipData.newPlainText("voice", text))

        // Without a node the text is only left on the clipboard, replacing whatever the user had
        // copied.
        if (node != null) {
            node.performAction(AccessibilityNodeInfo.ACTION_PASTE)
        }
        Log.i(TAG, if (node != null) "Pasted via clipboard" else "Copied to clipboard (no focused node)")
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        // Clearing both references makes later pasteText calls log and return instead of reaching
        // this destroyed service.
        instance = null
        currentFocusedNode = null
        super.onDestroy()
    }
}
