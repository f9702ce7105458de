/*
 * Exercises the input method hooks with a plain object passed as the manager service.
 * showSoftInput reaches IInputMethod only while the global show_soft_input setting is not 0, a
 * window focus broadcast toggles the tool's input-connection flag, and the settings observer is
 * registered once and, with a focused editor, logs that it shows the input again. The tool sits in
 * a static field that tearDown clears along with debug logging.
 */
package com.newland.nlscan.imputmothod;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.android.internal.inputmethod.IInputMethod;
import com.newland.nlscan.common.MyLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NLScanInputMethodToolTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();
    /**
     * Bound to the main looper, so work posted to it runs only when idle drains the looper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Stands for the input method manager service: Android 15 has none of its hidden methods the tool calls. */
    private final Object mImms = new Object();

    @After
    public void tearDown() throws Exception {
        // One test turns debug logging on to read the log, and both this flag and the static tool
        // would otherwise carry into the next test.
        MyLog.DEBUG_TAG = false;
        toolField().set(null, null);
    }

    @Test
    public void softInputIsShownOnlyWhileEnabled() {
        List<Integer> shown = new ArrayList<>();
        // The proxy records the third argument of each showSoftInput call, which equals the value
        // the test passes, 1 and then 2, so the list shows which calls got through.
        IInputMethod im = (IInputMethod) Proxy.newProxyInstance(IInputMethod.class.getClassLoader(),
                new Class<?>[] {IInputMethod.class}, (proxy, method, args) -> {
                    if ("showSoftInput".equals(method.getName())) shown.add((Integer) args[2]);
                    return null;
                });
        NLScanInputMethodTool.showSoftInput(mImms, mApp, mHandler, im, 1, null);
        assertEquals(List.of(1), shown);
        assertFalse(NLScanInputMethodTool.isSoftInputDisabled(mApp));

        Settings.Global.putInt(mResolver, "show_soft_input", 0);
        assertTrue(NLScanInputMethodTool.isSoftInputDisabled(mApp));
        NLScanInputMethodTool.showSoftInput(mImms, mApp, mHandler, im, 2, null);
        assertEquals(List.of(1), shown);
        // A null context reads as enabled rather than throwing.
        assertFalse(NLScanInputMethodTool.isSoftInputDisabled(null));
    }

    @Test
    public void windowFocusBroadcastSetsTheInputConnectionFlag() throws Exception {
        NLScanInputMethodTool.registerNlScanBoadcast(mImms, mApp, mHandler);
        NLScanInputMethodTool.notifyWindowFocusChange(mApp, true);
        idle();
        // The tool is created by the broadcast registration, so it is read back by reflection only
        // after that call.
        InputMethodToolImpl tool = (InputMethodToolImpl) toolField().get(null);
        assertTrue(tool.isInputconnection());
        NLScanInputMethodTool.notifyWindowFocusChange(mApp, false);
        idle();
        assertFalse(tool.isInputconnection());
    }

    @Test
    public void showSoftInputObserverFollowsTheSettingOncePerUser() {
        Uri uri = Settings.Global.getUriFor("show_soft_input");
        NLScanInputMethodTool.registerObserver(mImms, mApp, mHandler, 0);
        NLScanInputMethodTool.registerObserver(mImms, mApp, mHandler, 0);
        NLScanInputMethodTool.registerObserver(mImms, mApp, mHandler, 10);
        // Two registrations for user 0 and one for user 10 still leave a single observer on the
        // setting.
        assertEquals(1, shadowOf(mResolver).getContentObservers(uri).size());

        // with a focused editor, enabling the soft input again asks the service to show it
        MyLog.DEBUG_TAG = true;
        NLScanInputMethodTool.registerNlScanBoadcast(mImms, mApp, mHandler);
        NLScanInputMethodTool.notifyWindowFocusChange(mApp, true);
        idle();
        // Writing 0 and then 1 makes a real change, so the observer fires with the soft input
        // enabled again.
        Settings.Global.putInt(mResolver, "show_soft_input", 0);
        Settings.Global.putInt(mResolver, "show_soft_input", 1);
        idle();
        // The log line is the only visible trace of the show request, so its exact text is
        // matched, including the uri and the true connection flag.
        assertTrue(ShadowLog.getLogsForTag("InputMethodToolImpl").stream().anyMatch(item ->
                item.msg.equals("onChange showCurrentInputLocked() Uri = " + uri + " inputconnection true")));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tool field is private and static; making it accessible lets the tests read it and reset
     * it to null.
     */
    private static Field toolField() throws Exception {
        Field field = NLScanInputMethodTool.class.getDeclaredField("tool");
        field.setAccessible(true);
        return field;
    }
}
