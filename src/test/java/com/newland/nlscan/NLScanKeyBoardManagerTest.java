/*
 * Drives NLScanKeyBoardManager's static key hooks with synthetic KeyEvents against a
 * PhoneWindowManager that holds only the application context. The effects are checked in Settings,
 * system properties, sent broadcasts, started activities, and keys injected through the shadowed
 * input manager. The manager caches helper objects in static fields and NLScanKeyMap holds static
 * maps that loading changes in place. setUp therefore clears the helpers and snapshots the maps,
 * and tearDown restores both, deletes the device files the test wrote, and removes the local
 * services it added. Keymap and broadcast files are read on the first key press after a reset, so
 * tests write files first and press afterwards.
 */
package com.newland.nlscan;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.KeyEvent;

import com.android.server.LocalServices;
import com.android.server.lights.LightsManager;
import com.android.server.lights.LogicalLight;
import com.android.server.policy.PhoneWindowManager;
import com.android.server.statusbar.StatusBarManagerInternal;
import com.android.server.wm.DisplayPolicy;
import com.android.systemui.statusbar.phone.StatusBarIconControllerImpl;
import com.newland.nlscan.host.ShadowNLSInputManager;
import com.newland.nlscan.host.ShadowNLSKeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.view.KeyEvent.*;
import static com.newland.nlscan.NLScanKeyBoardManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The key hooks that PhoneWindowManager, SystemUI and the settings provider call. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNLSInputManager.class, ShadowNLSKeyEvent.class})
public class NLScanKeyBoardManagerTest {
    // Real filesystem paths where the manager looks for its keymap and broadcast XML files, the
    // keyboard layout, and the settings config. Files written there are removed in tearDown.
    private static final String SYS_XML = "/system/usr/xml/";
    private static final String LAYOUT = "/system/usr/settings/keyboard_test_layout/en/keyboard_test_layout.xml";
    private static final String CONFIG = "/unrecoverable/config.xml";

