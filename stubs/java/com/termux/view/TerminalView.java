/*
 * Stand-in for the Termux terminal view, which no registry serves: draws the session's text in a
 * monospace font, sends hardware keys and the soft keyboard's text to the session (with the
 * client's Ctrl and Alt applied), sizes the emulator from its own size, and passes taps, long
 * presses and pinches to the client.
 */
package com.termux.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.termux.terminal.TerminalEmulator;
import com.termux.terminal.TerminalSession;

public final class TerminalView extends View {

    private TerminalSession mSession;
    private TerminalViewClient mClient;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestures;
    private final ScaleGestureDetector mScaleDetector;
    private float mScaleFactor = 1f;

    public TerminalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTypeface(Typeface.MONOSPACE);
        mPaint.setColor(Color.parseColor("#CCCCCC"));
        setTextSize(12);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                requestFocus();
                if (mClient != null) mClient.onSingleTapUp(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mClient != null) mClient.onLongPress(e);
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mScaleFactor *= detector.getScaleFactor();
                if (mClient != null) mScaleFactor = mClient.onScale(mScaleFactor);
                return true;
            }
        });
    }

    public void setTerminalViewClient(TerminalViewClient client) {
        mClient = client;
    }

    public void attachSession(TerminalSession session) {
        mSession = session;
        updateSize();
        invalidate();
    }

    /** The size in sp; the emulator's columns and rows follow. */
    public void setTextSize(int textSize) {
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()));
        updateSize();
        invalidate();
    }

    public void onScreenUpdated() {
        invalidate();
    }

    /** Works out columns and rows from the view's size and text size, and tells the client when they change. */
    public void updateSize() {
        if (mSession == null || getWidth() == 0 || getHeight() == 0) return;
        int columns = Math.max(4, (int) (getWidth() / Math.max(1f, mPaint.measureText("M"))));
        int rows = Math.max(4, (int) (getHeight() / Math.max(1f, mPaint.getFontSpacing())));
        TerminalEmulator emulator = mSession.getEmulator();
        if (emulator != null && emulator.mColumns == columns && emulator.mRows == rows) return;
        mSession.updateSize(columns, rows);
        if (mClient != null) mClient.onEmulatorSet();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TerminalEmulator emulator = mSession == null ? null : mSession.getEmulator();
        if (emulator == null) return;
        float y = -mPaint.ascent();
        for (String line : emulator.getScreenText().split("\n", -1)) {
            canvas.drawText(line, 0, y, mPaint);
            y += mPaint.getFontSpacing();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestures.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;
        return new BaseInputConnection(this, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                text.codePoints().forEach(cp -> inputCodePoint(cp == '\n' ? '\r' : cp, false, false));
                getEditable().clear();
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                for (int i = 0; i < beforeLength; i++) inputCodePoint(127, false, false);
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mClient != null && mClient.onKeyDown(keyCode, event, mSession)) return true;
        if (mSession == null) return super.onKeyDown(keyCode, event);
        String sequence = keySequence(keyCode);
        if (sequence != null) {
            mSession.write(sequence);
            return true;
        }
        int codePoint = event.getUnicodeChar(event.getMetaState() & ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK));
        if (codePoint == 0) return super.onKeyDown(keyCode, event);
        inputCodePoint(codePoint, event.isCtrlPressed(), event.isAltPressed());
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mClient != null && mClient.onKeyUp(keyCode, event)) return true;
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Only Enter, the two deletes, Tab, Escape and the four arrows map to sequences here. Termux's
     * view also sends sequences for keys such as Home, End, Page Up and Down, Insert and the
     * function keys, which here fall through to getUnicodeChar and are passed to super when they
     * give no character.
     */
    private static String keySequence(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER: return "\r";
            case KeyEvent.KEYCODE_DEL: return "\u007f";
            case KeyEvent.KEYCODE_FORWARD_DEL: return "\u001b[3~";
            case KeyEvent.KEYCODE_TAB: return "\t";
            case KeyEvent.KEYCODE_ESCAPE: return "\u001b";
            case KeyEvent.KEYCODE_DPAD_UP: return "\u001b[A";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "\u001b[B";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "\u001b[C";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "\u001b[D";
            default: return null;
        }
    }

    /** One typed code point: the client's Ctrl and Alt are read first, then the client may take it. */
    private void inputCodePoint(int codePoint, boolean ctrlPressed, boolean altPressed) {
        if (mSession == null) return;
        boolean ctrlDown = ctrlPressed || (mClient != null && mClient.readControlKey());
        boolean altDown = altPressed || (mClient != null && mClient.readAltKey());
        if (mClient != null && mClient.onCodePoint(codePoint, ctrlDown, mSession)) return;
        if (ctrlDown) {
            if (codePoint >= '@' && codePoint <= '~') codePoint &= 0x1f;
            else if (codePoint == ' ') codePoint = 0;
        }
        mSession.writeCodePoint(altDown, codePoint);
    }
}
