/*
 * Adds three wifi options to a settings screen whose preference classes are reachable only through
 * a supplied class loader, so every preference call goes through reflection and a dynamic proxy.
 * init stores the context, builds the proxy listener and reads two pairs of scan intervals from an
 * XML file. registerPreferences then looks up the preferences keyed wifi_vlan_enable,
 * wifi_performance and wifi_band, fills their current values and summaries, and attaches the
 * proxy. Values come from IWifiManager when one was set, otherwise from a system property, a
 * driver config file or global settings. Changes arrive in the inner handler, which writes them
 * back through the same sources and may offer a wifi restart.
 */
package com.newland.nlscan.wifi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.newland.nlscan.common.FileUtil;
import com.newland.nlscan.common.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PreferenceListenerProxy implements IWifiPreferenceTool {
    /**
     * Proxy implementing the support-library OnPreferenceChangeListener, created once by
     * initListener; stays null if those classes cannot be loaded.
     */
    private Object listener=null;
    /**
     * Preference class from the supplied loader; kept after initListener but not read by any
     * method here.
     */
    private Class<?> preferenceClazz=null;
    private Context mContext=null;
    /**
     * Optional backend; when null every read and write falls back to system properties, files and
     * Settings.Global.
     */
    private IWifiManager mWifiManager;
    private static final String KEY_WIFI_PERFORMANCE = "wifi_performance";
    private static final String KEY_WIFI_VLAN = "wifi_vlan_enable";
    private static final String KEY_WIFI_BAND = "wifi_band";
    private static final String WIFI_VLAN_PROPERTIES ="persist.sys.netsend";
    /**
     * Scan-interval pairs filled by parseConfig: the first two from performance_mode (pass 1), the
     * P pair from normal_mode (pass 2); these literals stay when the file or an entry is absent.
     */
    private int fScanInterval = 30000;
    private int noNPScanInterval = 30000;
    private int fScanIntervalP = 5000;
    private int noNPScanIntervalP = 5000;
    public static final String DISCONNECTING_GUARD_TIMER_MSEC =
        "disconnecting_guard_timer_msec";
    /**
     * When true, changing performance or band shows a dialog that can restart wifi; when false,
     * changes apply without a prompt.
     */
    private boolean defRestartWifi = true;
    public static final String TAG= PreferenceListenerProxy.class.getSimpleName() ;
    PreferenceListenerProxy(){};
    /**
     * Must be set before the user changes a preference, since the handler reads it on each change.
     */
    public void defRestart(boolean isRestart){
        defRestartWifi=isRestart;
    };

    /**
     * This method required to set the context
     *
     * @param context
     */
    public void init(Context context,ClassLoader classLoader) {
        mContext = context;
        initListener(classLoader);
        initConfigs();
    }

    public void setManager(IWifiManager wm){
        mWifiManager = wm;
    }

    private void initConfigs() {
        File configFile = new File("system/usr/xml/nlscan_def_config.xml");
        // The file is parsed twice, once per mode, each pass opening and reading it in full.
        parseConfig(configFile, 1);
        parseConfig(configFile, 2);
    }

    private void parseConfig(File configFile, int pass) {
        if (!configFile.exists() || !configFile.isFile()) {
            Log.d(TAG, "file " + configFile.getAbsolutePath() + " is not exit");
            return;
        }

        InputStream inputStream = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            inputStream = new FileInputStream(configFile);
            Document doc = builder.parse(inputStream);
            Element root = doc.getDocumentElement();

            // Only the first wifi element and the first mode element are read; if either is
            // missing, item(0) yields null and the resulting exception is caught below, keeping
            // the defaults.
            NodeList nodelist = root.getElementsByTagName("wifi");
            if (nodelist != null) {
                Element wifiNode = (Element) nodelist.item(0);
                NodeList modeNodes = null;
                if (pass == 1) {
                    modeNodes = wifiNode.getElementsByTagName("performance_mode");
                } else {
                    modeNodes = wifiNode.getElementsByTagName("normal_mode");
                }
                if (modeNodes != null) {
                    Element modeNode = (Element) modeNodes.item(0);
                    NodeList configNodes = modeNode.getElementsByTagName("config");
                    if (configNodes != null) {
                        // Each config element is matched by its name attribute, and the text of
                        // its first child is parsed as an int; a later duplicate name overwrites
                        // an earlier one.
                        for (int i = 0; i < configNodes.getLength(); i++) {
                            if ("config_wifi_framework_scan_interval"
                                    .equals(((Element) configNodes.item(i))
                                            .getAttribute("name"))) {
                                if (pass == 1) {
                                    fScanInterval = Integer
                                            .parseInt(configNodes.item(i)
                                                    .getFirstChild()
                                                    .getNodeValue());
                                } else {
                                    fScanIntervalP = Integer
                                            .parseInt(configNodes.item(i)
                                                    .getFirstChild()
                                                    .getNodeValue());
                                }

                            }

                            if ("config_wifi_no_network_periodic_scan_interval"
                                    .equals(((Element) configNodes.item(i))
                                            .getAttribute("name"))) {
                                if (pass == 1) {
                                    noNPScanInterval = Integer
                                            .parseInt(configNodes.item(i)
                                                    .getFirstChild()
                                                    .getNodeValue());
                                } else {
                                    noNPScanIntervalP = Integer
                                            .parseInt(configNodes.item(i)
                                                    .getFirstChild()
                                                    .getNodeValue());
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
                if (inputStream != null) inputStream.close();
            } catch (Exception e2) {
            }
        }

        Log.d(TAG, "fScanInterval :"+fScanInterval+ ", noNPScanInterval :"+noNPScanInterval);
    }

    private void initListener(ClassLoader classLoader){
        // Built only once, so repeated init calls reuse the first proxy and class loader.
        if(null==this.listener){
            try {
                preferenceClazz=Class.forName("android.support.v7.preference.Preference"
                        ,true, classLoader);
                Class<?> onPreferenceChangeListenerClazz=
                        Class.forName("android.support.v7.preference.Preference$OnPreferenceChangeListener"
                        ,true, classLoader);
                Class<?>[] clas=new Class<?>[]{onPreferenceChangeListenerClazz};
                // The proxy must be defined by the loader that owns the listener interface, or the
                // preference class would not accept it as that type.
                ClassLoader loader = onPreferenceChangeListenerClazz.getClassLoader();
                listener= Proxy.newProxyInstance(loader,clas,new OnPreferenceChangeListenerImpl());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *Register the listener to the required preferences
     *@param prefFragment object of the PreferenceFragment
     */
    public void registerPreferences(Object prefFragment){
        boolean enable = false;
        Object vlanPref = findPreference(prefFragment, KEY_WIFI_VLAN);
        // The backend value wins; otherwise the system property is read, an empty value counts as
        // "0", and only "1" turns the switch on.
        if (mWifiManager != null) {
            enable = mWifiManager.getRoamingSwitch();
        }else {

            String vlanEnable = SystemProperties.get(WIFI_VLAN_PROPERTIES);
            if (vlanEnable.length() == 0) {
                vlanEnable = "0";
            }
            enable = Integer.valueOf(vlanEnable) == 1;
        }
        if(vlanPref!=null){
            setChecked(vlanPref, enable);
            setPreferenceListener(vlanPref,listener);
        }

        Object wifiPerformancePref = findPreference(prefFragment, KEY_WIFI_PERFORMANCE);
        if(wifiPerformancePref!= null){
            setPreferenceListener(wifiPerformancePref,listener);
            // Global setting with default 0 is read first, then replaced by the backend value when
            // one exists.
            int wifiPerformance = Settings.Global.getInt(mContext.getContentResolver(), KEY_WIFI_PERFORMANCE, 0);
            if (mWifiManager != null) {
                wifiPerformance = mWifiManager.getWifiPerformance();
            }
            String value = String.valueOf(wifiPerformance);
            setValue(wifiPerformancePref,value);
            updateWifiPerformancePrefPolicySummary(wifiPerformancePref, value);
        }

        Object wifiBandPref = findPreference(prefFragment, KEY_WIFI_BAND);
        if(wifiBandPref!= null){
            setPreferenceListener(wifiBandPref,listener);
            int wifiBand = 0;
            if (mWifiManager != null) {
                wifiBand = mWifiManager.getWifiBand();
            }else {
                // Fallback: the driver config text is searched in the order 2, 1, 0, so a file
                // containing both BandCapability=2 and =1 yields 2; a readable file with none of
                // them leaves 0.
                String wlanConfig = FileUtil.readTxtFile("/data/misc/wifi/WCNSS_qcom_cfg.ini");
                if(!TextUtils.isEmpty(wlanConfig)){
                    MyLog.d(TAG,"get config file successful");
                    if( wlanConfig.contains("BandCapability=2")){
                        wifiBand = 2;
                    }else if(wlanConfig.contains("BandCapability=1")){
                        wifiBand = 1;
                    }else if(wlanConfig.contains("BandCapability=0")){
                        wifiBand = 0;
                    }
                }else {
                    // The global setting is used only when the file is empty or unreadable.
                    wifiBand = Settings.Global.getInt(mContext.getContentResolver(), KEY_WIFI_BAND, 0);
                }
            }
            String value = String.valueOf(wifiBand);
            setValue(wifiBandPref,value);
            updateWifiBandPrefPolicySummary(wifiBandPref, value);
        }
        Log.d(TAG,"mVlanpreference :"+vlanPref+"  wifiPerformancePref:"+wifiPerformancePref+"  wifiBandPref:"+wifiBandPref);
    }

    /**
     * Finds the index of value in wifi_band_values and shows the entry at the same index of
     * wifi_band_entries; for example value "1" at index 1 shows entries[1].
     */
    private void updateWifiBandPrefPolicySummary(Object preference, String value) {

        if (value != null) {
            MyLog.d(TAG, "updateWifiBandPrefPolicySummary value: " + value);
            final String[] values = mContext.getResources().getStringArray(
                    getResouceId("wifi_band_values", "array", "com.android.settings"));
            final String[] summaries = mContext.getResources().getStringArray(
                    getResouceId("wifi_band_entries", "array", "com.android.settings"));
            for (int i = 0; i < values.length; i++) {
                if (value.equals(values[i])) {
                    if (i < summaries.length) {
                        setSummary(preference, summaries[i]);
                        return;
                    }
                }
            }
        }

        // Reached on null, on a value not in the array, or when the entries array is shorter; the
        // summary is then blanked.
        setSummary(preference, "");
        MyLog.e(TAG, "Invalid sleep policy value: " + value);
    }

    /**
     * Turns wifi off and on again only when it is currently enabled; a disabled radio is left
     * untouched.
     */
    private void restartWifi() {
        if (mContext == null) return;

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Looks up a resource of the settings package by name; returns 0 when there is no context, and
     * getIdentifier also returns 0 for an unknown name.
     */
    private int getResouceId(String name, String type, String pkg) {
        int id = 0;
        if (mContext != null) {
            id = mContext.getResources().getIdentifier(name, type, pkg);
        }

        return id;
    }
    private void setSummary(Object preference,String summary){
        // getDeclaredMethod searches only methods declared by the preference's own class, not
        // inherited ones; if none is found the exception is printed and the summary stays as it
        // was.
        Class<?> preferenceClass = preference.getClass();
        try {
            Method setMethod=preferenceClass.getDeclaredMethod("setSummary"
                    ,CharSequence.class);
            setMethod.invoke(preference,summary);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same index match as the band summary, using the wifi_performance_values and
     * wifi_performance_entries arrays.
     */
    private void updateWifiPerformancePrefPolicySummary(Object preference, String value) {

        if (value != null) {
            MyLog.d(TAG, "updateWifiPerformancePrefPolicySummary value: " + value);
            final String[] values = mContext.getResources().getStringArray(
                    getResouceId("wifi_performance_values", "array", "com.android.settings"));
            final String[] summaries = mContext.getResources().getStringArray(
                    getResouceId("wifi_performance_entries", "array", "com.android.settings"));
            for (int i = 0; i < values.length; i++) {
                if (value.equals(values[i])) {
                    if (i < summaries.length) {
                        setSummary(preference, summaries[i]);
                        return;
                    }
                }
            }
        }

        setSummary(preference, "");
        MyLog.e(TAG, "Invalid sleep policy value: " + value);
    }

    /**
     * Uses getDeclaredMethod, so setValue must be declared by the concrete class, as a list
     * preference declares it; otherwise the call is skipped after printing the error.
     */
    private void setValue(Object preference,String stringValue){
        try {
            Class<?> preferenceClass = preference.getClass();
            Method setMethod = preferenceClass.getDeclaredMethod("setValue"
                    ,String.class);
            setMethod.invoke(preference,stringValue);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Invokes every public method with this name, so each overload found receives the listener; a
     * null listener is passed as is.
     */
    private void setPreferenceListener(Object preference,Object listener){
        try {
            Class<?> preferenceClass = preference.getClass();
            Method[] methods = preferenceClass.getMethods();
            for (Method method : methods) {
                if(method.getName().equals("setOnPreferenceChangeListener")){
                    method.invoke(preference, listener);
                }
            }
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private void setChecked(Object preference,boolean checked){
        try {
            Class<?> preferenceClass = preference.getClass();
            Method setMethod = preferenceClass.getMethod("setChecked",boolean.class);
            setMethod.invoke(preference,checked);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the result of the first public method named findPreference in the order getMethods
     * reports them, or null if none exists or the call fails.
     */
    private Object findPreference(Object prefFragment,String key){
        try {
            Class<?> prefFragmentClass = prefFragment.getClass();
            Method[] methods = prefFragmentClass.getMethods();
            for (Method method : methods) {
                if(method.getName().equals("findPreference")){
                    return method.invoke(prefFragment, key);
                }
            }
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     *Will be called when the preference item click event received
     */
    public class OnPreferenceChangeListenerImpl implements InvocationHandler{

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if(method.getName().equals("onPreferenceChange")){
                Object preference=args[0];
                Object newValue = args[1];
                if(preference!=null){
                    switch (getKey(preference)) {
                        case KEY_WIFI_PERFORMANCE:
                            MyLog.d(TAG, "-----KEY_WIFI_PERFORMANCE");
                            // Any cast, parse or settings error in this case is caught below and
                            // rejects the change by returning false.
                            try {
                                String value = (String)newValue;
                                WifiManager wifiManager = (WifiManager)(mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                                if(wifiManager != null) {
                                    // With restarts on and wifi running, the change is deferred to
                                    // the dialog's OK button, which applies it, stores the value
                                    // and restarts wifi.
                                    if (defRestartWifi && wifiManager.isWifiEnabled()){
                                        AlertDialog dialog = new AlertDialog.Builder(mContext)
                                                .setMessage(mContext.getString(getResouceId("reboot_take_effect", "string", "com.android.settings")))
                                                .setPositiveButton(mContext.getString(getResouceId("okay", "string", "com.android.settings")), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (mWifiManager != null) {
                                                            mWifiManager.setWifiPerformance(Integer.parseInt(value));
                                                        }else {
                                                            // Without a backend, value "0" writes the pass-1
                                                            // interval pair and "1" the P pair into global
                                                            // settings; any other value writes neither.
                                                            if(value.equals("0")){
                                                                Settings.Global.putInt(mContext.getContentResolver(),"config_wifi_framework_scan_interval",fScanInterval);
                                                                Settings.Global.putInt(mContext.getContentResolver(),"config_wifi_no_network_periodic_scan_interval",noNPScanInterval);
                                                            }
                                                            if(value.equals("1")){
                                                                Settings.Global.putInt(mContext.getContentResolver(),"config_wifi_framework_scan_interval",fScanIntervalP);
                                                                Settings.Global.putInt(mContext.getContentResolver(),"config_wifi_no_network_periodic_scan_interval",noNPScanIntervalP);
                                                            }
                                                        }
                                                        Settings.Global.putInt(mContext.getContentResolver(), KEY_WIFI_PERFORMANCE, Integer.parseInt(value));
                                                        setValue(preference, value);
                                                        updateWifiPerformancePrefPolicySummary(preference, value);
                                                        restartWifi();
                                                    }
                                                }).create();
                                        dialog.show();
                                        // Rejecting here keeps the old value on screen until OK
                                        // calls setValue itself.
                                        return false;
                                    } else {
                                        // No restart prompt: the change is applied at once, then
                                        // the code below stores it and returns true.
                                        if (mWifiManager != null) {
                                            mWifiManager.setWifiPerformance(Integer.parseInt(value));
                                        }else {
                                            if(value.equals("0")){
                                                Settings.Global.putInt(mContext.getContentResolver(),"config_wifi_framework_scan_interval",fScanInterval);
                                                Settings.Global.putInt(mContext.getContentResolver(),"config_wifi_no_network_periodic_scan_interval",noNPScanInterval);
                                            }
                                            if(value.equals("1")){
                                                Settings.Global.putInt(mContext.getContentResolver(),"config_wifi_framework_scan_interval",fScanIntervalP);
                                                Settings.Global.putInt(mContext.getContentResolver(),"config_wifi_no_network_periodic_scan_interval",noNPScanIntervalP);
                                            }
                                        }
                                    }
                                }

                                // Not reached while the dialog is shown: OK stores the setting,
                                // the value and the summary, and a dismissed dialog keeps the old.
                                Settings.Global.putInt(mContext.getContentResolver(), KEY_WIFI_PERFORMANCE, Integer.parseInt(value));
                                updateWifiPerformancePrefPolicySummary(preference, value);
                            } catch(Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                            break;
                        case KEY_WIFI_VLAN:
                            MyLog.d(TAG, "KEY_WIFI_VLAN newValue="+newValue);
                            // Called before the preference stores its new state, so isChecked
                            // still reports the old one; a switch that was checked writes 0 and
                            // one that was unchecked writes 1.
                            int wifiValne = preferenceChecked(preference) ? 0 : 1;
                            MyLog.d(TAG, "KEY_WIFI_VLAN value="+wifiValne);
                            // The property is written even with a backend present, keeping the
                            // fallback read in registerPreferences in step.
                            SystemProperties.set(WIFI_VLAN_PROPERTIES, String.valueOf(wifiValne));
                            if (mWifiManager != null){
                                mWifiManager.setRoamingSwitch(wifiValne == 1);
                            }
                            break;
                        case KEY_WIFI_BAND:
                            try {
                                final String value = (String)newValue;
                                // Band changes are applied and stored right away; the dialog only
                                // offers the restart and does not gate the change.
                                if(mWifiManager != null) {
                                    mWifiManager.setWifiBand(Integer.parseInt(value));
                                }
                                Settings.Global.putInt(mContext.getContentResolver(), KEY_WIFI_BAND, Integer.parseInt(value));
                                if(defRestartWifi){
                                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                                            .setMessage(mContext.getString(getResouceId("reboot_take_effect", "string", "com.android.settings")))
                                            .setPositiveButton(mContext.getString(getResouceId("okay", "string", "com.android.settings")), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    restartWifi();
                                                }
                                            }).create();
                                    dialog.show();
                                }
                                // The summary is updated and true returned even while the restart
                                // dialog is still showing.
                                updateWifiBandPrefPolicySummary(preference, value);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Returning true lets the preference store newValue; the false returns above reject
            // the change when a cast, parse or settings write throws, or while the restart dialog
            // waits for OK. Every other method called on the proxy also gets true.
            return true;
        }

        /**
         * Reports false when isChecked cannot be found or called, which the VLAN case turns into
         * writing 1.
         */
        private boolean preferenceChecked(Object preference){
            try {
                Method isCheckedMethod = preference.getClass().getMethod("isChecked");
                return (boolean) isCheckedMethod.invoke(preference);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Reads the preference key reflectively; returns null for a null preference or a failed
         * call.
         */
        private String getKey(Object preference){
            if(preference!=null){
                try {
                    Method getKeyMethod = preference.getClass().getMethod("getKey");
                    return (String) getKeyMethod.invoke(preference);
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
