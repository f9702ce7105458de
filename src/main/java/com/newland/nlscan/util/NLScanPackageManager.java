/*
 * Reaches into the platform package manager service and policy classes by reflection. It grants
 * default runtime permissions, raises the target SDK to M for packages on a default-grant list,
 * and gates installs through a whitelist manager. It also scans extra APKs from the unrecoverable
 * partition's app directory, but only those listed under "nlscan.apks" in the custom XML config.
 * Every platform call resolves its method or field by name at run time, and the signature is
 * chosen by Build.VERSION.SDK_INT. Failures are logged and swallowed, so a missing class or method
 * never propagates to the caller. The pms argument must be the package manager service instance,
 * because methods and flag fields are looked up on its runtime class.
 */
package com.newland.nlscan.util;

import android.content.Context;
import android.content.pm.PackageParser;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.os.SystemClock;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.util.ArrayUtils;
import com.android.internal.util.FastPrintWriter;
import com.newland.nlscan.common.FileUtil;
import com.newland.nlscan.common.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class NLScanPackageManager {

    private static final String TAG = NLScanPackageManager.class.getSimpleName();

    /**
     * Invokes the static grantAllDefaultPkgPermissions(Context) on the policy class; the Class
     * object passed as receiver is ignored for a static method. Any failure, including the class
     * being absent, is only logged.
     */
    public static void grantNewlandAppRuntimePermission(Context context, int userId) {
        try {
            Class<?> permissionPolicyCls = Class.forName("com.nlscan.android.config.NLSPermissionGrantPolicy");
            Method grantPermMethod = permissionPolicyCls.getMethod("grantAllDefaultPkgPermissions",
                    new Class[] { Context.class });
            grantPermMethod.invoke(permissionPolicyCls, new Object[] { context });
        } catch (Exception e) {
            Log.w(TAG, "Grant default permissions failed.", e);
        }
    }

    /**
     * Mutates pkg in place, and only for targets below M. Example: a package with targetSdkVersion
     * 22 on the policy's default-grant list becomes 23; one not on the list, or already at 23 or
     * higher, is left unchanged.
     */
    public static void changeAppTargetVersion(PackageParser.Package pkg) {
        if (pkg.applicationInfo.targetSdkVersion < Build.VERSION_CODES.M) {
            try {
                Class<?> permissionPolicyCls = Class.forName("com.nlscan.android.config.NLSPermissionGrantPolicy");
                Method defaultPkgsMethod = permissionPolicyCls.getDeclaredMethod("getDefaultGrantPackages");
                Set<String> defaultPkgs = (Set<String>) defaultPkgsMethod.invoke(permissionPolicyCls);
                if (defaultPkgs != null) {
                    if (defaultPkgs.contains(pkg.packageName)) {
                        Log.d(TAG, "Set : " + pkg.packageName + ", targetSdkVersion = " + Build.VERSION_CODES.M);
                        pkg.applicationInfo.targetSdkVersion = Build.VERSION_CODES.M;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Change app targetSdkVersion failed.", e);
            }
        }
    }

    /**
     * Same rule as changeAppTargetVersion, but it returns the value instead of writing it.
     * Example: ("p", 22) gives 23 when "p" is on the default-grant list and 22 otherwise. Any
     * reflection failure also returns oldTargetVersion.
     */
    public static int getNewTargetVersion(String packageName,int oldTargetVersion) {
        if (oldTargetVersion < Build.VERSION_CODES.M) {
            try {
                Class<?> permissionPolicyCls = Class.forName("com.nlscan.android.config.NLSPermissionGrantPolicy");
                Method defaultPkgsMethod = permissionPolicyCls.getDeclaredMethod("getDefaultGrantPackages");
                Set<String> defaultPkgs = (Set<String>) defaultPkgsMethod.invoke(permissionPolicyCls);
                if (defaultPkgs != null) {
                    if (defaultPkgs.contains(packageName)) {
                            Log.d(TAG, "Set : " +packageName+ ", targetSdkVersion = " + Build.VERSION_CODES.M);
                            return Build.VERSION_CODES.M;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Change app targetSdkVersion failed.", e);
            }
        }
        return oldTargetVersion;
    }

    /**
     * Returns detectResult untouched unless the system is ready and pkgName is non-empty. In that
     * case the whitelist manager checks path if it exists on disk, or scanFile otherwise. If the
     * check says no or throws, the result becomes -2.
     */
    public static int matchWhiteList(boolean isSysReady,String pkgName,String path,File scanFile,int detectResult) {
       
        boolean isApkInstallable = false;
        File scannedFile = scanFile;
        if (isSysReady && !TextUtils.isEmpty(pkgName)) {
            if (!new File(path).exists()) {
                scannedFile = scanFile;
            }else {
                scannedFile = new File(path);
            }
            try {
                Class<?> whiteListManagerCls = Class.forName("com.nlscan.android.whitelist.WhiteListManager");
                Method getInstance = whiteListManagerCls.getDeclaredMethod("getInstance");
                // getInstance is invoked as a static method, and its result is the receiver for
                // checkAppInstallable, which is given the chosen file's path string.
                Object whiteListManager = getInstance.invoke(whiteListManagerCls);
                Method checkAppInstallable = whiteListManagerCls.getDeclaredMethod("checkAppInstallable",
                        new Class[] { String.class });
                isApkInstallable = (boolean) checkAppInstallable.invoke(whiteListManager, scannedFile.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // if app not in whitelist (or the check failed), mark it as not installable
            if (!isApkInstallable) {
               detectResult = -2;
            }
        }
        return detectResult;
    }

    /**
     * Entry point with no parse flags, no parser cache and no executor; the private overload adds
     * the system flags itself.
     */
    public static void installNLSExtraApks(Object pms, ClassLoader classLoader, int scanFlags) {
        // install apk from unrecoverable partition
        installNLSExtraApks(pms, classLoader, 0, scanFlags, null, null);
    }

    /**
     * Passes everything through, so the caller's cache and executor reach scanDirTracedLI on SDK
     * levels above Q.
     */
    public static void installNLSExtraApksNew(Object pms, ClassLoader classLoader, int parseFlags, int scanFlags,
            Object cache, ExecutorService executorService) {
        installNLSExtraApks(pms, classLoader, parseFlags, scanFlags, cache, executorService);
    }

    // install the apks which config in <nlscan.apks/> in unrecoverable file
    public static void installNLSExtraApksEx(Object pms, ClassLoader classLoader, int parseFlags, int scanFlags) {
        File appDir = FileUtil.getUnrecoverableFile("/unrecoverable/app/");
        if (!appDir.exists()) {
            return;
        }

        final File[] files = appDir.listFiles();
        if (ArrayUtils.isEmpty(files)) {
            Log.d(TAG, "No files in app dir " + appDir);
            return;
        }
        List<String> apks = null;
        // The config value may be a list or a single string. The list cast throws
        // ClassCastException for a String, and that case is wrapped into a one-element list.
        Map<String, Object> resMap = FileUtil.getCustomXmlConfig();
        if (resMap != null && resMap.get("nlscan.apks") != null) {
            try {
                apks = (List<String>) resMap.get("nlscan.apks");
            } catch (ClassCastException e) {
                apks = new ArrayList<>();
                apks.add((String) resMap.get("nlscan.apks"));
            }
        }
        if (apks == null || apks.isEmpty()) {
            return;
        }
        for (File file : files) {
            boolean config = false;
            if (!apks.contains("app/" + file.getName()))
                continue;
            config = true;
            if (config) {
                Log.d(TAG, "" + file.getName() + " is in config file");
                scanDirTracedLI(pms, file, parseFlags, scanFlags, 0, null, null);
            }
        }
    }

    private static void installNLSExtraApks(Object pms, ClassLoader classLoader, int parseFlags, int scanFlags,
            Object cache, ExecutorService executorService) {
        Log.d(TAG, "start installNLSExtraApks ");
        File appDir = FileUtil.getUnrecoverableFile("/unrecoverable/app/");
        // The directory is listed before the flag lookups, but the empty check comes after them,
        // so the flags are resolved even when there is nothing to scan.
        final File[] files = appDir.listFiles();
        int parseIsSystem = 0;
        try {
            parseIsSystem = getParseFlagSystem();
            // 0x40 is always added. If the PARSE_IS_SYSTEM lookup fails, only 0x40 is added.
            parseFlags |= 0x40 | parseIsSystem;
        } catch (Exception e) {
            e.printStackTrace();
            parseFlags |= 0x40;
        }

        try {
            // If the SCAN_AS_SYSTEM field can't be read, scanFlags stays as passed in.
            scanFlags |= getScanAsSystemFlag(pms);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ArrayUtils.isEmpty(files)) {
            Log.d(TAG, "No files in app dir " + appDir);
            return;
        }
        List<String> apks = null;
        Map<String, Object> resMap = FileUtil.getCustomXmlConfig();
        if (resMap != null && resMap.get("nlscan.apks") != null) {
            try {
                apks = (List<String>) resMap.get("nlscan.apks");
            } catch (ClassCastException e) {
                apks = new ArrayList<>();
                apks.add((String) resMap.get("nlscan.apks"));
            }
        }
        if (resMap != null) {
            Log.d(TAG, "resMap :" + resMap.entrySet() + ", apks :" + apks);
        }
        for (File file : files) {
            boolean config = false;
            // Both APK files and directories count as packages, unless the installer service
            // reports the name as a staging name.
            boolean isPackage = PackageParser.isApkFile(file) || file.isDirectory();
            if (isPackage) {
                boolean stage = isStageName(classLoader, file.getName());
                if (stage) {
                    isPackage = false;
                }
            }

            if (!isPackage) {
                // Ignore entries which are not packages
                Log.d(TAG, "file " + file.getAbsolutePath() + " is not a package");
                continue;
            }
            // Every config entry is compared, and any exact "app/" + file name match marks the
            // file for scanning; when apks is null or empty, no file is scanned.
            if (apks != null && !apks.isEmpty()) {
                Iterator<String> iterator = apks.iterator();
                while (iterator.hasNext()) {
                    String packageName = iterator.next();
                    Log.d(TAG, "in Iterator name :" + packageName + ", fileName :" + "app/" + file.getName());
                    if (packageName.equals("app/" + file.getName())) {
                        config = true;
                    }
                }
            } 
            if (config) {
                final long startPkgTimeStamp = SystemClock.uptimeMillis();
                Log.d(TAG, "scan package: " + file.toString() + " , start at: " + startPkgTimeStamp + "ms.");
                // From Q on, the file goes through scanDirTracedLI; below Q, it goes through
                // scanPackageLI with the 4 bit added to the parse flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.d(TAG, "Android 10 use scanDirTracedLI");
                    scanDirTracedLI(pms, file, parseFlags, scanFlags, 0, cache, executorService);
                } else {
                    try {
                        scanPackageLI(pms, file, parseFlags | 4, scanFlags, 0, null);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to parse " + file + ": " + e.getMessage());
                        // Stays -1 when the exception's "error" field can't be read, which keeps
                        // the deletion below from running.
                        int errCode = -1;
                        try {
                            Class<?> packageManagerExceptionCls = Class
                                    .forName("com.android.server.pm.PackageManagerException");
                            Field error = packageManagerExceptionCls.getDeclaredField("error");
                            errCode = error.getInt(e);
                        } catch (Exception exception) {
                            e.printStackTrace();
                        }
                        // The package is deleted only when the 0x40 parse bit is clear and the
                        // error code is -2. A directory has its contents removed first, because
                        // File.delete does not remove a non-empty directory.
                        if ((parseFlags & 0x40) == 0
                                && errCode == -2) {
                            logCriticalInfo(Log.WARN, "Deleting invalid package at " + file);
                            Log.w(TAG, "Deleting invalid package at " + file);
                            if (file.isDirectory()) {
                                FileUtils.deleteContents(file);
                            }
                            file.delete();
                        }
                    }
                }
                final long endpkgTimeStamp = SystemClock.uptimeMillis();
                Log.d(TAG, "scan package: " + file.toString() + " , end at: " + endpkgTimeStamp + "ms. elapsed time = "
                        + (endpkgTimeStamp - startPkgTimeStamp) + "ms.");
            }
        }
    }

    /**
     * Above Q, the six-argument form is used, whose parser parameter is typed as PackageParser2.
     * At exactly Q, the four-argument form without parser or executor is used. getDeclaredMethod
     * only finds methods declared on the runtime class itself, not on its superclasses.
     */
    private static void scanDirTracedLI(Object pms, File file, int parseFlags, int scanFlags, long currentTime,
            Object packageParser, ExecutorService executorService) {
        try {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                Class<?> packageParserClass = Class.forName("com.android.server.pm.parsing.PackageParser2");
                Method scanDirTracedLI = pms.getClass().getDeclaredMethod(
                        "scanDirTracedLI",
                        File.class,
                        int.class,
                        int.class,
                        long.class,
                        packageParserClass,
                        ExecutorService.class);
                scanDirTracedLI.setAccessible(true);
                // The cache object from the caller is passed as the PackageParser2 argument, so it
                // must be of that type or invoke throws IllegalArgumentException, which is caught
                // and logged.
                scanDirTracedLI.invoke(pms, file, parseFlags, scanFlags, currentTime, packageParser, executorService);
            } else {
                Method scanDirTracedLI = pms.getClass().getDeclaredMethod("scanDirTracedLI", File.class, int.class,
                        int.class, long.class);
                scanDirTracedLI.setAccessible(true);
                scanDirTracedLI.invoke(pms, file, parseFlags, scanFlags, currentTime);
            }
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                | SecurityException | ClassNotFoundException e) {
            MyLog.e(TAG, "run scanDirTracedLI failed..." + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads a static int field, hence the null receiver for getInt. setAccessible is needed in
     * case the field is not public.
     */
    private static int getParseFlagSystem() throws NoSuchFieldException, IllegalAccessException {
        Field parseIsSystemField = PackageParser.class.getDeclaredField("PARSE_IS_SYSTEM");
        parseIsSystemField.setAccessible(true);
        return parseIsSystemField.getInt(null);
    }

    /**
     * The field is looked up on the service's runtime class and read as a static int.
     */
    private static int getScanAsSystemFlag(Object pms) throws NoSuchFieldException, IllegalAccessException {
        Field scanAsSystemFiled = pms.getClass().getDeclaredField("SCAN_AS_SYSTEM");
        scanAsSystemFiled.setAccessible(true);
        return scanAsSystemFiled.getInt(null);
    }

    /**
     * Logs to logcat, then appends a timestamped line to data/system/uiderrors.txt and sets the
     * mode to full access for owner and group and read for others. An IOException is silently
     * dropped after the logcat line has already been written.
     */
    private static void logCriticalInfo(int priorty, String logInfo) {
        Log.println(priorty, TAG, logInfo);
        try {
            File fname = getSettingsProblemFile();
            FileOutputStream out = new FileOutputStream(fname, true);
            PrintWriter pw = new FastPrintWriter(out);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.CHINA);
            String res = formatter.format(new Date(System.currentTimeMillis()));
            pw.println(res + ": " + logInfo);
            pw.close();
            FileUtils.setPermissions(fname.toString(), FileUtils.S_IRWXU | FileUtils.S_IRWXG | FileUtils.S_IROTH,
                    -1, -1);
        } catch (IOException e) {
        }
    }

    private static File getSettingsProblemFile() {
        File dataDir = Environment.getDataDirectory();
        File systemDir = new File(dataDir, "system");
        return new File(systemDir, "uiderrors.txt");
    }

    /**
     * Reflection failures are caught and logged here. Other exceptions are not, and they propagate
     * to the caller's catch block, which reads the error code and may delete the file.
     */
    private static void scanPackageLI(Object pms, File file, int parseFlags, int scanFlags, long currentTime,
            UserHandle user) {
        try {
            Method scanPackageLI = pms.getClass().getDeclaredMethod("scanPackageLI", File.class, int.class,
                    int.class, long.class, UserHandle.class);
            scanPackageLI.setAccessible(true);
            scanPackageLI.invoke(pms, file, parseFlags, scanFlags, currentTime, user);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                | SecurityException e) {
            MyLog.e(TAG, "run scanPackageLI failed..." + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The class is loaded through the given class loader, which must be able to see the server
     * classes. Any reflection failure yields false, so the entry is then treated as a normal
     * package.
     */
    private static boolean isStageName(ClassLoader classLoader, String name) {
        boolean res = false;
        Class<?> clz;
        try {
            clz = Class.forName("com.android.server.pm.PackageInstallerService", true, classLoader);
            Method isStageName = clz.getDeclaredMethod("isStageName", String.class);
            res = (boolean) isStageName.invoke(null, name);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
            MyLog.e(TAG, "run method isStageName error----" + e.getMessage());
            e.printStackTrace();
        }
        return res;
    }
}
