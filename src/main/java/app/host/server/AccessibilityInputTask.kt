package app.host.server

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import com.brivaza.app.host.HostAccessibilityService

/**
 * Task that sends an editor key or types text into the focused field.
 */
class AccessibilityInputTask(
    private val service: HostAccessibilityService,
    private val text: String,
    private val mode: Int  // 0 = editor key, otherwise set text
) : Runnable {
    
    /**
     * Mode 0 handles only Enter and Backspace. Any other mode appends text to the focused field.
     * Neither does anything without a focused editable field.
     */
    override fun run() {
        if (mode == 0) {
            val focused = service.findFocusedEditable()
            if (focused == null) {
                Log.d("HostA11yService", "performEditorKey($text): sin campo con foco")
                return
            }
            when (text) {
                "Enter", "NumpadEnter" -> {
                    // API 30 and above have an IME enter action. Older versions append a newline
                    // to the field instead.
                    if (Build.VERSION.SDK_INT >= 30) {
                        focused.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
                        return
                    }
                    val current = focused.text?.toString() ?: ""
                    val newText = current + "\n"
                    val args = Bundle()
                    args.putCharSequence(
                        AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                        newText
                    )
                    focused.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
                    return
                }
                "Backspace" -> {
                    val current = focused.text?.toString() ?: ""
                    // An empty field is left untouched. Otherwise only the last char is dropped,
                    // so "abc" becomes "ab".
                    if (current.isNotEmpty()) {
                        val newText = current.substring(0, current.length - 1)
                        val args = Bundle()
                        args.putCharSequence(
                            AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                            newText
                        )
                        focused.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
                    }
                    return
                }
            }
            Log.d("HostA11yService", "performEditorKey: tecla no soportada $text")
            return
        }

        val focused = service.findFocusedEditable()
        if (focused == null) {
            Log.d("HostA11yService", "performSetText: no hay campo de texto con foco")
            return
        }
        
        val current = focused.text?.toString() ?: ""
        // SET_TEXT replaces the whole content, so the new text is appended to what is already
        // there.
        val newText = current + text
        
        val args = Bundle()
        args.putCharSequence(
            AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
            newText
        )
        val setOk = focused.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
        
        // NEVER paste into a password field through the clipboard. If SET_TEXT
        // fails on a password field, there is no fallback.
        if (!setOk && focused.isPassword) {
            Log.d("HostA11yService", "performSetText: SET_TEXT fall\u00f3 en campo password; sin fallback clipboard (anti-fuga)")
        } else if (!setOk) {
            // Fallback: paste the text through the clipboard, then restore the previous clip.
            try {
                val clipboard = service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val previousClip = clipboard.primaryClip
                // The clip holds only the new text, because a paste inserts at the cursor instead
                // of replacing the field.
                clipboard.setPrimaryClip(ClipData.newPlainText("hostclip", text))
                val pasted = focused.performAction(AccessibilityNodeInfo.ACTION_PASTE)
                // The previous clip is restored 250 ms later, after the paste has read the
                // temporary one. When there was no previous clip, the pasted text stays on the
                // clipboard.
                service.mainHandler.postDelayed({
                    if (previousClip != null) clipboard.setPrimaryClip(previousClip)
                }, 250L)
                Log.d("HostA11yService", "performSetText fallback paste (${text.length} chars) pasted=$pasted")
            } catch (e: Exception) {
                Log.w("HostA11yService", "performSetText fallback paste fall\u00f3: ${e.message}")
            }
        } else {
            // Moves the selection to the end of the text.
            try {
                // Puts the cursor after the appended text. For example, "ab" plus "c" places it at
                // 3.
                val pos = newText.length
                val selArgs = Bundle().apply {
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, pos)
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, pos)
                }
                focused.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selArgs)
            } catch (e: Exception) {}
        }
        
        // Logs only lengths, never the typed text.
        Log.d("HostA11yService", "performSetText(${text.length} chars) setText=$setOk")
    }
}
