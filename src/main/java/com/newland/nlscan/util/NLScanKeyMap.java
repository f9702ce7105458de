/*
 * Holds the key-remapping and dial-code tables and loads overrides for them from XML. initMaps
 * parses three files in a fixed order: the fn map (type 1), the uppercase map (type 2), then the
 * broadcast map (type 3). parseConfig reads the section matching the device keyboard type. Fn and
 * uppercase entries are merged into the static maps in memory. Broadcast entries are not kept
 * here: each one is flattened to a string and written to Settings.Global. The public static
 * counters, flags and timestamps are process-wide state for callers; this class never reads or
 * writes them.
 */
package com.newland.nlscan.util;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.newland.nlscan.common.FileUtil;
import com.newland.nlscan.common.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NLScanKeyMap {

    private static final String TAG = "NLScanKeyMap";

    /**
     * Maps a dial string to a value that is either a single action token or a
     * "package,activityClass" pair split by one comma; this class only defines the table and never
     * reads it.
     */
    public static Map<String, String> customDial = new HashMap<String, String>() {
        {
            put("*#0*#", "nlscan.intent.action.TEST_TOOLS");// 测试工具
            put("*#94483520*#", "nlscan.action.WHITE_LIST");
            put("*#3366#", "com.newland.pdatool,com.newland.pdatool.MainActivity");
            put("*#3311#", "com.boogoob.heshen.factory,com.boogoob.heshen.factory.activity.TestMenuActivity");// 功能测试
            put("*#3322#", "com.boogoob.heshen.factory,com.boogoob.heshen.factory.activity.agingtest.AgingtestActivity");// 老化测试
            put("*#4521#", "com.mediatek.engineermode,com.mediatek.engineermode.LcdTpInfo");// Tp
        }
    };

    /**
     * Defaults for the uppercase layer, keyed by key-code name; a value is either another key-code
     * name or a comma-separated letter list. Entries from nlscan_keymap_up.xml overwrite these,
     * and an entry whose value equals its key is removed after parsing.
     */
    static Map<String, String> uppercaseKeyboard = new HashMap<String, String>() {
        {
            put("KEYCODE_1", "KEYCODE_POUND");
            put("KEYCODE_2", "A,B,C");
            put("KEYCODE_3", "D,E,F");
            put("KEYCODE_4", "G,H,I");
            put("KEYCODE_5", "J,K,L");
            put("KEYCODE_6", "M,N,O");
            put("KEYCODE_7", "P,Q,R,S");
            put("KEYCODE_8", "T,U,V");
            put("KEYCODE_9", "W,X,Y,Z");
            put("KEYCODE_PERIOD", "KEYCODE_STAR");
        }
    };
    /**
     * Defaults for the fn layer (digits, space and period to F1 through F12). XML entries
     * overwrite them, and an entry mapped to itself or to an empty value is removed after parsing,
     * so XML can switch a default off.
     */
    static Map<String, String> fnKeyboard = new HashMap<String, String>() {
        {
            put("KEYCODE_1", "KEYCODE_F1");
            put("KEYCODE_2", "KEYCODE_F2");
            put("KEYCODE_3", "KEYCODE_F3");
            put("KEYCODE_4", "KEYCODE_F4");
            put("KEYCODE_5", "KEYCODE_F5");
            put("KEYCODE_6", "KEYCODE_F6");
            put("KEYCODE_7", "KEYCODE_F7");
            put("KEYCODE_8", "KEYCODE_F8");
            put("KEYCODE_9", "KEYCODE_F9");
            put("KEYCODE_SPACE", "KEYCODE_F10");
            put("KEYCODE_0", "KEYCODE_F11");
            put("KEYCODE_PERIOD", "KEYCODE_F12");
        }
    };

    /**
     * One counter per digit key 1–9 plus the period key, the same key set as the uppercase table
     * above.
     */
    public static int m1KeyDownCount = 0;
    public static int m2KeyDownCount = 0;
    public static int m3KeyDownCount = 0;
    public static int m4KeyDownCount = 0;
    public static int m5KeyDownCount = 0;
    public static int m6KeyDownCount = 0;
    public static int m7KeyDownCount = 0;
    public static int m8KeyDownCount = 0;
    public static int m9KeyDownCount = 0;
    public static int mDOTKeyDownCount = 0;

    /**
     * Pressed-state flags for the same ten keys as the counters.
     */
    public static boolean m1KeyDown = false;
    public static boolean m2KeyDown = false;
    public static boolean m3KeyDown = false;
    public static boolean m4KeyDown = false;
    public static boolean m5KeyDown = false;
    public static boolean m6KeyDown = false;
    public static boolean m7KeyDown = false;
    public static boolean m8KeyDown = false;
    public static boolean m9KeyDown = false;
    public static boolean mDOTKeyDown = false;

    /**
     * A second set of per-key flags for the same ten keys.
     */
    public static boolean del1 = false;
    public static boolean del2 = false;
    public static boolean del3 = false;
    public static boolean del4 = false;
    public static boolean del5 = false;
    public static boolean del6 = false;
    public static boolean del7 = false;
    public static boolean del8 = false;
    public static boolean del9 = false;
    public static boolean delDOT = false;

    /**
     * There are timestamps only for keys 2–9, which are exactly the keys whose uppercase defaults
     * are letter lists rather than a single key-code name.
     */
    public static long preKey2Time = 0;

    public static long preKey3Time = 0;

    public static long preKey4Time = 0;

    public static long preKey5Time = 0;

    public static long preKey6Time = 0;

    public static long preKey7Time = 0;

    public static long preKey8Time = 0;

    public static long preKey9Time = 0;

    /**
     * Each parseConfig call merges into the shared static maps, so a second call adds to or
     * overrides the current contents rather than resetting to the defaults.
     */
    static void initMaps(Context context) {
        File file = null;
        // fn 和大写键盘映射从系统目录读取
        file = new File("/system/usr/xml/nlscan_keymap_fn.xml");
        parseConfig(context, file, 1);
        file = new File("/system/usr/xml/nlscan_keymap_up.xml");
        parseConfig(context, file, 2);
        // 广播映射优先从固化区读取
        file = FileUtil.getUnrecoverableFile(SystemProperties.get("persist.sys.customfilepath", "/unrecoverable/") + "xml/nlscan_keymap_broadcast.xml");
        if(!file.exists()) {
            // 固化区没有该文件时使用系统目录的文件
            file = new File("/system/usr/xml/nlscan_keymap_broadcast.xml");
        }
        parseConfig(context, file, 3);
    }

    /**
     * keymapType 1 writes into fnKeyboard, 3 writes into Settings.Global, and any other value
     * writes into uppercaseKeyboard. If the file is missing or is not a regular file, the method
     * returns before the pruning at the end, and the maps stay as they are.
     */
    private static void parseConfig(Context context, File file, int keymapType) {
        if (!file.exists()) {
            return;
        }

        if (!file.isFile()) {
            return;
        }

        InputStream inputStream = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            inputStream = new FileInputStream(file);
            Document document = builder.parse(inputStream);
            Element root = document.getDocumentElement();

            // The build property wins over the persistent one. If either gives a keyboard type,
            // the XML must contain an element with that tag name.
            String keyboardType = SystemProperties.get("ro.build.keyboard", "");
            if (TextUtils.isEmpty(keyboardType)) {
                keyboardType = SystemProperties.get("persist.sys.keyboard", "");
            }
            NodeList keymaplists = null;
            if (!TextUtils.isEmpty(keyboardType)) {
                NodeList keyboardList = root.getElementsByTagName(keyboardType);
                // Only the first element with the keyboard-type tag is used; getElementsByTagName
                // searches all descendants, so the "keymaps" elements may sit at any depth under
                // it. When that element is absent, the method logs and returns. The finally block
                // still closes the stream, but the pruning below is skipped.
                if (keyboardList != null && keyboardList.getLength() > 0) {
                    Element e = (Element) keyboardList.item(0);
                    keymaplists = e.getElementsByTagName("keymaps");
                } else {
                    MyLog.d(TAG, "keyboardType = " + keyboardType + ",config not find");
                    return;
                }
            } else {
                // With no keyboard type set, every "keymaps" element in the document is used,
                // including ones nested inside keyboard-type sections.
                keymaplists = root.getElementsByTagName("keymaps");
            }

            if (keymaplists != null) {
                for (int i = 0; i < keymaplists.getLength(); i++) {
                    Element keymaplist = (Element) keymaplists.item(i);
                    NodeList keymaps = keymaplist.getElementsByTagName("keymap");
                    if (keymaps != null) {
                        for (int j = 0; j < keymaps.getLength(); j++) {
                            Node keymap = keymaps.item(j);
                            String key = ((Element) keymap).getAttribute("key");
                            // A broadcast entry becomes one string. For example, <keymap
                            // key="K"><down><action>A</action><extra
                            // name="n">v</extra></down></keymap> yields
                            // "triggerMode:down;action:A;extra-n-v;".
                            if (keymapType == 3) {
                                StringBuilder sb = new StringBuilder();
                                // getChildNodes includes whitespace text nodes as well as
                                // elements, so only children named "down" or "up" add to the
                                // string.
                                NodeList maps = keymap.getChildNodes();
                                if (maps.getLength() > 0) {
                                    for (int k = 0; k < maps.getLength(); k++) {
                                        Node map = maps.item(k);
                                        String triggerMode = map.getNodeName();
                                        if ("down".equals(triggerMode) || "up".equals(triggerMode)) {
                                            sb.append("triggerMode:");
                                            sb.append(triggerMode);
                                            sb.append(";");

                                            NodeList params = map.getChildNodes();
                                            if (params.getLength() > 0) {
                                                for (int m = 0; m < params.getLength(); m++) {
                                                    Node param = params.item(m);
                                                    String action = param.getNodeName();
                                                    if ("action".equals(action)) {
                                                        sb.append("action:");
                                                        sb.append(param.getTextContent());
                                                        sb.append(";");
                                                        continue;
                                                    }
                                                    // Text nodes get a null name and elements without a
                                                    // name attribute get "", so both are skipped by the
                                                    // isEmpty check.
                                                    String name = param instanceof Element ? ((Element) param).getAttribute("name") : null;
                                                    String value = param.getTextContent();

                                                    if (!TextUtils.isEmpty(name)) {
                                                        sb.append(action);
                                                        sb.append("-");
                                                        sb.append(name);
                                                        sb.append("-");
                                                        sb.append(value);
                                                        sb.append(";");
                                                    }
                                                }
                                            }

                                            // The "&" separator is tested against the last child
                                            // node, not the last down/up element. A text node
                                            // after the final element therefore still adds an "&"
                                            // after it.
                                            if (k != maps.getLength() - 1) {
                                                sb.append("&");
                                            }
                                        }
                                    }
                                }
                                // Written even when the string is empty. The stored value replaces
                                // any earlier one for the same key, so a later keymap with the
                                // same key attribute wins.
                                Settings.Global.putString(context.getContentResolver(), "BROADCASTMAP:" + key, sb.toString());
                            } else {
                                // The element's text replaces any default for the same key; an
                                // empty element gives "". Later entries in the file win over earlier ones.
                                String value = keymap.getTextContent();
                                MyLog.d(TAG, "parse xml,key :" + key + ",map :" + value);
                                if (keymapType == 1) {
                                    fnKeyboard.put(key, value);
                                } else {
                                    uppercaseKeyboard.put(key, value);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }

        // An uppercase entry mapped to its own key is dropped, but an empty value is kept, unlike
        // the fn pruning below.
        Iterator<Map.Entry<String, String>> uppercaseIterator = uppercaseKeyboard.entrySet().iterator();
        while (uppercaseIterator.hasNext()) {
            Map.Entry<String, String> e = uppercaseIterator.next();
            if (e.getKey().equals(e.getValue()))
                uppercaseIterator.remove();
        }

        // Uses the iterator's remove so entries can be deleted during iteration without a
        // ConcurrentModificationException. Example: <keymap key="KEYCODE_1">KEYCODE_1</keymap>
        // deletes the default F1 mapping.
        Iterator<Map.Entry<String, String>> fnIterator = fnKeyboard.entrySet().iterator();
        while (fnIterator.hasNext()) {
            Map.Entry<String, String> e = fnIterator.next();
            if (e.getKey().equals(e.getValue()) || TextUtils.isEmpty(e.getValue())) {
                fnIterator.remove();
            }
        }
    }
}
