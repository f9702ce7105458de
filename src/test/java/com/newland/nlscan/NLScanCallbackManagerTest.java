package com.newland.nlscan;

import android.app.Activity;
import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemProperties;
import android.view.IScanCallback;
import android.view.KeyEvent;
import android.view.ScanStandIns;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.server.bcr.BCRService;
import com.newland.nlscan.util.NLScanCallbackProxyEx;
import com.nlscan.android.inputmethod.NLSInputConnectionWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NLScanCallbackManagerTest {
    private BCRService mScanner;
    private EditText mEdit;
    private EditText mEdit2;
    private InputMethodManager mImm;
    /**
     * Fill-mode registrations post their edits through this main-looper handler, so every
     * assertion on the text comes after idle().
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Collects the action id of each editor action performed on mEdit. The listener returns the
     * result of add(), which is true.
     */
    private final List<Integer> mActions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Every manager registers with this scanner. getScanCallbacks() shows what is currently
        // registered, and onDecoded feeds a result.
        mScanner = ScanStandIns.start(RuntimeEnvironment.getApplication());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        LinearLayout layout = new LinearLayout(activity);
        mEdit = new EditText(activity);
        mEdit2 = new EditText(activity);
        layout.addView(mEdit);
        layout.addView(mEdit2);
        activity.setContentView(layout);
        // mEdit holds focus inside a focused window before any registration. mEdit2 receives text
        // only after its own connection is registered.
        mEdit.requestFocus();
        controller.windowFocusChanged(true);
        mEdit.setOnEditorActionListener((v, actionId, event) -> mActions.add(actionId));
        mImm = activity.getSystemService(InputMethodManager.class);
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // Both managers keep registrations in a static callBackMap. Ex also keeps static flags, a
        // shared proxy and connection wrappers. Each is put back to its starting value so that
        // tests stay independent of their order.
        ScanStandIns.reset();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(NLScanCallbackManager.class, "callBackMap")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(NLScanCallbackManagerEx.class, "callBackMap")).clear();
        ReflectionHelpers.setStaticField(NLScanCallbackManagerEx.class, "mImmRegistered", false);
        ReflectionHelpers.setStaticField(NLScanCallbackManagerEx.class, "mProxyEx", new NLScanCallbackProxyEx());
        ReflectionHelpers.setStaticField(NLScanCallbackManagerEx.class, "mInputConnectionWrapper", null);
        ReflectionHelpers.setStaticField(NLScanCallbackManagerEx.class, "mIMEConnectionWrapper", null);
    }

    @Test
    public void fillModeCallbacksChangeTheEditor() throws Exception {
        InputConnection ic = mEdit.onCreateInputConnection(new EditorInfo());
        NLScanCallbackManager.registerScanCallback(mImm, true, ic, mEdit, mHandler);
        // A single registration adds exactly one scanner callback, so index 0 is the one just
        // made.
        assertEquals(1, mScanner.getScanCallbacks().size());
        IScanCallback callback = mScanner.getScanCallbacks().get(0);

        mScanner.onDecoded("AB12", null);
        idle();
        assertEquals("AB12", mEdit.getText().toString());
        // getClientText reads back what the editor currently holds, which matches the decoded text
        // here.
        assertEquals("AB12", callback.getClientText());
        callback.clearPreResult();
        idle();
        assertEquals("", mEdit.getText().toString());
        // The two parts are written one after the other, so "X" and "Y" end up as "XY".
        callback.onScanResultAutoFill("X", "Y");
        callback.performEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("XY", mEdit.getText().toString());
        assertEquals(List.of(EditorInfo.IME_ACTION_DONE), mActions);

        // Registering again with false removes the callback made by the true call.
        NLScanCallbackManager.registerScanCallback(mImm, false, ic, mEdit, mHandler);
        assertTrue(mScanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void emulateKeyModeTypesTheResultThroughTheViewRoot() throws Exception {
        // In emulate-key mode the result is typed as key events through the view root, so the text
        // is appended at the cursor.
        NLScanCallbackManager.registerScanCallback(true, mEdit.getHandler(), mEdit.getViewRootImpl());
        mScanner.onDecoded("ab1", null);
        idle();
        assertEquals("ab1", mEdit.getText().toString());

        NLScanCallbackManager.registerScanCallback(false, mEdit.getHandler(), mEdit.getViewRootImpl());
        assertTrue(mScanner.getScanCallbacks().isEmpty());

        NLScanCallbackManagerEx.registerScanCallback(true, mEdit.getHandler(), mEdit.getViewRootImpl());
        mScanner.onDecoded("c2", null);
        idle();
        // The result is "ab1c2", not "c2", which shows that typed text is added after what the
        // editor already holds.
        assertEquals("ab1c2", mEdit.getText().toString());
        NLScanCallbackManagerEx.registerScanCallback(false, mEdit.getHandler(), mEdit.getViewRootImpl());
        assertTrue(mScanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void sharedProxyFillsThroughTheImeConnectionWrapperHeldByTheScanner() throws Exception {
        // registered before the IME hands over its connection: the wrapper is fetched from the scanner when results come
        NLScanCallbackManagerEx.registerScanCallback(mImm, true, mEdit, mHandler);
        // The callback is captured before any input connection has been registered.
        IScanCallback callback = mScanner.getScanCallbacks().get(0);
        NLScanCallbackManagerEx.registerInputConnection(mEdit.onCreateInputConnection(new EditorInfo()));
        // registerInputConnection installs an NLSInputConnectionWrapper as the scanner's current
        // connection. Fill-mode results are written through that wrapper.
        NLSInputConnectionWrapper wrapper = (NLSInputConnectionWrapper) mScanner.getCurInputConnection();

        mScanner.onDecoded("CD34", null);
        idle();
        assertEquals("CD34", mEdit.getText().toString());
        assertEquals("CD34", callback.getClientText());
        // clearPreResult removes the previously filled "CD34", leaving the editor empty before the
        // GO action runs.
        callback.clearPreResult();
        callback.performEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        assertEquals("", mEdit.getText().toString());
        assertEquals(List.of(EditorInfo.IME_ACTION_GO), mActions);

        // a live wrapper is kept and only its connection swapped
        NLScanCallbackManagerEx.registerInputConnection(mEdit2.onCreateInputConnection(new EditorInfo()));
        // The scanner still holds the same wrapper instance, yet "EF" now lands in mEdit2, whose
        // connection was swapped in.
        assertSame(wrapper, mScanner.getCurInputConnection());
        mScanner.onDecoded("EF", null);
        idle();
        assertEquals("EF", mEdit2.getText().toString());

        NLScanCallbackManagerEx.registerScanCallback(mImm, false, mEdit, mHandler);
        assertTrue(mScanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void broadcastFormsFillAndTypeWhenSupported() throws Exception {
        // Switched on before registering, because registration reads it. It is cleared in finally
        // so that later tests run with it off.
        SystemProperties.set("persist.sys.br.support", "true");
        grantInjectEvents();
        try {
            InputConnection ic = mEdit.onCreateInputConnection(new EditorInfo());
            NLScanCallbackManager.registerScanCallback(mImm, true, ic, mEdit, mHandler);
            // With support on, registration adds no scanner callback, but the next decode still
            // fills the editor.
            assertTrue(mScanner.getScanCallbacks().isEmpty());
            mScanner.onDecoded("GH", null);
            idle();
            assertEquals("GH", mEdit.getText().toString());
            // A fill-data broadcast carrying EXTRA_ACTION_ID makes mEdit perform that editor
            // action.
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent("com.nlscan.intent.action.ACTION_SEND_FILL_DATA")
                            .putExtra("EXTRA_ACTION_ID", EditorInfo.IME_ACTION_SEND));
            idle();
            assertEquals(List.of(EditorInfo.IME_ACTION_SEND), mActions);
            NLScanCallbackManager.registerScanCallback(mImm, false, ic, mEdit, mHandler);

            NLScanCallbackManager.registerScanCallback(true, mEdit.getHandler(), mEdit.getViewRootImpl());
            mScanner.onDecoded("ij", null);
            idle();
            // Emulate-key mode appends "ij" after "GH". After unregistering, "kl" never arrives.
            assertEquals("GHij", mEdit.getText().toString());
            NLScanCallbackManager.registerScanCallback(false, mEdit.getHandler(), mEdit.getViewRootImpl());
            mScanner.onDecoded("kl", null);
            idle();
            assertEquals("GHij", mEdit.getText().toString());
        } finally {
            SystemProperties.set("persist.sys.br.support", "");
        }
    }

    @Test
    public void broadcastsAreTakenOnlyFromSendersHoldingInjectEvents() throws Exception {
        SystemProperties.set("persist.sys.br.support", "true");
        try {
            InputConnection ic = mEdit.onCreateInputConnection(new EditorInfo());
            NLScanCallbackManager.registerScanCallback(mImm, true, ic, mEdit, mHandler);
            NLScanCallbackManager.registerScanCallback(true, mEdit.getHandler(), mEdit.getViewRootImpl());
            NLScanCallbackManagerEx.registerScanCallback(mImm, true, mEdit, mHandler);
            NLScanCallbackManagerEx.registerInputConnection(ic);
            NLScanCallbackManagerEx.registerScanCallback(true, mEdit.getHandler(), mEdit.getViewRootImpl());
            mScanner.onDecoded("mn", null);
            idle();
            // INJECT_EVENTS has not been granted to the application that sends the broadcasts, so
            // no registration delivers anything and the editor stays empty.
            assertEquals("", mEdit.getText().toString());

            grantInjectEvents();
            mScanner.onDecoded("mn", null);
            idle();
            // Once the permission is granted, the same decode arrives four times: "mn" repeated
            // gives eight characters.
            assertEquals("mnmnmnmn", mEdit.getText().toString());
        } finally {
            SystemProperties.set("persist.sys.br.support", "");
        }
    }

    @Test
    public void emulateKeyBroadcastSkipsElementsThatAreNotKeyEvents() throws Exception {
        SystemProperties.set("persist.sys.br.support", "true");
        grantInjectEvents();
        try {
            NLScanCallbackManager.registerScanCallback(true, mEdit.getHandler(), mEdit.getViewRootImpl());
            NLScanCallbackManagerEx.registerScanCallback(true, mEdit.getHandler(), mEdit.getViewRootImpl());
            // The array mixes a KeyEvent with a Bundle. The Bundle is skipped, and each of the two
            // emulate-key registrations types 'a' once, giving "aa".
            Parcelable[] events = {new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), new Bundle()};
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent("com.nlscan.intent.action.ACTION_SEND_EMULATE_KEY").putExtra("EXTRA_KEY_EVENT", events));
            idle();
            assertEquals("aa", mEdit.getText().toString());
        } finally {
            SystemProperties.set("persist.sys.br.support", "");
        }
    }

    private static void grantInjectEvents() {
        // The application here is also the sender of every broadcast, so this grant is what the
        // permission check looks at.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INJECT_EVENTS);
    }

    private static void idle() {
        // Runs only the tasks that are due on the main looper; it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
