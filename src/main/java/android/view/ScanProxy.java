package android.view;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Reaches the barcode service, the scan manager, the decoder service and the UHF manager only
 * through reflection, and holds no compile-time reference to their classes. When a target is
 * absent, each call returns false, null, -1 or a default value instead of throwing.
 */
public class ScanProxy {
    private static final String TAG = "ScanProxy";
    /**
     * These lookups run once at class load, before the constants further down are initialized
     * (static fields initialize in textual order), and none of them reads those constants. A
     * failed lookup leaves null. Each accessor retries while the field is still null, and reuses a
     * non-null cached instance as is.
     */
    private static Object mBCRService = getBCRService();
    private static Object mScanMgr = getScanManager();
    private static Object mZLTDDecoderService = getZLTDDecoderService();
    private static Object mUHFMgr = getUHFManager();

    /**
     * 注册扫描回调接口
     *
     * @param scanCallback 扫描回调
     * @return 是否成功
     */
    public static boolean registerScanCallback(IScanCallback scanCallback) {
        // /com.android.server.bcr.IBCRService
        if (mBCRService == null) {
            mBCRService = getBCRService();
        }

        if (mBCRService != null) {
            try {
                // getDeclaredMethod only sees methods declared on the runtime class of the object
                // returned by asInterface, not inherited ones. The remote result is ignored, so
                // true means only that the call did not throw.
                Method registerMethod = mBCRService.getClass().getDeclaredMethod
                        ("registerScanCallback", IScanCallback.class);

                registerMethod.invoke(mBCRService, scanCallback);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * 反注册扫描回调接口
     *
     * @param scanCallback 扫描回调
     * @return 是否成功
     */
    public static boolean unregisterScanCallback(IScanCallback scanCallback) {
        // /com.android.server.bcr.IBCRService
        if (mBCRService == null) {
            mBCRService = getBCRService();
        }

        if (mBCRService != null) {
            try {
                Method unregisterMethod = mBCRService.getClass().getDeclaredMethod
                        ("unregisterScanCallback",
                                IScanCallback.class);

                unregisterMethod.invoke(mBCRService, scanCallback);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public static int getScanMode() {
        try {
            // Falls back to VALUE_SCAN_MODE_DOWN_UP when the settings map, the key or a numeric
            // value is missing, so an unknown mode is handled as press-and-hold.
            return getIntScanSetting(SCAN_MODE, VALUE_SCAN_MODE_DOWN_UP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VALUE_SCAN_MODE_DOWN_UP;
    }


    /**
     * 获取扫描服务实例对象
     *
     * @return 服务实例，失败返回null
     */
    public static Object getBCRService() {
        // /com.android.server.bcr.IBCRService

        try {
            // If the service is not registered, getService returns null and the generated
            // asInterface returns null for it, so this method yields null without an exception.
            IBinder b = ServiceManager.getService("bcr_service");

            Class<?> stub = Class.forName("com.android.server.bcr.IBCRService$Stub");
            Method asInterfaceMethod = stub.getDeclaredMethod
                    ("asInterface", IBinder.class);

            // asInterface is static and invoke ignores the receiver, so passing the Class object
            // works.
            return asInterfaceMethod.invoke(stub, b);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 获取框架中的扫码管理实例对象
     *
     * @return 扫码管理实例，失败返回null
     */
    public static Object getScanManager() {
        try {
            Class<?> scanMgrCls = Class.forName("com.nlscan.android.scan.ScanManager");
            Method instanceMethod = scanMgrCls.getDeclaredMethod("getInstance");
            // getInstance is static, so the receiver passed here is ignored.
            return instanceMethod.invoke(scanMgrCls);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static Object getZLTDDecoderService() {
        // /com.ixnevik.decoder.IDecoderService

        try {
            // Same pattern as getBCRService, for the service registered as "IDecoderService".
            IBinder b = ServiceManager.getService("IDecoderService");
            Class<?> stub = Class.forName("com.ixnevik.decoder.IDecoderService$Stub");
            Method asInterfaceMethod = stub.getDeclaredMethod
                    ("asInterface", IBinder.class);

            return asInterfaceMethod.invoke(stub, b);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Object getUHFManager() {
        // /com.nlscan.android.uhf.UHFManager
        try {
            Class<?> uhfMgrCls = Class.forName("com.nlscan.android.uhf.UHFManager");
            Method instanceMethod = uhfMgrCls.getDeclaredMethod("getInstance");
            return instanceMethod.invoke(uhfMgrCls);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取静态类的常量。
     *
     * @param targetClass targetClass
     * @param fieldName   fieldName
     * @return 常量值，失败返回null
     */
    public static Object getStaticConstants(String targetClass, String fieldName) {
        // Reads static fields only: get ignores its argument for a static field, and setAccessible
        // lets private fields be read. An instance field, or a missing class or field, ends in
        // null.
        try {
            Class<?> cls = Class.forName(targetClass);
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(cls);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static long getLongConstants(String targetClass, String fieldName) {
        Object obj = getStaticConstants(targetClass, fieldName);
        if (obj != null) {
            // The cast unboxes through Long, so the field must be declared long. An int field
            // throws ClassCastException here, outside any try. A failed lookup returns 0, which
            // can't be told apart from a real 0.
            return (long) obj;
        }
        return 0;
    }

    public static int getIntConstants(String targetClass, String fieldName) {
        Object obj = getStaticConstants(targetClass, fieldName);
        if (obj != null) {
            // The field must be boxed as Integer. All int constants below become 0 when their
            // lookup fails, so, for example, VALUE_TRIGGER_ON and VALUE_TRIGGER_OFF would then
            // compare equal.
            return (int) obj;
        }
        return 0;
    }

    public static String getStringConstants(String targetClass, String fieldName) {
        Object obj = getStaticConstants(targetClass, fieldName);
        if (obj != null) {
            // A non-String field throws ClassCastException here, outside any try.
            return (String) obj;
        }
        return null;
    }

    /**
     * 启动扫码。
     *
     * @param timeout timeout
     */
    public static synchronized boolean startScan(long timeout) {
        try {
            // If the lookup still fails, mBCRService.getClass() throws NullPointerException, which
            // the catch turns into false. The same holds for every accessor below that has no
            // explicit null check.
            if (mBCRService == null) {
                mBCRService = getBCRService();
            }

            // The scanner must open successfully before startScan is sent.
            Method open = mBCRService.getClass().getDeclaredMethod("open");
            boolean isSuccess = (boolean) open.invoke(mBCRService);

            if (!isSuccess) return false;

            // Both values become 0 if BCRManager or the field can't be read.
            int scanType = getIntConstants("android.hardware.bcreader.BCRManager", "SCAN_TYPE_SINGLE");
            int scanMode = getIntConstants("android.hardware.bcreader.BCRManager", "SCAN_MODE_ONESHOT");

            Method startScan = mBCRService.getClass().getDeclaredMethod("startScan"
                    , new Class[]{int.class, int.class, long.class});

            return (boolean) startScan.invoke(mBCRService, new Object[]{scanType, scanMode, timeout});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 以超时参数-1启动扫码。
     */
    public static synchronized boolean startScan() {
        try {
            // -1 is passed through unchanged as the timeout. Both overloads lock the class and the
            // lock is reentrant, so this nested call does not block.
            return startScan(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean stopScan() {
        try {
            if (mBCRService == null) {
                mBCRService = getBCRService();
            }

            Method stopScan = mBCRService.getClass().getDeclaredMethod("stopScan");

            return (boolean) stopScan.invoke(mBCRService);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 启用扫码扫码提示音。
     *
     * @return 是否成功
     */
    public static boolean enableBeep() {
        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }

            Method enableBeep = mScanMgr.getClass().getDeclaredMethod("enableBeep");

            return (boolean) enableBeep.invoke(mScanMgr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 关闭扫码扫码提示音。
     *
     * @return 是否成功
     */
    public static boolean disableBeep() {
        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }

            Method disableBeep = mScanMgr.getClass().getDeclaredMethod("disableBeep");

            return (boolean) disableBeep.invoke(mScanMgr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置输出模式。
     *
     * @param outputMode 输出模式
     * @return 是否成功
     */
    public static boolean setOutpuMode(int outputMode) {
        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }
            // The name is looked up reflectively and must match the service method exactly as
            // spelled, "setOutpuMode".
            Method setOutpuMode = mScanMgr.getClass().getDeclaredMethod("setOutpuMode", int.class);

            return (boolean) setOutpuMode.invoke(mScanMgr, outputMode);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 设置扫码模式。
     *
     * @param scanMode 扫码模式
     * @return 是否成功
     */
    public static boolean setScanMode(int scanMode) {
        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }

            Method setScanMode = mScanMgr.getClass().getDeclaredMethod("setScanMode", int.class);

            return (boolean) setScanMode.invoke(mScanMgr, scanMode);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean setTriggerEnable(String trigger, boolean on) {
        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }
            Method setTriggerEnable = mScanMgr.getClass().getDeclaredMethod("setTriggerEnable"
                    , new Class[]{String.class, boolean.class});

            return (boolean) setTriggerEnable.invoke(mScanMgr, trigger, on);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 设置扫码超时时间。
     *
     * @param scanTimeout 超时时间
     * @return 是否成功
     */
    public static boolean setScanTimeout(long scanTimeout) {
        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }

            Method scanTimeoutMethod =
                    mScanMgr.getClass().getDeclaredMethod("setScanTimeout", long.class);

            return (boolean) scanTimeoutMethod.invoke(mScanMgr, scanTimeout);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 设置两次连续扫码间隔时间。
     *
     * @param scanIntervalTime 间隔时间
     * @return 是否成功
     */
    public static boolean setScanIntervalTime(long scanIntervalTime) {
        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }
            Method setScanIntervalTime =
                    mScanMgr.getClass().getDeclaredMethod("setScanIntervalTime", long.class);

            return (boolean) setScanIntervalTime.invoke(mScanMgr, scanIntervalTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 设置前缀。
     *
     * @param prefix 前缀
     * @return 是否成功
     */
    public static boolean setPrefix(String prefix) {
        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }

            Method setPrefix = mScanMgr.getClass().getDeclaredMethod("setPrefix", String.class);

            return (boolean) setPrefix.invoke(mScanMgr, prefix);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置后缀。
     *
     * @param suffix 后缀
     * @return 是否成功
     */
    public static boolean setSuffix(String suffix) {

        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }

            Method setSuffix =
                    mScanMgr.getClass().getDeclaredMethod("setSuffix", String.class);

            return (boolean) setSuffix.invoke(mScanMgr, suffix);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置扫码震动提示开关。
     *
     * @return 是否成功
     */
    public static boolean setScanPromptVibrateEnable(boolean enable) {

        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }
            Method setScanPromptVibrateEnable =
                    mScanMgr.getClass().getDeclaredMethod("setScanPromptVibrateEnable", boolean.class);

            return (boolean) setScanPromptVibrateEnable.invoke(mScanMgr, enable);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Map<String, String> getScanSettings() {
        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }
            Method getScanSettings =
                    mScanMgr.getClass().getDeclaredMethod("getScanSettings");

            // Unchecked cast: a map holding non-String values is only detected when a value is
            // read.
            return (Map<String, String>) getScanSettings.invoke(mScanMgr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getIntScanSetting(String key, int defaultValue) {
        try {
            Map<String, String> settings = getScanSettings();
            if (settings == null) return defaultValue;
            String value = settings.get(key);
            if (value == null) return defaultValue;
            // Settings are stored as strings, so "2" gives 2. A missing map or key returns
            // defaultValue. A non-numeric value prints the stack trace and also returns
            // defaultValue.
            return Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * These are computed at run time, after the service fields above, so they are not compile-time
     * constants and can't serve as case labels. A failed read leaves null.
     */
    public static final String OUT_PUT_MODE = getStringConstants("com.nlscan.android.scan.ScanSettings$Global", "OUT_PUT_MODE");
    public static final String SCAN_MODE = getStringConstants("com.nlscan.android.scan.ScanSettings$Global", "SCAN_MODE");
    public static final String TRIGGER_MODE_MAIN = getStringConstants("com.nlscan.android.scan.ScanSettings$Global", "TRIGGER_MODE_MAIN");
    public static final String TRIGGER_MODE_LEFT = getStringConstants("com.nlscan.android.scan.ScanSettings$Global", "TRIGGER_MODE_LEFT");
    public static final String TRIGGER_MODE_RIGHT = getStringConstants("com.nlscan.android.scan.ScanSettings$Global", "TRIGGER_MODE_RIGHT");
    public static final String TRIGGER_MODE_BACK = getStringConstants("com.nlscan.android.scan.ScanSettings$Global", "TRIGGER_MODE_BACK");
    public static final String UHF_TRIGGER_MODE_MAIN = getStringConstants("com.nlscan.android.uhf.UHFCommonParams$TRIGGER_MODE", "TRIGGER_MODE_MAIN");
    public static final String UHF_TRIGGER_MODE_LEFT = getStringConstants("com.nlscan.android.uhf.UHFCommonParams$TRIGGER_MODE", "TRIGGER_MODE_LEFT");
    public static final String UHF_TRIGGER_MODE_RIGHT = getStringConstants("com.nlscan.android.uhf.UHFCommonParams$TRIGGER_MODE", "TRIGGER_MODE_RIGHT");
    public static final String UHF_TRIGGER_MODE_BACK = getStringConstants("com.nlscan.android.uhf.UHFCommonParams$TRIGGER_MODE", "TRIGGER_MODE_BACK");
    public static final String PREFIX = getStringConstants("com.nlscan.android.scan.ScanSettings$Global", "PREFIX");
    public static final String SUFFIX = getStringConstants("com.nlscan.android.scan.ScanSettings$Global", "SUFFIX");
    public static final String SCAN_PROMPT_SOUND = getStringConstants("com.nlscan.android.scan.ScanSettings$Global", "SCAN_PROMPT_SOUND");
    public static final String SCAN_PROMPT_VIBRATOR = getStringConstants("com.nlscan.android.scan.ScanSettings$Global", "SCAN_PROMPT_VIBRATOR");
    public static final String SCAN_TIME_OUT = getStringConstants("com.nlscan.android.scan.ScanSettings$Global", "SCAN_TIME_OUT");
    public static final String SCAN_INTERVAL_TIME = getStringConstants("com.nlscan.android.scan.ScanSettings$Global", "SCAN_INTERVAL_TIME");


    /**
     * 键盘模拟枪。
     */
    public static final int VALUE_OUT_PUT_MODE_EMULATE_KEY = getIntConstants("com.nlscan.android.scan.ScanSettings$Global", "VALUE_OUT_PUT_MODE_EMULATE_KEY");
    /**
     * 广播方式。
     */
    public static final int VALUE_OUT_PUT_MODE_BROADCAST = getIntConstants("com.nlscan.android.scan.ScanSettings$Global", "VALUE_OUT_PUT_MODE_BROADCAST");
    /**
     * 模拟剪切板方式。
     */
    public static final int VALUE_OUT_PUT_MODE_FILLING = getIntConstants("com.nlscan.android.scan.ScanSettings$Global", "VALUE_OUT_PUT_MODE_FILLING");

    /**
     * 松开不放模式。
     */
    public final static int VALUE_SCAN_MODE_DOWN_UP = getIntConstants("com.nlscan.android.scan.ScanSettings$Global", "VALUE_SCAN_MODE_DOWN_UP");
    /**
     * 单击模式。
     */
    public final static int VALUE_SCAN_MODE_TIME_OUT = getIntConstants("com.nlscan.android.scan.ScanSettings$Global", "VALUE_SCAN_MODE_TIME_OUT");
    /**
     * 连续扫描模式。
     */
    public final static int VALUE_SCAN_MODE_CONTINUE = getIntConstants("com.nlscan.android.scan.ScanSettings$Global", "VALUE_SCAN_MODE_CONTINUE");
    /**
     * 感应模式。
     */
    public final static int VALUE_SCAN_MODE_REACTION = getIntConstants("com.nlscan.android.scan.ScanSettings$Global", "VALUE_SCAN_MODE_REACTION");
    /**
     * 延时模式：按下时打开瞄准，松开时扫码。
     */
    public final static int VALUE_SCAN_MODE_DELAYED = getIntConstants("com.nlscan.android.scan.ScanSettings$Global", "VALUE_SCAN_MODE_DELAYED");

    /**
     * 扫描键开关打开。
     */
    public static final int VALUE_TRIGGER_ON = getIntConstants("com.nlscan.android.scan.ScanSettings$Global", "VALUE_TRIGGER_ON");
    /**
     * 扫描键开关关闭。
     */
    public static final int VALUE_TRIGGER_OFF = getIntConstants("com.nlscan.android.scan.ScanSettings$Global", "VALUE_TRIGGER_OFF");

    /**
     * 声音开关开启。
     */
    public static final int VALUE_SCAN_PROMPT_SOUND_ON = getIntConstants("com.nlscan.android.scan.ScanSettings$Global", "VALUE_SCAN_PROMPT_SOUND_ON");
    /**
     * 声音开关关闭。
     */
    public static final int VALUE_SCAN_PROMPT_SOUND_OFF = getIntConstants("com.nlscan.android.scan.ScanSettings$Global", "VALUE_SCAN_PROMPT_SOUND_OFF");
    /**
     * 震动开关开启。
     */
    public static final int VALUE_SCAN_PROMPT_VIBRATOR_ON = getIntConstants("com.nlscan.android.scan.ScanSettings$Global", "VALUE_SCAN_PROMPT_VIBRATOR_ON");
    /**
     * 震动开关关闭。
     */
    public static final int VALUE_SCAN_PROMPT_VIBRATOR_OFF = getIntConstants("com.nlscan.android.scan.ScanSettings$Global", "VALUE_SCAN_PROMPT_VIBRATOR_OFF");

    /**
     * 最小扫码间隔时间。
     */
    public static final long MIN_SCAN_INTERVAL_TIME = getLongConstants("com.nlscan.android.scan.ScanSettings$Global", "MIN_SCAN_INTERVAL_TIME");
    /**
     * 默认扫码超时时间。
     */
    public static final long DEFAULT_SCAN_TIMEOUT = getLongConstants("com.nlscan.android.scan.ScanSettings$Global", "DEFAULT_SCAN_TIMEOUT");

    public static boolean setCodeParam(String codeId, String property, String value) {
        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }
            Method setCodeParam = mScanMgr.getClass().getDeclaredMethod("setCodeParam"
                    , new Class[]{String.class, String.class, String.class});

            return (boolean) setCodeParam.invoke(mScanMgr, codeId, property, value);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getScanerSetting(String codeId, String property, String defValue) {
        return defValue;
    }

    /**
     * 获取扫码头型号。
     *
     * @return 扫码头型号，失败返回null
     */
    public static String getScannerModel() {
        try {
            if (mBCRService == null) {
                mBCRService = getBCRService();
            }
            Method getScannerModel = mBCRService.getClass().getDeclaredMethod("getScannerModel");

            return (String) getScannerModel.invoke(mBCRService);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取扫码服务类型。
     *
     * @return 扫码服务类型，失败返回-1
     */
    public static int getScannerType() {
        try {
            if (mBCRService == null) {
                mBCRService = getBCRService();
            }

            Method getScannerType = mBCRService.getClass().getDeclaredMethod("getScannerType");
            return (int) getScannerType.invoke(mBCRService);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // -1 also covers a null result, since unboxing null throws inside the try.
        return -1;
    }

    /**
     * 获取解码图像。
     *
     * @return Bitmap
     */
    public static Bitmap getImage() {
        try {
            if (mBCRService == null) {
                mBCRService = getBCRService();
            }

            Method getImage = mBCRService.getClass().getDeclaredMethod("getImage");

            return (Bitmap) getImage.invoke(mBCRService);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 设置换行使能
     *
     * @param enable 是否打开
     * @return 是否成功
     */
    public static boolean setAutoNewLineEnable(boolean enable) {
        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }

            Method setAutoNewLineEnable =
                    mScanMgr.getClass().getDeclaredMethod("setAutoNewLineEnable", boolean.class);

            return (boolean) setAutoNewLineEnable.invoke(mScanMgr, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置头使能
     *
     * @param enable 是否打开
     * @return 是否成功
     */
    public static boolean setPrefixEnable(boolean enable) {
        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }

            Method setPrefixEnable = mScanMgr.getClass().getDeclaredMethod("setPrefixEnable", boolean.class);

            return (boolean) setPrefixEnable.invoke(mScanMgr, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置尾使能
     *
     * @param enable 是否打开
     * @return 是否成功
     */
    public static boolean setSuffixEnable(boolean enable) {

        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }

            Method setSuffixEnable = mScanMgr.getClass().getDeclaredMethod("setSuffixEnable", boolean.class);

            return (boolean) setSuffixEnable.invoke(mScanMgr, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置扫码使能
     * 关掉扫码使能后，将不能扫码。
     *
     * @param enable 是否使能
     */
    public static boolean setScanEnable(boolean enable) {

        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }
            Method setScanEnable = mScanMgr.getClass().getDeclaredMethod("setScanEnable", boolean.class);

            return (boolean) setScanEnable.invoke(mScanMgr, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置扫码提示灯开关
     *
     * @return 是否成功
     */
    public static boolean setScanPromptLEDEnable(boolean enable) {

        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }

            Method setScanPromptLEDEnable =
                    mScanMgr.getClass().getDeclaredMethod("setScanPromptLEDEnable", boolean.class);

            return (boolean) setScanPromptLEDEnable.invoke(mScanMgr, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断正在扫描中。
     *
     * @return 是否正在扫码
     */
    public static boolean isInScanning() {
        try {
            if (mScanMgr == null) {
                mScanMgr = getScanManager();
            }

            Method isInScanning = mScanMgr.getClass().getDeclaredMethod("isInScanning");

            return (boolean) isInScanning.invoke(mScanMgr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 模拟按键触发
     *
     * @param flag true keydown false keyup
     * @return 解码服务的返回值, -1 表示失败
     */
    public static int keyShoot(boolean flag) {
        try {
            if (mBCRService == null) {
                mBCRService = getBCRService();
            }
            if (mZLTDDecoderService == null) {
                mZLTDDecoderService = getZLTDDecoderService();
            }

            // The decoder keyShoot is sent only after the BCR scanner opens. A null BCR service
            // returns -1 before anything is sent.
            if (mBCRService == null) return -1;

            //open scanner
            Method open = mBCRService.getClass().getDeclaredMethod("open");
            boolean isSuccess = (boolean) open.invoke(mBCRService);
            if (!isSuccess) return -1;

            //triggering scanner
            Method triggerScan = mZLTDDecoderService.getClass().getDeclaredMethod("keyShoot"
                    , new Class[]{boolean.class});
            // If the decoder service is unavailable, the NullPointerException lands in the catch,
            // which falls back to startScan or stopScan. The method still returns -1 in that case,
            // whatever the fallback did.
            return (int) triggerScan.invoke(mZLTDDecoderService, new Object[]{flag});
        } catch (Exception e) {
            e.printStackTrace();
            if (flag)
                startScan();
            else
                stopScan();
        }
        return -1;
    }

    public static boolean isUHFTriggerOn(String trigger) {
        if (mUHFMgr == null) {
            mUHFMgr = getUHFManager();
        }

        if (mUHFMgr != null) {
            try {
                Method isUHFTriggerOnMethod = mUHFMgr.getClass().getDeclaredMethod("isTriggerOn"
                        , String.class);
                boolean on = (boolean) isUHFTriggerOnMethod.invoke(mUHFMgr, trigger);
                Log.d(TAG, "isUHFTriggerOn trigger: " + trigger +",on : " + on);
                return on;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public static boolean isUHFPowerOn() {
        if (mUHFMgr == null) {
            mUHFMgr = getUHFManager();
        }

        if (mUHFMgr != null) {
            try {
                Method isPowerOnMethod = mUHFMgr.getClass().getDeclaredMethod("isPowerOn");
                return (boolean) isPowerOnMethod.invoke(mUHFMgr);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public static void startUHFTAGInventory() {
        if (mUHFMgr == null) {
            mUHFMgr = getUHFManager();
        }

        if (mUHFMgr != null) {
            // Inventory starts only while the module reports power on. Stopping below has no such
            // check.
            if (!isUHFPowerOn()) return;

            try {
                Method startTagInventoryMethod = mUHFMgr.getClass().getDeclaredMethod("startTagInventory");
                startTagInventoryMethod.invoke(mUHFMgr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static void stopUHFTAGInventory() {
        if (mUHFMgr == null) {
            mUHFMgr = getUHFManager();
        }

        if (mUHFMgr != null) {
            try {
                Method stopTagInventoryMethod = mUHFMgr.getClass().getDeclaredMethod("stopTagInventory");
                stopTagInventoryMethod.invoke(mUHFMgr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * mFunction starts at the value of FUNC_SCAN and is set only by the five-key scanKeyDown.
     * mScanTrigger latches from key-down to key-up and is shared by both overload pairs, so a
     * press handled by either pair blocks the other until released.
     */
    private static int mFunction = 1;
    private static boolean mScanTrigger = false;

    public static synchronized void scanKeyDown(int curKeyCode, int mainScanKeyCode, int leftScanKeyCode, int rightScanKeyCode) {
        // Repeated key-down events while a trigger is latched are ignored, so holding a key does
        // not fire again.
        if (mScanTrigger) return;

        // Settings are re-read on every event. A key whose trigger is off leaves mScanTrigger
        // false and does nothing.
        int mainScanFlag = getIntScanSetting(TRIGGER_MODE_MAIN, VALUE_TRIGGER_ON);
        int leftScanFlag = getIntScanSetting(TRIGGER_MODE_LEFT, VALUE_TRIGGER_ON);
        int rightScanFlag = getIntScanSetting(TRIGGER_MODE_RIGHT, VALUE_TRIGGER_ON);

        if (curKeyCode == mainScanKeyCode && mainScanFlag == VALUE_TRIGGER_ON)
            mScanTrigger = true;
        else if (curKeyCode ==  leftScanKeyCode && leftScanFlag == VALUE_TRIGGER_ON)
            mScanTrigger = true;
        else if (curKeyCode == rightScanKeyCode && rightScanFlag == VALUE_TRIGGER_ON)
            mScanTrigger = true;

        if (mScanTrigger) {
            int scanMode = getScanMode();
            // Delayed mode: key-down only switches the aimer on and marks mAimOn, and the scan is
            // fired on key-up. If a scan is already running, this falls through to keyShoot(true).
            if (scanMode == VALUE_SCAN_MODE_DELAYED && !isInScanning()) {
                setCodeParam("SCANNER", "AimerOn", "1");
                mAimOn = true;
                return;
            }

            keyShoot(true);
        }
    }

    public static synchronized void scanKeyUp(int curKeyCode, int mainScanKeyCode, int leftScanKeyCode, int rightScanKeyCode) {
        if (!mScanTrigger) return;

        int mainScanFlag = getIntScanSetting(TRIGGER_MODE_MAIN, VALUE_TRIGGER_ON);
        int leftScanFlag = getIntScanSetting(TRIGGER_MODE_LEFT, VALUE_TRIGGER_ON);
        int rightScanFlag = getIntScanSetting(TRIGGER_MODE_RIGHT, VALUE_TRIGGER_ON);

        // Only a key whose trigger is on clears the latch. If that key's trigger was switched off
        // between down and up, mScanTrigger stays set and later key-downs are ignored until an
        // enabled key is released.
        if (curKeyCode == mainScanKeyCode && mainScanFlag == VALUE_TRIGGER_ON)
            mScanTrigger = false;
        else if (curKeyCode ==  leftScanKeyCode && leftScanFlag == VALUE_TRIGGER_ON)
            mScanTrigger = false;
        else if (curKeyCode == rightScanKeyCode && rightScanFlag == VALUE_TRIGGER_ON)
            mScanTrigger = false;

        if (!mScanTrigger) {
            int scanMode = getScanMode();
            // In delayed mode, release fires the scan only if this press turned the aimer on. In
            // down-up mode, release stops the scan. Other modes ignore the release and leave the
            // scan to the service. mAimOn is reset either way.
            if (scanMode == VALUE_SCAN_MODE_DELAYED && !isInScanning() && mAimOn) {
                keyShoot(true);
            } else if (scanMode == VALUE_SCAN_MODE_DOWN_UP) {
                keyShoot(false);
            }
            mAimOn = false;
        }
    }

    public static synchronized void scanKeyDown(int curKeyCode, int mainScanKeyCode, int leftScanKeyCode, int rightScanKeyCode, int backScanKeyCode) {
        if (mScanTrigger) return;

        int mainScanFlag = getIntScanSetting(TRIGGER_MODE_MAIN, VALUE_TRIGGER_ON);
        int leftScanFlag = getIntScanSetting(TRIGGER_MODE_LEFT, VALUE_TRIGGER_ON);
        int rightScanFlag = getIntScanSetting(TRIGGER_MODE_RIGHT, VALUE_TRIGGER_ON);
        int backScanFlag = getIntScanSetting(TRIGGER_MODE_BACK, VALUE_TRIGGER_ON);

        // Here any of the four keys latches the trigger, whatever its setting. The settings only
        // choose the function: barcode scan first, then UHF if that key's UHF trigger is on,
        // otherwise FUNC_NONE.
        if (curKeyCode == mainScanKeyCode) {
            mScanTrigger = true;
            mFunction = mainScanFlag == VALUE_TRIGGER_ON ? FUNC_SCAN : isUHFTriggerOn(UHF_TRIGGER_MODE_MAIN) ? FUNC_UHF : FUNC_NONE;
        } else if (curKeyCode ==  leftScanKeyCode) {
            mScanTrigger = true;
            mFunction = leftScanFlag == VALUE_TRIGGER_ON ? FUNC_SCAN : isUHFTriggerOn(UHF_TRIGGER_MODE_LEFT) ? FUNC_UHF : FUNC_NONE;
        } else if (curKeyCode == rightScanKeyCode) {
            mScanTrigger = true;
            mFunction = rightScanFlag == VALUE_TRIGGER_ON ? FUNC_SCAN : isUHFTriggerOn(UHF_TRIGGER_MODE_RIGHT) ? FUNC_UHF : FUNC_NONE;
        } else if (curKeyCode == backScanKeyCode) {
            mScanTrigger = true;
            mFunction = backScanFlag == VALUE_TRIGGER_ON ? FUNC_SCAN : isUHFTriggerOn(UHF_TRIGGER_MODE_BACK) ? FUNC_UHF : FUNC_NONE;
        }

        if (mScanTrigger) {
            // FUNC_NONE has no case, so a latched key with no function does nothing until release.
            switch (mFunction) {
                case FUNC_SCAN:
                    int scanMode = getScanMode();
                    if (scanMode == VALUE_SCAN_MODE_DELAYED && !isInScanning()) {
                        setCodeParam("SCANNER", "AimerOn", "1");
                        mAimOn = true;
                        return;
                    }

                    keyShoot(true);
                    break;
                case FUNC_UHF:
                    startUHFTAGInventory();
                    break;
            }
        }
    }

    /**
     * Set only by a delayed-mode key-down, and shared by both overload pairs.
     */
    private static boolean mAimOn = false;
    public static synchronized void scanKeyUp(int curKeyCode, int mainScanKeyCode, int leftScanKeyCode, int rightScanKeyCode, int backScanKeyCode) {
        if (!mScanTrigger) return;

        int mainScanFlag = getIntScanSetting(TRIGGER_MODE_MAIN, VALUE_TRIGGER_ON);
        int leftScanFlag = getIntScanSetting(TRIGGER_MODE_LEFT, VALUE_TRIGGER_ON);
        int rightScanFlag = getIntScanSetting(TRIGGER_MODE_RIGHT, VALUE_TRIGGER_ON);
        int backScanFlag = getIntScanSetting(TRIGGER_MODE_BACK, VALUE_TRIGGER_ON);

        // Any of the four keys releases the latch, not only the one that set it.
        if (    curKeyCode == mainScanKeyCode
             || curKeyCode == leftScanKeyCode
             || curKeyCode == rightScanKeyCode
             || curKeyCode == backScanKeyCode
                )
            mScanTrigger = false;

        if (!mScanTrigger) {
            // The function chosen at key-down decides the release action, so a UHF inventory
            // started on press is stopped even if the settings changed in between.
            switch (mFunction) {
                case FUNC_SCAN:
                    int scanMode = getScanMode();
                    if (scanMode == VALUE_SCAN_MODE_DELAYED && !isInScanning() && mAimOn) {
                        keyShoot(true);
                    } else if (scanMode == VALUE_SCAN_MODE_DOWN_UP) {
                        keyShoot(false);
                    }
                    mAimOn = false;
                    break;
                case FUNC_UHF:
                    stopUHFTAGInventory();
                    break;
            }
        }
    }


    /**
     * Compile-time constants, so they work as case labels and hold their values before the other
     * static fields are initialized. The initial value 1 of mFunction equals FUNC_SCAN.
     */
    private final static int FUNC_SCAN = 1;
    private final static int FUNC_UHF = 2;
    private final static int FUNC_NONE = -1;
}
