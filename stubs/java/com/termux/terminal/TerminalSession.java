/*
 * Stand-in for the Termux terminal session, which no registry serves, with the SSH members the app
 * calls. It runs no local process: bytes from the SSH shell come in through feedSshInput and go to
 * the emulator's text; what the user types goes out through the SshWriteCallback.
 */
package com.termux.terminal;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public final class TerminalSession {

    /** Receives the bytes that the terminal sends to the remote shell. */
    public interface SshWriteCallback {
        void write(byte[] data, int offset, int count);
    }

    private final TerminalSessionClient mClient;
    private final Handler mMainHandler;
    private final CharsetDecoder mDecoder = StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    private ByteBuffer mPendingBytes = ByteBuffer.allocate(0);
    private SshWriteCallback mSshWriteCallback;
    private TerminalEmulator mEmulator;
    private boolean mRunning = true;

    /** A null handler means the main thread's. */
    public TerminalSession(TerminalSessionClient client, Handler mainThreadHandler) {
        mClient = client;
        mMainHandler = mainThreadHandler != null ? mainThreadHandler : new Handler(Looper.getMainLooper());
    }

    public TerminalEmulator getEmulator() {
        return mEmulator;
    }

    /** Makes the emulator at this size, or resizes it. */
    public void updateSize(int columns, int rows) {
        synchronized (this) {
            if (mEmulator == null) mEmulator = new TerminalEmulator(columns, rows);
            else mEmulator.resize(columns, rows);
        }
    }

    public void setSshWriteCallback(SshWriteCallback callback) {
        mSshWriteCallback = callback;
    }

    /** Output of the remote shell: decoded as UTF-8 (a sequence may span two calls) and shown. */
    public void feedSshInput(byte[] buffer, int length) {
        ByteBuffer in = ByteBuffer.allocate(mPendingBytes.remaining() + length);
        in.put(mPendingBytes).put(buffer, 0, length).flip();
        CharBuffer out = CharBuffer.allocate(in.remaining());
        mDecoder.decode(in, out, false);
        mPendingBytes = in.slice();
        out.flip();
        synchronized (this) {
            if (mEmulator == null) mEmulator = new TerminalEmulator(80, 24);
        }
        mEmulator.append(out);
        mMainHandler.post(() -> mClient.onTextChanged(this));
    }

    public void write(String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        writeBytes(bytes, bytes.length);
    }

    /** Sends one typed code point, after ESC when Alt is down. */
    public void writeCodePoint(boolean prependEscape, int codePoint) {
        write((prependEscape ? "\u001b" : "") + new String(Character.toChars(codePoint)));
    }

    private void writeBytes(byte[] data, int count) {
        SshWriteCallback callback = mSshWriteCallback;
        if (mRunning && callback != null) callback.write(data, 0, count);
    }

    /** Ends the session, once, and tells the client on the main thread. */
    public void finishIfRunning() {
        if (!mRunning) return;
        mRunning = false;
        mMainHandler.post(() -> mClient.onSessionFinished(this));
    }

    /** The remote shell has ended. */
    public void notifySshSessionFinished() {
        finishIfRunning();
    }
}
