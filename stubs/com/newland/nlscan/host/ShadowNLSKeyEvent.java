// Stand-in for the host's native key-label table behind KeyEvent.keyCodeToString.
package com.newland.nlscan.host;

import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the host's native key-label table behind KeyEvent.keyCodeToString (Robolectric
 * has only the name-to-code half): the label of a code is the name of its KEYCODE_ constant.
 */
@Implements(value = KeyEvent.class, isInAndroidSdk = false)
public class ShadowNLSKeyEvent extends ShadowKeyEvent {

    @Implementation
    protected static String nativeKeyCodeToString(int keyCode) {
        for (Field field : KeyEvent.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                        && field.getName().startsWith("KEYCODE_") && field.getInt(null) == keyCode) {
                    return field.getName().substring("KEYCODE_".length());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
