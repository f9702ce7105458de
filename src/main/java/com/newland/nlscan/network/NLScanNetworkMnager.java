/*
 * Static entry points for the address list: addWhitelistManager hands the connector and context to
 * one shared NetworkControl, and isUrlLegal checks an address through an AddrCheckUtil that is
 * created on first use. Both return early when persist.sys.scan.gms is 1.
 */
package com.newland.nlscan.network;

import android.content.Context;
import android.os.SystemProperties;

import com.newland.nlscan.common.MyLog;

public class NLScanNetworkMnager {

    private static NetworkControl networkControl = new NetworkControl();
    private static AddrCheckUtil addrCheckUtil;

    public static void addWhitelistManager(Object connector, Context context) {

        if (SystemProperties.getInt("persist.sys.scan.gms",0) == 1) {
            MyLog.d("NLScanNetworkMnager","gms flag is true,do nothing");
            return;
        }

        if (networkControl != null) {

            networkControl.addWhitelistManager(connector, context);
        }
    }

    public static boolean isUrlLegal(Context context, String url) {

        if (SystemProperties.getInt("persist.sys.scan.gms", 0) == 1) {

            MyLog.d("NLScanNetworkMnager", "gms flag is true,do nothing");
            return true;
        }
        // Created once, with the first context passed in; contexts passed later are ignored.
        if (addrCheckUtil == null) {
            addrCheckUtil = new AddrCheckUtil(context);
        }

        return addrCheckUtil.isAddrLegal(url);
    }
}
