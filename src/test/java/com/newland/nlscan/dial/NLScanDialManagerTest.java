/*
 * detectSpecialDialString maps a dial code to what it launches. One code fires an intent action in
 * a new task, another starts a named activity with ACTION_MAIN, and an unknown code returns false
 * and starts nothing.
 */
package com.newland.nlscan.dial;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NLScanDialManagerTest {

    @Test
    public void customDialCodeStartsItsActionOrActivity() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(NLScanDialManager.detectSpecialDialString("*#0*#", app));
        Intent action = shadowOf(app).getNextStartedActivity();
        assertEquals("nlscan.intent.action.TEST_TOOLS", action.getAction());
        // NEW_TASK is required because the start comes from an application context rather than an
        // activity.
        assertTrue((action.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertTrue(NLScanDialManager.detectSpecialDialString("*#3366#", app));
        Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, activity.getAction());
        assertEquals(new ComponentName("com.newland.pdatool", "com.newland.pdatool.MainActivity"),
                activity.getComponent());

        assertFalse(NLScanDialManager.detectSpecialDialString("*#1234#", app));
        // getNextStartedActivity removes each intent it returns, so null here proves the unknown
        // code started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
