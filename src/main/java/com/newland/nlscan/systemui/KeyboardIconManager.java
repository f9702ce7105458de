/*
 * Shows an input-mode icon in the status bar on devices whose keyboard layout file describes a
 * full keyboard. The icon controller is an untyped object whose setIcon and setIconVisibility
 * methods are found by reflection and invoked for the "input_mode" slot. They are called directly
 * on the main thread and through the supplied handler otherwise. After the first icon is set, a
 * content observer on the global input_mode setting swaps the drawable whenever the mode changes.
 */
package com.newland.nlscan.systemui;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.newland.nlscan.common.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KeyboardIconManager {
    private Object mIconController = null;
    private Context mContext = null;
    private Handler mHandler = null;
    private SetIconRunnable setIconRunnable = null;
    /**
     * Drawable names are indexed by the input_mode value, so 0 gives "a0" and 3 gives "fn".
     */
    private String[] icons = { "a0", "a1", "a2", "fn" };
    protected static final String TAG = "KeyboardIconManager";

    public KeyboardIconManager() {
        super();
    }

    /**
     * All three fields are set first because setIcon, setIconVisibility and getResouceId read
     * them; on a device without a full keyboard, nothing is shown or observed.
     */
    public void addKeyboardIconManager(Object iconController, Context context, Handler h) {
        mIconController = iconController;
        mContext = context;
        mHandler = h;
        if (isFullKeyboard()) {
            // Starts with mode 0's drawable, matching the default the observer uses for the
            // setting.
            setIcon(getResouceId("a0", "drawable", "com.android.systemui"));
            setIconVisibility(true);
            context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("input_mode"), false, mInputModeObserver);
        }
    }

    private void setIconVisibility(boolean visibility) {
        if (mIconController != null) {
            try {
                // getDeclaredMethod finds only methods declared on the controller's own runtime
                // class, not inherited ones; if the method is absent, NoSuchMethodException is
                // caught and printed.
                Method setIconVisibility = mIconController.getClass().getDeclaredMethod("setIconVisibility", new Class[] { String.class, boolean.class });
                // Off the main thread the call is posted to mHandler; with no handler it is
                // skipped without notice.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    setIconVisibility.invoke(mIconController, new Object[] { "input_mode", visibility });
                } else if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setIconVisibility.invoke(mIconController, new Object[] { "input_mode", visibility });
                            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    private void setIcon(int resId) {
        if (mIconController != null) {
            try {
                Method setIcon = mIconController.getClass().getDeclaredMethod("setIcon", new Class[] { String.class, int.class, CharSequence.class });
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    setIcon.invoke(mIconController, new Object[] { "input_mode", resId, "input_mode" });
                } else if (mHandler != null) {
                    // One runnable is reused and re-posted after removeCallbacks, so rapid mode
                    // changes collapse into one pending call carrying the newest id.
                    if (setIconRunnable == null) {
                        setIconRunnable = new SetIconRunnable(resId);
                    } else {
                        setIconRunnable.setId(resId);
                    }
                    mHandler.removeCallbacks(setIconRunnable);
                    mHandler.post(setIconRunnable);
                }
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built with a null handler, so it may fire off the main thread, which is why setIcon and
     * setIconVisibility route through mHandler.
     */
    private ContentObserver mInputModeObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                int inputMode = Settings.Global.getInt(mContext.getContentResolver(), "input_mode", 0);
                // For example, input_mode 2 resolves drawable "a2" in the systemui package; any
                // exception is caught and printed so the observer keeps running.
                setIcon(getResouceId(icons[inputMode], "drawable", "com.android.systemui"));
                setIconVisibility(true);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            MyLog.d(TAG, "onChange");
            onChange(selfChange, null);
        }
    };

    /**
     * getIdentifier returns 0 when the name is not found, and 0 is also returned when no context
     * has been set yet.
     */
    private int getResouceId(String name, String defType, String defPackage) {
        if (mContext != null) {
            return mContext.getResources().getIdentifier(name, defType, defPackage);
        } else {
            return 0;
        }
    }

    /**
     * Runs on mHandler's thread and looks up setIcon again at run time; any failure is caught and
     * printed.
     */
    class SetIconRunnable implements Runnable {

        private int id;

        public SetIconRunnable() {
        }

        public SetIconRunnable(int id) {
            this.id = id;
        }

        public void setId(int id) {
            this.id = id;
        }

        @Override
        public void run() {
            try {
                Method setIcon = mIconController.getClass().getDeclaredMethod("setIcon", new Class[] { String.class, int.class, CharSequence.class });
                setIcon.invoke(mIconController,new Object[]{"input_mode",id,"input_mode"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries the zh-rCN layout file first and falls back to en; if neither is a regular file, the
     * device is treated as lacking a full keyboard.
     */
    private boolean isFullKeyboard() {
        File file = new File("/system/usr/settings/keyboard_test_layout/zh-rCN/keyboard_test_layout.xml");
        if(!file.exists() || !file.isFile()){
            file = new File("/system/usr/settings/keyboard_test_layout/en/keyboard_test_layout.xml");
            if(!file.exists() || !file.isFile()){
                return false;
            }
        }
        DocumentBuilderFactory factory = null;
        DocumentBuilder db = null;
        Document document = null;

        InputStream is = null;
        factory = DocumentBuilderFactory.newInstance();
        try {
            db = factory.newDocumentBuilder();
            is = new FileInputStream(file);
            document = db.parse(is);
            Element rootElement = document.getDocumentElement();
            // getElementsByTagName searches all descendants, so nested groups and buttons are also
            // visited.
            NodeList mapNodes = rootElement.getElementsByTagName("group");
            Map<String, Integer> keyMap = new HashMap<String, Integer>();
            for(int i=0;i<mapNodes.getLength();i++){
                Node enitryNode = mapNodes.item(i);
                Element enitryEle = (Element)enitryNode;
                NodeList elementList = enitryEle.getElementsByTagName("button");
                if(elementList.getLength()==0){
                    continue;
                }
                for(int j=0;j<elementList.getLength();j++){
                    Node elementEntry = elementList.item(j);
                    Element elementEle = (Element)elementEntry;
                    String title = elementEle.getAttribute("title");
                    // The first button titled Shift after trimming, or with switch_key equal to
                    // "true" ignoring case, ends the scan with true.
                    if("Shift".equals(title.trim())){
                        return true;
                    }
                    String switchKey = elementEle.getAttribute("switch_key");
                    if("true".equalsIgnoreCase(switchKey.trim())){
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            MyLog.e(TAG, "parse keyboard config failed"+e.getMessage());
            return false;
        } finally {
            if(is!=null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
