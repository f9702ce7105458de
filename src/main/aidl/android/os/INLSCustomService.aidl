package android.os;

/** The calls that NLSCustomManager makes on NLSCustomService. */
interface INLSCustomService {
    String getBootapk();
    int installApk(String apkName, String packageName);
    int getInstallStatus();
    String getUsbMode();
    int uninstallApk(String appName);
    String getNLSSystemSettingsData(String key);
    String setNLSSystemSettingsData(String json);
    void uninstallSysApps(String appName);
    boolean setCurrentModule(String module, String attrName, String attrVal, String propName);
    boolean installApkAsSysApp(in Map appInfos);
    boolean setDeviceOwner(String packageName, String componentName);
    boolean isAddrValid(String url);
}
