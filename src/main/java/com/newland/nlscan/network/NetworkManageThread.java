/*
 * Applies one list request on a background thread. It records the mode in persist.sys.netmngmode,
 * adds or deletes domain entries (type 1) and IP entries (type 2) in the DataSource, raises
 * persist.sys.nls.netdatachange, and writes every stored entry to "namelist.txt", where
 * AddrCheckUtil reads it. Set the connector and operation before start, because run reads these
 * fields. Runs from different instances are serialized on the class object, so two requests never
 * interleave their database and file writes.
 */
package com.newland.nlscan.network;

import android.os.FileUtils;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.newland.nlscan.common.DataSource;
import com.newland.nlscan.common.MyLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

class NetworkManageThread extends Thread {

    /**
     * The mode from NetworkControl: 1 for "accept", 2 otherwise, or the stored value after boot.
     */
    private int mPolicy;
    private String domains;
    private String ips;
    private Object mConnector;
    private DataSource mDataSource;
    /**
     * "delete" removes entries and "reset" clears all stored entries first; any other value,
     * including null or "", adds or updates entries.
     */
    private String operation;
    private static final String TAG = NetworkManageThread.class.getSimpleName();

    NetworkManageThread(int policy, String domains, String ips, DataSource dataSource) {
        this.mPolicy = policy;
        this.domains = domains;
        this.ips = ips;
        mDataSource = dataSource;
    }

    void setConnector(Object connector) {
        this.mConnector = connector;
    }

    void setPolicy(int policy) {
        mPolicy = policy;
    }

    void setOperation(String operation) {
        this.operation = operation;
    }

    void setDomains(String domains) {
        this.domains = domains;
    }

    void setIps(String ips) {
        this.ips = ips;
    }

    @Override
    public void run() {
        synchronized (NetworkManageThread.class) {
            runScript(mPolicy, domains, ips);
        }
    }

    private void runScript(int policy, String domains, String ips) {
        try {
            List<String> domainList = null;
            List<String> ipList = null;
            // -1 while no mode has been set yet, so the first request always clears the stored
            // entries.
            int networkMode = SystemProperties.getInt("persist.sys.netmngmode", -1);
            // Changing mode discards every stored entry, because AddrCheckUtil treats listed
            // addresses as refused in mode 1 and as the only allowed ones otherwise. For example,
            // switching from mode 1 to mode 2 with only new domains leaves just those domains.
            if (policy != networkMode || "reset".equals(operation)) {
                mDataSource.clear();
            }

            // Stored before the lists change, so the mode AddrCheckUtil reads already matches the
            // new list when the flag is raised.
            SystemProperties.set("persist.sys.netmngmode", String.valueOf(policy));

            if (!TextUtils.isEmpty(domains)) {
                // Entries are split on commas without trimming, so " b.com" keeps its space; an
                // empty piece between two commas reaches the DataSource as "".
                String[] domainArray = domains.split(",");
                domainList = Arrays.asList(domainArray);
                for (String domain : domainList) {
                    if (domain.startsWith("https://")) {
                        domain = domain.replace("https://", "");
                    }

                    if (domain.startsWith("http://")) {
                        domain = domain.replace("http://", "");
                    }

                    MyLog.d(TAG, "casted domain " + domain);

                    // type 1: domain entries
                    if ("delete".equals(operation)) {
                        mDataSource.delete(1, domain);
                    } else {
                        mDataSource.insertOrUpdate(1, domain);
                    }

                }
            }

            if (!TextUtils.isEmpty(ips)) {
                String[] ipArray = ips.split(",");
                ipList = Arrays.asList(ipArray);
                for (String ip : ipList) {
                    // type 2: ip entries
                    if ("delete".equals(operation)) {
                        mDataSource.delete(2, ip);
                    } else {
                        mDataSource.insertOrUpdate(2, ip);
                    }
                }
            }

            // Has its own try so that a failure to raise the flag still lets the file be written.
            try {
                SystemProperties.set("persist.sys.nls.netdatachange", "true");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The file always mirrors the whole DataSource, not just this request, so deletes and
            // resets also show up in it.
            applySettings(policy);

        } catch (Exception e) {
            MyLog.e("NLSCustom", "set network list failed");
            e.printStackTrace();
        }
    }

    private void writeToFile(String text) {
        File cfgFile;

        String path = "/unrecoverable/";

        String filename = "namelist.txt";

        // Uses the same path property and default that AddrCheckUtil uses for reading.
        path = SystemProperties.get("persist.sys.customfilepath", path);

        cfgFile = new File(path, filename);

        try {

            if (!cfgFile.exists()) {
                boolean succeed = cfgFile.createNewFile();
                if (!succeed) {
                    MyLog.e(TAG, "create new file failed");
                    return;
                }
            }

            // Passing false truncates the file, so it holds only the new text; an empty text
            // leaves an empty file.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(cfgFile, false))) {
                bw.write(text);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cfgFile.exists()) {
            // Mode 0644 gives the owner read and write access and everyone else read access. It is
            // applied whenever the file exists, even if writing failed.
            android.os.FileUtils.setPermissions(cfgFile.getAbsolutePath(), 0644, -1, -1);
        }

    }

    private void applySettings(int type) {
        List<String> ips = mDataSource.getList(2);
        List<String> domains = mDataSource.getList(1);
        String text = "";

        if (!ips.isEmpty()) {
            for (String ip : ips) {
                text = text + ip;
                text = text + "\n";
            }
        }

        if (!domains.isEmpty()) {
            for (String domain : domains) {
                text = text + domain;
                text = text + "\n";
            }
        }

        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }

        writeToFile(text);
    }

