package com.nlscan.android.inputmethod;

/** The IME's input connection, handed to the scanner service for filling scan results. */
interface INLSInputConnectionWrapper {
    CharSequence getEditable();
    boolean setSelection(int start, int end);
    boolean deleteSurroundingText(int beforeLength, int afterLength);
    boolean commitText(CharSequence text, int newCursorPosition);
    boolean performEditorAction(int actionCode);
    boolean isConnectionAlive();
}
