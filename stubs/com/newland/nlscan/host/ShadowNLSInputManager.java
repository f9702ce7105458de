// Stand-in for the host's input dispatcher: keeps the key events injected through InputManager.
package com.newland.nlscan.host;

import android.hardware.input.InputManager;
import android.view.InputEvent;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowInputManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's input dispatcher (Robolectric drops injected events): keeps the key
 * events that InputManager.injectInputEvent is given, in order.
 */
@Implements(value = InputManager.class, isInAndroidSdk = false)
public class ShadowNLSInputManager extends ShadowInputManager {
    private static final List<KeyEvent> sInjected = new ArrayList<>();

    @Implementation
    @Override
    protected boolean injectInputEvent(InputEvent event, int mode) {
        if (event instanceof KeyEvent) {
            sInjected.add((KeyEvent) event);
        }
        // The mode is ignored and success is always reported, unlike the platform, which returns
        // false when an injection fails.
        return true;
    }

    /** The key events injected so far; the list is cleared for the caller. */
    public static List<KeyEvent> takeInjectedKeys() {
        List<KeyEvent> keys = new ArrayList<>(sInjected);
        sInjected.clear();
        return keys;
    }

    @Resetter
    public static void reset() {
        sInjected.clear();
        ShadowInputManager.reset();
    }
}