    private void setNetworkMode(int mode) {
        if (mConnector == null) {
            return;
        }
        try {
            Method execute = mConnector.getClass().getMethod("execute", String.class,
                    Object[].class);
            execute.invoke(mConnector, "firewall",
                    new String[] {
                            "set_network_mode", String.valueOf(mode)
                    });
        } catch (Exception e) {
            MyLog.e("netctl", "exec script failed\n");
            e.printStackTrace();
        }
    }

    private void setFinish() {
        if (mConnector == null) {
            return;
        }
        try {
            Method execute = mConnector.getClass().getMethod("execute", String.class,
                    Object[].class);
            execute.invoke(mConnector, "firewall",
                    new String[] {
                            "finish"
                    });
        } catch (Exception e) {
            MyLog.e("netctl", "exec script failed\n");
            e.printStackTrace();
        }
    }

    private void addressControl(boolean enable, String addr, int type) {
        if (mConnector == null) {
            return;
        }

        String ips = addr;
        int addrType = 1;

        if (type == 2) {
            ips = "";
            String[] domainList = addr.split(",");
            for (String domain : domainList) {
                try {
                    InetAddress[] addresses = InetAddress.getAllByName(domain);

                    if (addresses == null || addresses.length == 0) {
                        continue;
                    }

                    if (!ips.isEmpty()) {
                        ips += ",";
                    }

                    for (int i = 0; i < addresses.length; i++) {
                        ips += addresses[i].getHostAddress();
                        if (i != addresses.length - 1) {
                            ips += ",";
                        }
                    }

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            MyLog.d("netctl", "domain 2 ip ,ips :" + ips);

            // no address resolved: pass the domains through unchanged
            if (TextUtils.isEmpty(ips)) {
                addrType = 2;
                ips = addr;
            }
        }
        try {
            Method execute = mConnector.getClass().getMethod("execute", String.class,
                    Object[].class);
            execute.invoke(mConnector, "firewall",
                    new String[] {
                            "addr_control", enable ? "enable" : "disable", ips,
                            String.valueOf(addrType)
                    });
        } catch (Exception e) {
            MyLog.e("netctl", "exec script failed\n");
            e.printStackTrace();
        }
    }
}
