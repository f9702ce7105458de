// Stand-in for the IME's binder wrapper of its current InputConnection (com.nlscan.android.inputmethod).
package com.nlscan.android.inputmethod;

import android.view.inputmethod.InputConnection;

public class NLSInputConnectionWrapper extends INLSInputConnectionWrapper.Stub {
    private InputConnection mInputConnection;

    public NLSInputConnectionWrapper(InputConnection inputConnection) {
        mInputConnection = inputConnection;
    }

    public synchronized void setInputConnection(InputConnection inputConnection) {
        mInputConnection = inputConnection;
    }

    @Override
    public synchronized CharSequence getEditable() {
        if (mInputConnection == null) return null;
        CharSequence before = mInputConnection.getTextBeforeCursor(Integer.MAX_VALUE / 2, 0);
        CharSequence after = mInputConnection.getTextAfterCursor(Integer.MAX_VALUE / 2, 0);
        return before == null || after == null ? null : before.toString() + after;
    }

    @Override
    public synchronized boolean setSelection(int start, int end) {
        return mInputConnection != null && mInputConnection.setSelection(start, end);
    }

    @Override
    public synchronized boolean deleteSurroundingText(int beforeLength, int afterLength) {
        return mInputConnection != null && mInputConnection.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public synchronized boolean commitText(CharSequence text, int newCursorPosition) {
        return mInputConnection != null && mInputConnection.commitText(text, newCursorPosition);
    }

    @Override
    public synchronized boolean performEditorAction(int actionCode) {
        return mInputConnection != null && mInputConnection.performEditorAction(actionCode);
    }

    @Override
    public synchronized boolean isConnectionAlive() {
        return mInputConnection != null;
    }
}
