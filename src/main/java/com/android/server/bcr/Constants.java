/*
 * Picks a writable persistent root directory by testing candidate paths in a fixed order, and
 * answers device-variant questions by comparing system properties or the build model against fixed
 * strings, ignoring case. It also picks internal or external storage volumes from StorageManager.
 * Volumes are skipped when their description, read by reflection with or without a Context
 * argument, equals UICC or USB storage. All methods are static and keep no state, so each call
 * reads the properties and the file system again.
 */
package com.android.server.bcr;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class Constants {

    private static final String PERSIST_DATA_ROOT_DIR = "/data/unrecoverable";
    private static final String OEM_UNRECOVERABLE_DIR = "/oem";
    private static final String PERSIST_ROOT_DIR = "/unrecoverable";

    /**
     * Tries /unrecoverable, then /oem, then /persist, and keeps the first one that exists and
     * passes canDirWrite. If none passes, it returns /data/unrecoverable without testing it. For
     * example, with /unrecoverable missing, /oem read-only and /persist writable, the result is
     * "/persist". Each failed candidate may get a test file written into it and then removed.
     */
    public static String getPersistRootDir() {
        File dir = new File(PERSIST_ROOT_DIR);
        if(!dir.exists() || !canDirWrite(dir.getAbsolutePath())){
            dir = new File(OEM_UNRECOVERABLE_DIR);
        }
        if(!dir.exists() || !canDirWrite(dir.getAbsolutePath())){
            dir = new File("/persist");
        }
        // This final check is needed because /persist is assigned above without being tested.
        if(dir.exists() && canDirWrite(dir.getAbsolutePath())){
            return dir.getAbsolutePath();
        } else {
            return PERSIST_DATA_ROOT_DIR;
        }
    }

    /**
     * Returns true at once when File.canWrite agrees. Otherwise it creates test.log in the
     * directory, writes to it and flushes, and the result depends only on whether that write
     * succeeded. The finally block closes and deletes the file either way and swallows its own
     * exceptions. An existing test.log there is truncated by FileOutputStream and then deleted.
     */
    private static boolean canDirWrite(String dirPath){
        File dir = new File(dirPath);
        if(dir.canWrite()){
            return true;
        } else {
            // Probe writability by writing and removing a test file
            File testFile = new File(dirPath, "test.log");
            FileOutputStream fos = null;
            boolean suc;
            try {
                fos = new FileOutputStream(testFile);
                fos.write("test log.....".getBytes());
                fos.flush();
                suc = true;
            } catch (Exception e) {
                suc = false;
            } finally {
                try {
                    if(fos != null) {
                        fos.close();
                    }
                    testFile.delete();
                } catch (Exception ignored) {
                }
            }
            return suc;
        }
    }
    
    public static String getPersistDataRootDir(){
        return PERSIST_DATA_ROOT_DIR;
    }
	
    public static final String BCR_SERVICE = "bcr_service";
    public static final String PSAM_SERVICE = "psam";

    /**
     * Resolved through getPersistRootDir on every call, so the path can change if a candidate
     * directory's writability changes.
     */
    public static String getOEMConfigFilePath(){
        String dir = getPersistRootDir();
        return new File(dir, "config.xml").getAbsolutePath();
    }

    public static boolean isMT66() {
        String baseModel = android.os.SystemProperties.get("persist.sys.type");
        return "MT66".equalsIgnoreCase(baseModel);
    }

    /**
     * True for an MT66 type, for a matching persist.sys.oem.id value, or when the marker ini file
     * under /system/usr/settings exists. Otherwise false.
     */
    public static boolean isOEMChinaPost() {
        if(isMT66()){
            return true;
        }
        String oemId = android.os.SystemProperties.get("persist.sys.oem.id");
        if ("china-post".equalsIgnoreCase(oemId)) {
            return true;
        } else {
            File iniFile = new File("/system/usr/settings/oem-china-post.ini");
            if (iniFile.exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOEMDongFangSJ() {
        String oemId = android.os.SystemProperties.get("persist.sys.oem.id");
        if ("Newland_DFSJ".equalsIgnoreCase(oemId)) {
            return true;
        }
        return false;
    }

    public static boolean isMT65W(){
        String baseModel =  android.os.SystemProperties.get("persist.sys.type");
        return "MT65W".equalsIgnoreCase(baseModel);
    }

    public static boolean isSN_JK3110(){
        String model =  android.os.Build.MODEL;
        return "SN-JK3110".equalsIgnoreCase(model);
    }

    public static boolean isOEMWeiPinHui() {
        String oemId = android.os.SystemProperties.get("persist.sys.oem.id");
        return "wei_pin_hui".equalsIgnoreCase(oemId);
    }

    public static boolean isMT90(){
        String baseModel = android.os.SystemProperties.get("persist.sys.type");
        return "MT90".equalsIgnoreCase(baseModel);
    }

    /**
     * Maps null to an empty string and trims before comparing, so an id with surrounding
     * whitespace still matches. The other oem-id checks do not trim.
     */
    public static boolean isJiaJiKY() {
        String oemId = android.os.SystemProperties.get("persist.sys.oem.id");
        if(oemId == null) {
            oemId = "";
        } else {
            oemId = oemId.trim();
        }
        return "jia_ji_kai_yun".equalsIgnoreCase(oemId);
    }

    public static boolean isH958(){
        String baseType = android.os.SystemProperties.get("persist.sys.type");
        return "H958".equalsIgnoreCase(baseType);
    }

    /**
     * True when the property holds any non-blank text; the value itself is not compared.
     */
    public static boolean isZhongTong(){
        String version = android.os.SystemProperties.get("sys.zto.pda.action.version");
        return (version != null && version.trim().length() > 0);
    }

    /**
     * Returns the first volume, in getVolumeList order, that is not removable and is neither UICC
     * nor USB by description. Unlike getExternalStorage, it does not check mount state. Returns
     * null for a null list or when nothing matches.
     */
    public static StorageVolume getInternalStorage(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] volumes = sm.getVolumeList();
        if(volumes != null) {
            for(StorageVolume sv : volumes){
                if(!sv.isRemovable() && !isUiccStorage(sv, context) && !isUsbStorage(sv, context)){
                    return sv;
                }
            }
        }
        return null;
    }

    public static boolean isOEMShunFeng() {
        String oemId = android.os.SystemProperties.get("persist.sys.oem.id");
        if ("ShunFeng".equalsIgnoreCase(oemId)) {
            return true;
        }
        return false;
    }

    public static boolean isOEMJDXiaoJian(){
        String oemId = android.os.SystemProperties.get("persist.sys.oem.id");
        if ("jingdong-xiaojian".equalsIgnoreCase(oemId)) {
            return true;
        }
        return false;
    }

    public static boolean needIVTPrefix(){
        return isSN_JK3110();
    }

    /**
     * Returns the first mounted removable volume whose description is neither UICC nor USB
     * storage, or null if there is none.
     */
    public static StorageVolume getExternalStorage(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] volumes = sm.getVolumeList();
        if(volumes != null) {
            for(StorageVolume sv : volumes){
                // The mount state is tested first, so each volume's state is queried before the
                // removable and description checks short-circuit.
                if(sm.getVolumeState(sv.getPath()).equals("mounted")
                        && sv.isRemovable() && !isUiccStorage(sv, context) && !isUsbStorage(sv, context)){
                    return sv;
                }
            }
        }
        return null;
    }

    /**
     * A null description yields false, because equalsIgnoreCase(null) returns false.
     */
    public static boolean isUiccStorage(StorageVolume volume, Context context){
        String uiccDesc = "UICC storage";
        return uiccDesc.equalsIgnoreCase(getVolumeDescription(volume, context));
    }
    
    public static boolean isUsbStorage(StorageVolume volume, Context context) {
        String usbDesc = "USB storage";
        return usbDesc.equalsIgnoreCase(getVolumeDescription(volume, context));
    }

    /**
     * getDeclaredMethod finds only methods declared on the volume's runtime class, not inherited
     * ones. The no-argument getDescription is tried first. If its lookup or call throws, the
     * Context variant is tried, and null is returned when both fail.
     */
    private static String getVolumeDescription(StorageVolume volume, Context context){
        String description = null;
        try{
            Method method = volume.getClass().getDeclaredMethod("getDescription");
            description = (String)method.invoke(volume);
        }catch(Exception e){
            try{
                // Fall back to the variant that takes a Context
                Method method = volume.getClass().getDeclaredMethod("getDescription", Context.class);
                description = (String)method.invoke(volume, context);
            }catch(Exception ex){
                return null;
            }
        }
        return description;
    }

}
