/*
 * Stand-in for the Termux terminal emulator, which no registry serves: a plain text screen, not a
 * full emulator. It keeps the lines the shell printed, with carriage return, line feed, backspace,
 * tab and erase-to-end-of-line; other escape sequences are dropped.
 */
package com.termux.terminal;

import java.util.ArrayList;
import java.util.List;

public final class TerminalEmulator {

    private static final int MAX_LINES = 1000;

    public int mColumns;
    public int mRows;

    private final List<StringBuilder> mLines = new ArrayList<>();
    private int mCursorColumn;
    /** 0 text, 1 after ESC, 2 in a CSI sequence, 3 in an OSC string, 4 ESC inside OSC, 5 one more char to drop. */
    private int mEscapeState;
    private final StringBuilder mCsiParams = new StringBuilder();

    TerminalEmulator(int columns, int rows) {
        mColumns = columns;
        mRows = rows;
        mLines.add(new StringBuilder());
    }

    synchronized void resize(int columns, int rows) {
        mColumns = columns;
        mRows = rows;
    }

    synchronized void append(CharSequence text) {
        for (int i = 0; i < text.length(); i++) process(text.charAt(i));
    }

    private void process(char c) {
        switch (mEscapeState) {
            case 1:
                if (c == '[') { mEscapeState = 2; mCsiParams.setLength(0); }
                else if (c == ']') mEscapeState = 3;
                else mEscapeState = (c == '(' || c == ')' || c == '#') ? 5 : 0;
                return;
            case 2:
                if (c >= 0x40 && c <= 0x7e) {
                    mEscapeState = 0;
                    if (c == 'K' && mCsiParams.length() == 0) eraseToEndOfLine();
                } else mCsiParams.append(c);
                return;
            case 3:
                if (c == 7) mEscapeState = 0;
                else if (c == 27) mEscapeState = 4;
                return;
            case 4:
            case 5:
                mEscapeState = 0;
                return;
            default:
                break;
        }
        switch (c) {
            case 27: mEscapeState = 1; break;
            case '\n': newLine(); break;
            case '\r': mCursorColumn = 0; break;
            case '\b': if (mCursorColumn > 0) mCursorColumn--; break;
            case '\t': do put(' '); while (mCursorColumn % 8 != 0); break;
            default: if (c >= ' ' && c != 127) put(c);
        }
    }

    private void put(char c) {
        if (mCursorColumn >= mColumns) newLine();
        StringBuilder line = mLines.get(mLines.size() - 1);
        while (line.length() < mCursorColumn) line.append(' ');
        if (mCursorColumn < line.length()) line.setCharAt(mCursorColumn, c);
        else line.append(c);
        mCursorColumn++;
    }

    private void eraseToEndOfLine() {
        StringBuilder line = mLines.get(mLines.size() - 1);
        if (mCursorColumn < line.length()) line.setLength(mCursorColumn);
    }

    private void newLine() {
        mLines.add(new StringBuilder());
        if (mLines.size() > MAX_LINES) mLines.remove(0);
        mCursorColumn = 0;
    }

    /** The last mRows lines, as the view draws them. */
    public synchronized String getScreenText() {
        int from = Math.max(0, mLines.size() - mRows);
        return String.join("\n", mLines.subList(from, mLines.size()));
    }
}
