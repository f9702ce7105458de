/*
 * Decides whether an address may be reached, using the list file "namelist.txt" that
 * NetworkManageThread writes and the mode in persist.sys.netmngmode. The list is loaded on
 * construction and reloaded whenever persist.sys.nls.netdatachange is true, after which a
 * broadcast asks for that flag to be set back to false. When persist.sys.scan.gms is 1, every
 * address is allowed and no list is loaded.
 */
package com.newland.nlscan.network;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.newland.nlscan.common.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

class AddrCheckUtil {

    private static final String TAG = AddrCheckUtil.class.getSimpleName();

    private List<String> list;

    private Context mContext;

    AddrCheckUtil(Context context) {
        initList();
        mContext = context;
    }

    /**
     * Reads one entry per non-empty line. When the file is missing, the previous list, or null, is
     * kept; a read error after clear leaves only the lines read so far.
     */
    private void initList() {

        if (SystemProperties.getInt("persist.sys.scan.gms",0) == 1) {

            MyLog.d(TAG, "gms flag is true,do nothing");
        } else {

            String path = "/unrecoverable/";

            String filename = "namelist.txt";

            path = SystemProperties.get("persist.sys.customfilepath", path);

            File cfgFile = new File(path, filename);

            if (cfgFile.exists()) {
                if (list == null) {
                    list = new ArrayList<>();
                }

                list.clear();

                try (BufferedReader br = new BufferedReader(new FileReader(cfgFile))) {

                    String line = null;

                    while ((line = br.readLine()) != null) {

                        if (!TextUtils.isEmpty(line)) {

                            list.add(line);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                MyLog.d(TAG, "initList list:" + list);
            }
        }
    }

    boolean isAddrLegal(String addr) {

        if (SystemProperties.getInt("persist.sys.scan.gms", 0) == 1) {

            MyLog.d(TAG, "gms flag is true,do nothing");
            return true;
        }
        
        int mode = SystemProperties.getInt("persist.sys.netmngmode", 1);

        if (1 == mode != addrInList(addr)) {

            return true;

        } else {

            return false;
        }
    }

    private boolean addrInList(String addr) {

        // A null address counts as listed, so it is refused in mode 1 and allowed in any other
        // mode.
        if (addr == null) {

            return true;
        }
        if (list == null || listChanged()) {
            initList();
            setProp("persist.sys.nls.netdatachange", "false");
        }

        if (list == null) {
            MyLog.d(TAG, "list is null");

            return false;
        }

        try {

            URI url = new URI(addr);

            String inputDomain = url.getHost();

            MyLog.d(TAG, "inputDomain :" + inputDomain);

            for (String whiteDomain : list) {

                if (whiteDomain != null) {

                    int index = whiteDomain.indexOf(".");
                    if (index > 0 && whiteDomain.indexOf(".", index + 1) > index + 1) {
                        whiteDomain = whiteDomain.substring(whiteDomain.indexOf(".") + 1);
                    }
                    MyLog.d(TAG, "whiteDomain :" + whiteDomain);

                    // A URI without a host, such as "example.com/x", gives a null host; endsWith
                    // then throws, the exception is caught, and the prefix check below still runs.
                    if (inputDomain.endsWith("." + whiteDomain)
                            || inputDomain.equals(whiteDomain)) {

                        return true;
                    }
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        String target = addr.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
        for (String entry : list) {

            MyLog.d(TAG, "addr :" + addr + "  str :" + entry);
            if (target.startsWith(entry)) {

                return true;
            }
        }

        return false;
    }

    private void setProp(String key, String value) {
        if (mContext == null) {

            return;
        }

        Intent intent = new Intent("nlscan.action.setprop");
        intent.putExtra("key", key);
        intent.putExtra("value", value);
        mContext.sendBroadcast(intent);
    }

    private boolean listChanged() {

        return SystemProperties.getBoolean("persist.sys.nls.netdatachange", false);
    }
}
