/*
 * Drives resetCameraState with the nocameraactv system setting, a comma-separated list of activity
 * class names, and checks that only an activity named in it gets a DISABLE_CAMERA broadcast whose
 * disable extra carries the flag passed in.
 */
package com.newland.nlscan.activitymanager;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityCameraManagerTest {
    @Test
    public void listedActivityAsksForCameraState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Captured once and checked after the calls, which relies on the returned list showing
        // broadcasts sent later.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Three quiet cases follow: no setting at all, a list naming only another class, and a
        // list holding just a separator with empty names.
        ActivityCameraManager.resetCameraState(activity, true);
        Settings.System.putString(activity.getContentResolver(), "nocameraactv", "com.example.Other");
        ActivityCameraManager.resetCameraState(activity, true);
        Settings.System.putString(activity.getContentResolver(), "nocameraactv", ",");
        ActivityCameraManager.resetCameraState(activity, true);
        assertTrue(sent.isEmpty());

        // The match is on getLocalClassName, found here as the second entry after the comma.
        Settings.System.putString(activity.getContentResolver(), "nocameraactv",
                "com.example.Other," + activity.getLocalClassName());
        ActivityCameraManager.resetCameraState(activity, false);
        assertEquals(1, sent.size());
        assertEquals("nlscan.action.DISABLE_CAMERA", sent.get(0).getAction());
        // The default of true makes this fail if the extra were missing, so it proves false was
        // sent.
        assertFalse(sent.get(0).getBooleanExtra("disable", true));
    }
}
