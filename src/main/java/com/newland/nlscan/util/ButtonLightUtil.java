/*
 * Lights the hardware button backlight for a fixed time after a key press. The constructor uses
 * reflection to look up the button light from the system LightsManager service. On each fresh
 * key-down, enableButtonLight raises the brightness and posts closeButtonLightRunnable on the
 * supplied handler to lower it again later. If the lookup fails, mButtonLight stays null and every
 * brightness change does nothing.
 */
package com.newland.nlscan.util;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

import com.android.server.LocalServices;
import com.newland.nlscan.common.MyLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ButtonLightUtil {
	private static final String TAG = "ButtonLightUtil";
	private Handler mHandler;
	/**
	 * Light object returned by getLight for the LIGHT_ID_BUTTONS id; it stays null if any
	 * reflective step in initParams throws.
	 */
	private Object mButtonLight = null;
	private static final int BRIGHTNESS_HIGH = 2;
	private static final int BRIGHTNESS_LOW = 0;
	/**
	 * Milliseconds before closeButtonLightRunnable dims the buttons again.
	 */
	private static final int BUTTONLIGHT_DURATION = 4000;
	public ButtonLightUtil(Context context,
			Handler handler,ClassLoader classLoader) {
		initParams(context, handler,classLoader);
	}

	private void initParams(Context context, Handler handler,
			ClassLoader classLoader) {
		mHandler = handler;
		try {
			Class<?> lightsManagerClass = Class
					.forName(
							"com.android.server.lights.LightsManager",
							true, 
							classLoader);
			// LocalServices returns the instance registered for the class resolved above.
			// LIGHT_ID_BUTTONS is read as a static field, which is why getInt is passed null.
			Object lightsManager = LocalServices.getService(lightsManagerClass);
			Field lightIdButtons = lightsManagerClass.getDeclaredField("LIGHT_ID_BUTTONS");
			lightIdButtons.setAccessible(true);

			Method getLight = lightsManager.getClass().getDeclaredMethod("getLight",int.class);
			getLight.setAccessible(true);
			mButtonLight = getLight.invoke(lightsManager, lightIdButtons.getInt(null));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void enableButtonLight(KeyEvent event, Context context){
		final int repeatCount = event.getRepeatCount();
		final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		final int keyCode = event.getKeyCode();
		// Only the first key-down of a press counts, so a held key lights the buttons once and
		// they dim 4000 ms after that first press.
		if (down && 0 == repeatCount) {
			// volume keys and the scan keys (240-244) do not light the buttons
			if (keyCode != KeyEvent.KEYCODE_VOLUME_UP
					&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
					&& keyCode != 240
					&& keyCode != 241
					&& keyCode != 242
					&& keyCode != 243
					&& keyCode != 244) {
				setButtonLight(true,context);
			}
		}
	}


    private void setButtonLight(boolean on , Context context) {
        MyLog.d(TAG, "setButtonLight on ? " + on);
        // Throws SecurityException when neither the caller nor this process holds DEVICE_POWER,
        // before the handler or the light is touched.
        context.enforceCallingOrSelfPermission("android.permission.DEVICE_POWER", null);
        // Dropping the pending dim first restarts the timer. With presses at 0 ms and 3000 ms, the
        // buttons dim at 7000 ms, not at 4000 ms.
        mHandler.removeCallbacks(closeButtonLightRunnable);
        if (on) {
            setBrightness(BRIGHTNESS_HIGH);
            mHandler.postDelayed(closeButtonLightRunnable, BUTTONLIGHT_DURATION);
        } else {
            setBrightness(BRIGHTNESS_LOW);
        }
    }

    private Runnable closeButtonLightRunnable = new Runnable() {

        @Override
        public void run() {
            setBrightness(BRIGHTNESS_LOW);
        }
    };

    public void setBrightness(int brightness) {
        MyLog.d(TAG, "setBrightness brightness :" + brightness);
        if (mButtonLight == null) return;
        try {
			// The method is looked up on the light object's runtime class on every call.
			Method setBrightness = mButtonLight.getClass().getDeclaredMethod("setBrightness", int.class);
			setBrightness.setAccessible(true);
			setBrightness.invoke(mButtonLight , brightness);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			e.printStackTrace();
		}
    }

}