    // Holds files whose location the manager is given through a setting, such as the custom file
    // path or the targets of shell commands.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ContentResolver cr;
    private PhoneWindowManager pwm;
    private Handler handler;
    // Files and directories that write() created, parents before children. tearDown deletes them
    // in reverse order.
    private final List<File> made = new ArrayList<>();
    // Copies of the uppercase and fn key maps taken before each test, restored afterwards.
    private final Map<String, Map<String, String>> savedMaps = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // Clears the cached helpers so this test reloads files and settings instead of seeing
        // those of an earlier test.
        resetManager();
        for (String name : new String[] {"uppercaseKeyboard", "fnKeyboard"}) {
            savedMaps.put(name, new HashMap<>(keymap(name)));
        }
        pwm = new PhoneWindowManager();
        // The hooks read only mContext from the window manager, so no other field is set.
        setField(pwm, "mContext", app);
        handler = new Handler(Looper.getMainLooper());
        // Discards keys injected but never taken by an earlier test, so later index checks start
        // at zero.
        injected();
    }

    @After
    public void tearDown() throws Exception {
        resetManager();
        for (Map.Entry<String, Map<String, String>> e : savedMaps.entrySet()) {
            // Clearing and refilling keeps the same map object, which NLScanKeyMap's static field
            // still refers to.
            keymap(e.getKey()).clear();
            keymap(e.getKey()).putAll(e.getValue());
        }
        // Reverse order deletes each file before its directory and each child directory before its
        // parent, so every delete() meets an empty directory.
        for (int i = made.size() - 1; i >= 0; i--) {
            made.get(i).delete();
        }
        // LocalServices refuses a second registration of the same type, so services added by a
        // test are removed before the next test adds its own.
        LocalServices.removeServiceForTest(StatusBarManagerInternal.class);
        LocalServices.removeServiceForTest(LightsManager.class);
    }

    @Test
    public void physicalKeySwitchKeyEventBroadcastAndRecentsSwitch() {
        // Physical keys start out enabled.
        assertTrue(getPhysicalKeys(app));
        setPhysicalKeys(app, false);
        assertFalse(getPhysicalKeys(app));
        // While physical keys are off, the key returns 0 and no keycode is recorded.
        assertEquals(0, press(ACTION_DOWN, KEYCODE_A));
        assertEquals("", SystemProperties.get("persist.sys.presentkeycode", ""));

        setPhysicalKeys(app, true);
        SystemProperties.set("persist.sys.nls.keybroadcast", "true");
        // With key broadcasting on, the keycode is stored as text and a KEY_EVENT_ACTION broadcast
        // is sent; KEYCODE_A is 29.
        assertEquals(-2, press(ACTION_DOWN, KEYCODE_A));
        assertEquals("29", SystemProperties.get("persist.sys.presentkeycode", ""));
        Intent sent = lastBroadcast();
        assertEquals("nlscan.action.KEY_EVENT_ACTION", sent.getAction());
        assertEquals(KEYCODE_A, sent.getIntExtra("keycode", -1));
        assertEquals(ACTION_DOWN, sent.getIntExtra("event", -1));

        // A null context still allows recents. Only switch_recents set to 0 forbids them.
        assertTrue(canShowRecents(null));
        assertTrue(canShowRecents(app));
        Settings.System.putInt(cr, "switch_recents", 0);
        assertFalse(canShowRecents(app));
    }

    @Test
    public void leftThenRightTwiceUnlocksTheFloatScreenLock() {
        Settings.Global.putInt(cr, "nlslock_screen", 1);
        SystemProperties.set("persist.sys.nls.lockconfig", "locked");
        // another key in between starts the sequence again
        press(ACTION_DOWN, 241);
        press(ACTION_DOWN, 242);
        press(ACTION_DOWN, KEYCODE_A);
        press(ACTION_DOWN, 242);
        // 241, 242, A, 242: the A breaks the sequence, so the lock stays at 1.
        assertEquals(1, global("nlslock_screen"));

        press(ACTION_DOWN, 241);
        press(ACTION_DOWN, 242);
        // The up event between the two 242 downs does not break the sequence. Unlocking sets
        // nlslock_screen to 0 and clears lockconfig.
        press(ACTION_UP, 242);
        press(ACTION_DOWN, 242);
        assertEquals(0, global("nlslock_screen"));
        assertEquals("", SystemProperties.get("persist.sys.nls.lockconfig", "x"));
    }

    @Test
    public void keymapInjectsTheMappedKeyWithItsCombination() {
        // KEYMAP entries in System settings map a key name to a keycode. The optional modifier
        // combination lives in Global settings under the same name plus ":combination_key".
        Settings.System.putInt(cr, "KEYMAP:KEYCODE_F1", KEYCODE_BACK);
        Settings.System.putInt(cr, "KEYMAP:KEYCODE_ENTER", KEYCODE_C);
        Settings.Global.putString(cr, "KEYMAP:KEYCODE_ENTER:combination_key", "ctrl+shift");
        Settings.System.putInt(cr, "KEYMAP:KEYCODE_F2", KEYCODE_B);

        // device() events carry a source and flags, so they are remapped and injected, and each
        // call returns 0.
        assertEquals(0, device(ACTION_DOWN, KEYCODE_F1));
        assertEquals(0, device(ACTION_DOWN, KEYCODE_ENTER));
        assertEquals(0, device(ACTION_UP, KEYCODE_F2));
        List<KeyEvent> keys = injected();
        assertEquals(KEYCODE_BACK, keys.get(0).getKeyCode());
        assertEquals(KEYCODE_C, keys.get(1).getKeyCode());
        // "ctrl+shift" becomes META_CTRL_ON | META_SHIFT_ON on the injected C. F2 has no
        // combination, so its B is injected with meta state 0.
        assertEquals(META_CTRL_ON | META_SHIFT_ON, keys.get(1).getMetaState());
        assertEquals(KEYCODE_B, keys.get(2).getKeyCode());
        assertEquals(0, keys.get(2).getMetaState());

        // an event without source and flags (e.g. one already injected) is not remapped again
        assertEquals(-2, press(ACTION_DOWN, KEYCODE_F1));
        assertTrue(injected().isEmpty());
    }

    @Test
    public void appmapStartsThePackageOrTheComponent() throws Exception {
        // Marks device setup as complete before any launch is attempted.
        Settings.Secure.putInt(cr, "user_setup_complete", 1);
        ComponentName main = new ComponentName("com.example.app", "com.example.app.Main");
        install(main.getPackageName());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // A bare package name is launched through its MAIN/LAUNCHER activity. A "package/class"
        // value names the component directly and works without that package being installed.
        Settings.System.putString(cr, "APPMAP:KEYCODE_F3", "com.example.app");
        Settings.System.putString(cr, "APPMAP:KEYCODE_F4", "com.example.other/com.example.other.Home");

        assertEquals(0, press(ACTION_UP, KEYCODE_F3));
        // An APPMAP key starts nothing on its up event; the launch happens on the following down.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, press(ACTION_DOWN, KEYCODE_F3));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

        assertEquals(0, press(ACTION_DOWN, KEYCODE_F4));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.other", "com.example.other.Home"), started.getComponent());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }

    @Test
    public void initMapsWritesTheBroadcastMapFromTheCustomCopyFirst() throws Exception {
        // The property value ends in "/" and the file sits under its xml/ directory, matching how
        // the custom path is joined.
        File custom = tmp.newFolder("custom");
        SystemProperties.set("persist.sys.customfilepath", custom.getPath() + "/");
        new File(custom, "xml").mkdirs();
        write(new File(custom, "xml/nlscan_keymap_broadcast.xml"), "<config>\n  <keymaps>\n"
                + "    <keymap key=\"KEYCODE_F1\">\n      <down>\n        <action>nlscan.action.F1</action>\n"
                + "        <es name=\"who\">f1</es>\n        <ei name=\"count\">5</ei>\n        <ez name=\"on\">true</ez>\n"
                + "      </down>\n      <up>\n        <action>nlscan.action.F1_UP</action>\n      </up>\n"
                + "    </keymap>\n  </keymaps>\n</config>\n");
        // The system copy defines only F2. With the custom copy present, the system file is not
        // read at all, so F2 stays unmapped.
        write(sysXml("nlscan_keymap_broadcast.xml"), "<config><keymaps><keymap key=\"KEYCODE_F2\"><down>"
                + "<action>nlscan.action.F2</action></down></keymap></keymaps></config>");

        // The first press loads the file into Global BROADCASTMAP entries. Each trigger becomes a
        // segment "triggerMode:<down|up>;action:<a>;" followed by "type-name-value;" extras and
        // ends with '&'.
        assertEquals(0, press(ACTION_DOWN, KEYCODE_F1));
        assertEquals("triggerMode:down;action:nlscan.action.F1;es-who-f1;ei-count-5;ez-on-true;&"
                + "triggerMode:up;action:nlscan.action.F1_UP;&",
                Settings.Global.getString(cr, "BROADCASTMAP:KEYCODE_F1"));
        assertNull(Settings.Global.getString(cr, "BROADCASTMAP:KEYCODE_F2"));
        Intent down = lastBroadcast();
        assertEquals("nlscan.action.F1", down.getAction());
        assertEquals("f1", down.getStringExtra("who"));
        // es, ei and ez extras become String, int and boolean extras of the sent intent.
        assertEquals(5, down.getIntExtra("count", 0));
        assertTrue(down.getBooleanExtra("on", false));

        assertEquals(0, press(ACTION_UP, KEYCODE_F1));
        assertEquals("nlscan.action.F1_UP", lastBroadcast().getAction());

        // without the custom copy the system's file is read
        SystemProperties.set("persist.sys.customfilepath", tmp.newFolder("empty").getPath() + "/");
        // Clearing the cached helpers makes the next press reload, now from the system file.
        resetManager();
        press(ACTION_DOWN, KEYCODE_A);
        assertEquals("triggerMode:down;action:nlscan.action.F2;", Settings.Global.getString(cr, "BROADCASTMAP:KEYCODE_F2"));
    }

    @Test
    public void broadcastmapRunsItsCommandsOnDownAndUp() throws Exception {
        File onDown = new File(tmp.getRoot(), "down");
        File onUp = new File(tmp.getRoot(), "up");
        // BROADCASTMAP values can also hold cmd_when_down and cmd_when_up segments separated by
        // '&'. The commands finish off the test thread, so waitFor polls for their files.
        Settings.Global.putString(cr, "BROADCASTMAP:KEYCODE_F5",
                "cmd_when_down:touch " + onDown + "&cmd_when_up:touch " + onUp);

        assertEquals(0, press(ACTION_DOWN, KEYCODE_F5));
        waitFor(onDown);
        // Only the down command has run at this point.
        assertFalse(onUp.exists());
        assertEquals(0, press(ACTION_UP, KEYCODE_F5));
        waitFor(onUp);
    }

    @Test
    public void key248TogglesTheSoftInputAnd250AndFunctionSetTheInputMode() {
        assertEquals(0, press(ACTION_DOWN, 248));
        // Starting from unset, the first 248 press writes 0, so an absent value counts as shown.
        // The second press writes 1.
        assertEquals(0, global("show_soft_input"));
        press(ACTION_DOWN, 248);
        assertEquals(1, global("show_soft_input"));

        // From unset, 250 steps input_mode through 1, 2, 0, wrapping after 2.
        for (int mode : new int[] {1, 2, 0}) {
            press(ACTION_DOWN, 250);
            assertEquals(mode, global("input_mode"));
        }
        press(ACTION_DOWN, 250);
        press(ACTION_DOWN, KEYCODE_FUNCTION);
        // With the mode at 1, KEYCODE_FUNCTION sets 3, and pressing it again returns to 1.
        assertEquals(3, global("input_mode"));
        press(ACTION_DOWN, KEYCODE_FUNCTION);
        assertEquals(1, global("input_mode"));
    }

    @Test
    public void f1ToF4BecomeDpadKeysOnTheNamedModelsInLetterModes() {
        Settings.Global.putInt(cr, "input_mode", 1);
        // On a model without the mapping, F1 in letter mode returns -2.
        assertEquals(-2, press(ACTION_DOWN, KEYCODE_F1));
        SystemProperties.set("persist.sys.type", "MT66_6739_81");
        assertEquals(0, press(ACTION_DOWN, KEYCODE_F1));
        assertEquals(0, press(ACTION_DOWN, KEYCODE_F4));
        // Each press injects several events. F1's DPAD_LEFT comes first, and F4's DPAD_RIGHT is at
        // index 3.
        List<KeyEvent> keys = injected();
        assertEquals(KEYCODE_DPAD_LEFT, keys.get(0).getKeyCode());
        assertEquals(KEYCODE_DPAD_RIGHT, keys.get(3).getKeyCode());

        Settings.Global.putInt(cr, "input_mode", 0);
        // Mode 0 is not a letter mode, so F1 passes again.
        assertEquals(-2, press(ACTION_DOWN, KEYCODE_F1));
    }

    @Test
    public void numberKeysTypeLettersAndFnKeysFromTheKeymapFiles() throws Exception {
        // The up map sends KEYCODE_1 to itself and KEYCODE_0 to SPACE. The fn file maps only
        // KEYCODE_2.
        write(sysXml("nlscan_keymap_up.xml"), "<config><keymaps>"
                + "<keymap key=\"KEYCODE_1\">KEYCODE_1</keymap><keymap key=\"KEYCODE_0\">KEYCODE_SPACE</keymap>"
                + "</keymaps></config>");
        write(sysXml("nlscan_keymap_fn.xml"), "<config><keymaps>"
                + "<keymap key=\"KEYCODE_2\">KEYCODE_F7</keymap></keymaps></config>");
        // The number-key path needs a default display policy that reports the screen fully on. The
        // object is made without a constructor, and only that flag is set.
        DisplayPolicy policy = (DisplayPolicy) allocate(DisplayPolicy.class);
        setField(policy, "mScreenOnFully", true);
        setField(pwm, "mDefaultDisplayPolicy", policy);

        Settings.Global.putInt(cr, "input_mode", 1);
        // Mode 1 is uppercase multi-tap. 2 at 1000 ms injects a shifted A. Pressing 2 again at
        // 1500 ms, 500 ms later, injects DEL at index 2 and then B at index 4, replacing A with B.
        assertEquals(0, number(ACTION_DOWN, KEYCODE_2, 1000));
        assertEquals(0, number(ACTION_UP, KEYCODE_2, 1100));
        assertEquals(0, number(ACTION_DOWN, KEYCODE_2, 1500));
        List<KeyEvent> keys = injected();
        assertEquals(KEYCODE_A, keys.get(0).getKeyCode());
        assertTrue(keys.get(0).isShiftPressed());
        assertEquals(KEYCODE_DEL, keys.get(2).getKeyCode());
        assertEquals(KEYCODE_B, keys.get(4).getKeyCode());
        // KEYCODE_1 maps to itself, so it returns -2. The 0 key at 3100 ms, mapped to space,
        // injects SHIFT_LEFT and then SPACE.
        assertEquals(-2, number(ACTION_DOWN, KEYCODE_1, 3000));
        assertEquals(0, number(ACTION_DOWN, KEYCODE_0, 3100));
        keys = injected();
        assertEquals(KEYCODE_SHIFT_LEFT, keys.get(0).getKeyCode());
        assertEquals(KEYCODE_SPACE, keys.get(1).getKeyCode());

        Settings.Global.putInt(cr, "input_mode", 2);
        assertEquals(0, number(ACTION_DOWN, KEYCODE_3, 5000));
        keys = injected();
        // Mode 2 is lowercase: the first tap on 3 injects D without shift.
        assertEquals(KEYCODE_D, keys.get(0).getKeyCode());
        assertFalse(keys.get(0).isShiftPressed());

        Settings.Global.putInt(cr, "input_mode", 3);
        assertEquals(0, number(ACTION_DOWN, KEYCODE_2, 6000));
        assertEquals(0, number(ACTION_UP, KEYCODE_3, 6100));
        keys = injected();
        // Mode 3 takes fn keys: 2 comes from the file as F7. 3, absent from the file, still gives
        // F3, and an up event is injected as an up.
        assertEquals(KEYCODE_F7, keys.get(0).getKeyCode());
        assertEquals(KEYCODE_F3, keys.get(1).getKeyCode());
        assertEquals(ACTION_UP, keys.get(1).getAction());
    }

    @Test
    public void anEmptyKeymapClearsItsFnKeyAndTheRestOfTheFileIsRead() throws Exception {
        // An empty keymap element removes KEYCODE_1 from fnKeyboard, while KEYCODE_2 on the next
        // element is still read. The A press only triggers the load.
        write(sysXml("nlscan_keymap_fn.xml"), "<config><keymaps><keymap key=\"KEYCODE_1\"/>"
                + "<keymap key=\"KEYCODE_2\">KEYCODE_F7</keymap></keymaps></config>");
        press(ACTION_DOWN, KEYCODE_A);
        assertFalse(keymap("fnKeyboard").containsKey("KEYCODE_1"));
        assertEquals("KEYCODE_F7", keymap("fnKeyboard").get("KEYCODE_2"));
    }

    @Test
    public void key249HeldTwoSecondsTurnsTheFlashlightOnAndPressedAgainOff() {
        press(ACTION_DOWN, 249);
        press(ACTION_UP, 249);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A short press followed by 3 s of idling sends no broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        press(ACTION_DOWN, 249);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Holding the key 2 s before releasing sends the flashlight broadcast. The next down sends
        // it again straight away, with no hold needed.
        press(ACTION_UP, 249);
        assertEquals("android.intent.action.ACTION_FLASHLIGHT_CONTROL", lastBroadcast().getAction());
        shadowOf(app).clearBroadcastIntents();
        press(ACTION_DOWN, 249);
        assertEquals("android.intent.action.ACTION_FLASHLIGHT_CONTROL", lastBroadcast().getAction());
    }

    @Test
    public void detectAppSwitchHandlesHomeRecentsAndBugReportKeys() {
        int[] toggles = {0};
        // A proxy stands in for the status bar service and counts only toggleRecentApps calls.
        LocalServices.addService(StatusBarManagerInternal.class, (StatusBarManagerInternal) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {StatusBarManagerInternal.class}, (p, m, a) -> {
                    if (m.getName().equals("toggleRecentApps")) {
                        toggles[0]++;
                    }
                    return null;
                }));
        Settings.System.putInt(cr, "homekey_switch_state", 0);
        assertEquals(0, appSwitch(ACTION_DOWN, KEYCODE_HOME, FLAG_LONG_PRESS));
        Settings.System.putInt(cr, "homekey_switch_state", 1);
        // With homekey_switch_state at 0, a long home press returns 0; at 1 it returns -1.
        assertEquals(-1, appSwitch(ACTION_DOWN, KEYCODE_HOME, FLAG_LONG_PRESS));

        assertEquals(0, appSwitch(ACTION_UP, KEYCODE_APP_SWITCH, 0));
        assertEquals(1, toggles[0]);
        // A long menu press sends ACTION_BUG_REPORT. The menu up that follows does not toggle
        // recents.
        assertEquals(0, appSwitch(ACTION_DOWN, KEYCODE_MENU, FLAG_LONG_PRESS));
        assertEquals(Intent.ACTION_BUG_REPORT, lastBroadcast().getAction());
        assertEquals(0, appSwitch(ACTION_UP, KEYCODE_MENU, 0));
        assertEquals(1, toggles[0]);

        SystemProperties.set("ro.nlscan.historykey", "homekey");
        // With historykey set to "homekey", a long home press toggles recents. The two home ups
        // that follow leave the count at 2.
        assertEquals(0, appSwitch(ACTION_DOWN, KEYCODE_HOME, FLAG_LONG_PRESS));
        assertEquals(2, toggles[0]);
        assertEquals(0, appSwitch(ACTION_UP, KEYCODE_HOME, 0));
        assertEquals(0, appSwitch(ACTION_UP, KEYCODE_HOME, 0));
        assertEquals(2, toggles[0]);
    }

    @Test
    public void interceptHomeKeyStartsThePreferredLauncher() throws Exception {
        Intent overview = new Intent("overview");
        // With no home settings, the hook returns null.
        assertNull(interceptHomeKey(pwm, app, handler, overview));

        Settings.System.putInt(cr, "homekey_switch_state", 0);
        // homekey_switch_state 0 without a preferred launcher throws. A preferred launcher that is
        // not installed gives null.
        assertThrows(Exception.class, () -> interceptHomeKey(pwm, app, handler, overview));
        Settings.System.putString(cr, "home_prefered_launcher", "com.example.home/.Home");
        assertNull(interceptHomeKey(pwm, app, handler, overview));
        install("com.example.home");
        Intent home = interceptHomeKey(pwm, app, handler, overview);
        // The ".Home" shorthand expands against the package to com.example.home.Home, and the
        // intent carries FLAG_ACTIVITY_NEW_TASK.
        assertEquals(new ComponentName("com.example.home", "com.example.home.Home"), home.getComponent());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Settings.System.putInt(cr, "KEYMAP:KEYCODE_HOME", KEYCODE_BACK);
        // A KEYMAP or APPMAP entry for HOME makes the hook throw again.
        assertThrows(Exception.class, () -> interceptHomeKey(pwm, app, handler, overview));
        Settings.System.putString(cr, "APPMAP:KEYCODE_HOME", "com.example.app");
        assertThrows(Exception.class, () -> interceptHomeKey(pwm, app, handler, overview));
    }

    @Test
    public void enableButtonLightTakesTheButtonsLightAndTimesItOut() {
        // Records which light id the manager requests from the lights service.
        int[] lightId = {-1};
        LogicalLight light = new LogicalLight() {
            public void setBrightness(float brightness) { }
            public void setBrightness(float brightness, int mode) { }
            public void setColor(int color) { }
            public void setFlashing(int color, int mode, int onMs, int offMs) { }
            public void pulse() { }
            public void pulse(int color, int onMs) { }
            public void turnOff() { }
            public void setVrMode(boolean enabled) { }
        };
        LocalServices.addService(LightsManager.class, new LightsManager() {
            public LogicalLight getLight(int id) {
                lightId[0] = id;
                return light;
            }
        });
        ClassLoader loader = getClass().getClassLoader();
        shadowOf(app).grantPermissions("android.permission.DEVICE_POWER");
        enableButtonLight(app, handler, loader, new KeyEvent(ACTION_DOWN, 240));
        // Key 240 makes the manager request LIGHT_ID_BUTTONS and schedules nothing; Duration.ZERO
        // means no task is pending.
        assertEquals(LightsManager.LIGHT_ID_BUTTONS, lightId[0]);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        enableButtonLight(app, handler, loader, new KeyEvent(ACTION_DOWN, KEYCODE_A));
        // Any other key schedules a task 4000 ms ahead. After 4 s of idling nothing is left
        // pending.
        assertEquals(android.os.SystemClock.uptimeMillis() + 4000,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void enableButtonLightWithoutTheLightsServiceLeavesTheKeyAlone() {
        shadowOf(app).grantPermissions("android.permission.DEVICE_POWER");
        // With no lights service registered, the call and the 4 s of idling complete without
        // throwing.
        enableButtonLight(app, handler, getClass().getClassLoader(), new KeyEvent(ACTION_DOWN, KEYCODE_A));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void keyboardIconFollowsTheInputModeOnAFullKeyboard() throws Exception {
        StatusBarIconControllerImpl icons = new StatusBarIconControllerImpl();
        addKeyboardIconManager(icons, app, handler);
        // Without the layout file, no icon is set.
        assertEquals(0, icons.getIconSets());

        resetManager();
        // The layout has a Shift button, so after a reset the manager sets the input_mode icon
        // once and shows it.
        write(new File(LAYOUT), "<keyboard><group><button title=\"Shift\"/></group></keyboard>");
        addKeyboardIconManager(icons, app, handler);
        assertEquals(1, icons.getIconSets());
        assertTrue(icons.isVisible("input_mode"));

        icons.setIconVisibility("input_mode", false);
        Settings.Global.putInt(cr, "input_mode", 3);
        // Changing input_mode sets the icon again and makes it visible even though the test had
        // hidden it.
        assertEquals(2, icons.getIconSets());
        assertTrue(icons.isVisible("input_mode"));
    }

    @Test
    public void loadSettingsInsertsTheConfigsSystemDefaults() throws Exception {
        // Only properties prefixed "nlscan.manager.settings_system." are inserted, with the prefix
        // stripped. other.key is ignored, so the table ends with one row.
        write(new File(CONFIG), "<config><property name=\"nlscan.manager.settings_system.screen_off_timeout\">"
                + "<value>600000</value></property><property name=\"other.key\"><value>1</value></property></config>");
        // A null path creates an in-memory database. The unique name column with INSERT OR IGNORE
        // keeps any value that is already present.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE system (_id INTEGER PRIMARY KEY, name TEXT UNIQUE, value TEXT)");
        loadSettings(null, db.compileStatement("INSERT OR IGNORE INTO system(name,value) VALUES(?,?)"));
        try (Cursor c = db.rawQuery("SELECT name, value FROM system", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("screen_off_timeout", c.getString(0));
            assertEquals("600000", c.getString(1));
        }
        db.close();
    }

    private int press(int action, int code) {
        return processPhysicalKeys(pwm, app, handler, new KeyEvent(action, code));
    }

    /** A key as the input device reports it, with a source and flags. */
    private int device(int action, int code) {
        // Arguments: down and event time 0, repeat 0, meta 0, device 1, scancode 0,
        // FLAG_FROM_SYSTEM, SOURCE_KEYBOARD.
        return processPhysicalKeys(pwm, app, handler, new KeyEvent(0, 0, action, code, 0, 0,
                1, 0, FLAG_FROM_SYSTEM, android.view.InputDevice.SOURCE_KEYBOARD));
    }

    private int number(int action, int code, long time) {
        // The given time is both the down time and the event time, which the multi-tap timing
        // compares between presses.
        return processPhysicalKeys(pwm, app, handler, new KeyEvent(time, time, action, code, 0));
    }

    private int appSwitch(int action, int code, int flags) {
        return detectAppSwitch(pwm, app, handler,
                new KeyEvent(0, 0, action, code, 0, 0, 1, 0, flags));
    }

    private static List<KeyEvent> injected() {
        // Returns the keys injected since the previous call, so each call starts a new list.
        return ShadowNLSInputManager.takeInjectedKeys();
    }

    private int global(String name) {
        // Returns -1 for an unset name, which lets tests tell unset apart from 0.
        return Settings.Global.getInt(cr, name, -1);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast. Throws if none was sent.
        return sent.get(sent.size() - 1);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Installs a package that has only its name set, enough for the package to be reported as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private File sysXml(String name) {
        return new File(SYS_XML + name);
    }

    /** Writes a device file, remembering it and any directory it made for removal. */
    private void write(File file, String text) throws Exception {
        List<File> dirs = new ArrayList<>();
        // Missing directories are collected topmost first, so made lists parents before children
        // and the file last.
        for (File d = file.getParentFile(); d != null && !d.exists(); d = d.getParentFile()) {
            dirs.add(0, d);
        }
        made.addAll(dirs);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        made.add(file);
    }

    private static void waitFor(File file) throws InterruptedException {
        // Polls at most 100 times 50 ms, about 5 s, then asserts.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(file + " made", file.exists());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> keymap(String name) throws Exception {
        // The key maps are private static fields, so they are reached by reflection.
        Field f = Class.forName("com.newland.nlscan.util.NLScanKeyMap").getDeclaredField(name);
        f.setAccessible(true);
        return (Map<String, String>) f.get(null);
    }

    private static void resetManager() throws Exception {
        // Nulling these cached helpers makes the next hook call rebuild them and reread files and
        // settings.
        for (String name : new String[] {"keyBoardUtil", "bLightUtil", "iconManager", "dbUtil"}) {
            setField(NLScanKeyBoardManager.class, name, null);
        }
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        // A Class target means a static field, which is set with a null receiver.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    private static Object allocate(Class<?> type) throws Exception {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        // allocateInstance creates the object without running a constructor, leaving every field
        // at its default value.
        return ((sun.misc.Unsafe) f.get(null)).allocateInstance(type);
    }
}
