/*
 * Receives list-management broadcasts and turns each one into a NetworkManageThread that updates
 * the stored domain and IP lists and rewrites the list file. addWhitelistManager must run first:
 * it stores the connector, registers a receiver that accepts only senders holding
 * WRITE_SECURE_SETTINGS, and creates the DataSource. After boot, the stored mode is reapplied with
 * no new entries, which only rewrites the file from the stored data.
 */
package com.newland.nlscan.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;

import com.newland.nlscan.common.DataSource;
import com.newland.nlscan.common.MyLog;

class NetworkControl {

    private static final String TAG = NetworkControl.class.getSimpleName();

    private static final String NETWORK_MANAGE_ACTION = "nlscan.action.networkmanage";

    private static final String POLICY = "def_policy";

    private static final String DOMAIN_LIST = "domain_list";

    private static final String IP_LIST = "ip_list";

    private static final String OPERATION = "operation";

    private DataSource mDataSource;
    private Object mConnector;
    private MyReceiver mMyReceiver = new MyReceiver();

    void addWhitelistManager(Object connector, Context context) {
        mConnector = connector;
        IntentFilter filter = new IntentFilter(NETWORK_MANAGE_ACTION);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        context.registerReceiver(mMyReceiver, filter,
                android.Manifest.permission.WRITE_SECURE_SETTINGS, null);
        mDataSource = new DataSource(context);

    }

    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            MyLog.d(TAG, "onReceive  " + intent.getAction());
            if (NETWORK_MANAGE_ACTION.equals(intent.getAction())) {

                String policyName = intent.getStringExtra(POLICY);
                int policy;
                // Only "accept" maps to mode 1; any other value, including a missing extra, gives
                // mode 2.
                if ("accept".equals(policyName)) {
                    policy = 1;
                } else {
                    policy = 2;
                }

                String domains = intent.getStringExtra(DOMAIN_LIST);
                String ips = intent.getStringExtra(IP_LIST);
                String operation = intent.getStringExtra(OPERATION);

                // Each broadcast starts its own thread, and NetworkManageThread serializes these
                // threads on its class lock.
                NetworkManageThread manageThread = new NetworkManageThread(policy,
                        domains, ips, mDataSource);
                manageThread.setConnector(mConnector);
                manageThread.setOperation(operation);
                manageThread.start();

            }

            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

                // -1 means the property is unset, so there is nothing to reapply.
                int policy = SystemProperties.getInt("persist.sys.netmngmode", -1);
                if (policy != -1) {
                    // With empty lists and the stored mode, runScript neither clears nor changes
                    // any entries; it only raises the change flag and writes the file again.
                    NetworkManageThread manageThread = new NetworkManageThread(policy, "", "",
                            mDataSource);
                    manageThread.setConnector(mConnector);
                    manageThread.setOperation("");
                    manageThread.start();
                }

            }

        }

    }

}
