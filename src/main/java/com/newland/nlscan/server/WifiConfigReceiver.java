/*
 * Configures Wi-Fi networks on request: a broadcast carrying an SSID, addressing extras and
 * security extras either re-addresses a saved network or creates a new one through WifiManager.
 * register must run first; it stores the Context and subscribes the receiver to the config action
 * and to boot completion. On boot, a background thread reads a fixed XML file and turns each
 * config element into a config broadcast, so file-defined networks take the same onReceive path as
 * external requests. onReceive validates the addresses, builds AddressParam and SecurityParam, and
 * dispatches to one of four network methods. Those methods share mWifiManager and apply IP
 * settings through reflective calls on hidden WifiConfiguration members.
 */
package com.newland.nlscan.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LinkAddress;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.newland.nlscan.common.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 处理wifi注册广播的类，
 * 用户按定义格式，就能注册wifi
 */
public class WifiConfigReceiver extends BroadcastReceiver {
    private static final String TAG = WifiConfigReceiver.class.getSimpleName();
    /**
     * Action used both by external requests and by the broadcasts addWifiConfigDirect sends, so
     * both reach onReceive.
     */
    static final String WIFICONFIG_ACTION = "com.android.nlscan.WifiConfig";
    /**
     * Extra keys. In the boot file, each child tag of a config element is copied as an extra under
     * its own tag name, so tags must spell these keys exactly, e.g. a dhcp element holding false.
     */
    static final String WIFICONFIG_EXTRA_SSID = "ssid";
    static final String WIFICONFIG_EXTRA_DHCP = "dhcp";
    static final String WIFICONFIG_EXTRA_IP = "ip";
    static final String WIFICONFIG_EXTRA_GATEWAY = "gateway";
    static final String WIFICONFIG_EXTRA_DNS1 = "dns1";
    static final String WIFICONFIG_EXTRA_DNS2 = "dns2";
    static final String WIFICONFIG_EXTRA_SECURITY = "security";
    static final String WIFICONFIG_EXTRA_PASSWORD = "password";
    static final String WIFICONFIG_EXTRA_IDENTITY = "identity";
    static final String WIFICONFIG_EXTRA_EAPTYPE = "eapType";
    static final String WIFICONFIG_EXTRA_PHASE2TYPE = "phase2Type";
    static final String WIFICONFIG_EXTRA_CECERT = "caCert";
    static final String WIFICONFIG_EXTRA_CLIENTCERT = "clientCert";
    static final String WIFICONFIG_EXTRA_ANONYMOUS = "anonymous";

    /**
     * Set only by register; addWifiConfigDirect does nothing while it is null.
     */
    private Context mContext;
    /**
     * Fetched lazily by onReceive and shared by every public network method. Those methods
     * dereference it without a null check, so they rely on onReceive having reached the lookup
     * first.
     */
    private WifiManager mWifiManager = null;

    /**
     * Must be called before any broadcast is handled, because the boot path needs the stored
     * Context.
     */
    public void register(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter(WIFICONFIG_ACTION);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        // Passing WRITE_SECURE_SETTINGS as the broadcast permission means only senders holding
        // that permission reach onReceive.
        context.registerReceiver(this, filter, android.Manifest.permission.WRITE_SECURE_SETTINGS, null);

    }

    /**
     * Addressing request: when dhcp is true the other fields are ignored. Otherwise the fields
     * carry dotted IPv4 strings already checked by ipCheck; any of them may be null, and
     * SetStaticIpAddress then leaves that setting unchanged.
     */
    public class AddressParam {
        public boolean dhcp;
        public String ip;
        public String gateway;
        public String dns1;
        public String dns2;
        int prefix;

        /**
         * DHCP request; the address fields stay null and prefix stays 0, and none of them is read
         * on the DHCP path.
         */
        AddressParam()
        {
            dhcp = true;
        }

        AddressParam(boolean dhcp, String ip, String gateway, String dns1, String dns2)
        {
            this.dhcp = dhcp;
            this.ip = ip;
            this.gateway = gateway;
            this.dns1 = dns1;
            this.dns2 = dns2;
            prefix = 24;                // TODO: calc the prefix if it is declared
        }
    }

    /**
     * Security request. type picks CreateCommonSecurityNetwork or Create8021XEAPSecurityNetwork,
     * and only the latter reads the EAP fields, which must then be non-null because it calls
     * equals and length on them.
     */
    public class SecurityParam {
        public String type;	    //"wep", "wpa", "802.1X EAP", "none"/NULL/"".
        public String password;
        public String identity;
        public String eapType;	//"peap", "tls", "ttls", "pwd", "sim", or "aka"
        public String phase2Type;	//"none", "pap", "mschap", "mschapv2", or "gtc"
        public String caCert;		//CA certificate alias
        public String clientCert;	//client certificate alias
        public String anonymous;

        SecurityParam()
        {
            type = "none";
        }

        /**
         * Used for open, WEP and WPA networks; the EAP fields stay null.
         */
        SecurityParam (String type, String password)
        {
            this.type = type;
            this.password = password;
        }

        /**
         * Used for 802.1X; onReceive replaces every null optional field with an empty string
         * before calling it.
         */
        SecurityParam (String type, String password, String identity,
                       String eapType, String phase2Type, String caCert, String clientCert, String anonymous)
        {
            this.type = type;
            this.identity = identity;
            this.password = password;
            this.eapType = eapType;
            this.phase2Type = phase2Type;
            this.caCert = caCert;
            this.clientCert = clientCert;
            this.anonymous = anonymous;
        }
    }

    /**
     * Runs on a worker thread started at boot. It waits for Wi-Fi, parses the XML file and
     * broadcasts one config intent per config element, leaving the real work to onReceive.
     */
    private void addWifiConfigDirect() {
        MyLog.d(TAG, "addWifiConfig ...");
        if (mContext == null) {
            return;
        }
        File file = new File("/unrecoverable/xml/def_wifi_config.xml");
        // Without the file there is nothing to apply, so boot handling ends silently.
        if (!file.exists() || !file.isFile()) {
            return;
        }

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }
        // Polls up to five times at ten-second intervals, about 50 seconds at most. After that it
        // continues anyway, and onReceive then drops each broadcast if Wi-Fi is still disabled.
        int retries = 5;
        while (!wifiManager.isWifiEnabled() && retries > 0) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            retries--;
        }

        DocumentBuilderFactory domfac = null;
        DocumentBuilder dombuilder = null;
        Document doc = null;
        InputStream in = null;
        domfac=DocumentBuilderFactory.newInstance();
        // Entity references are left unexpanded, so the parser does not substitute entity content
        // into element values.
        domfac.setExpandEntityReferences(false);
        try {
            dombuilder=domfac.newDocumentBuilder();
            in = new FileInputStream(file);
            doc = dombuilder.parse(in);
            Element root  = doc.getDocumentElement();
            // getElementsByTagName searches all descendants, so config elements nested at any
            // depth each become one broadcast.
            NodeList configList = root.getElementsByTagName("config");
            for(int j = 0; j < configList.getLength(); j++){
                Element configElement = (Element)configList.item(j);
                NodeList config = configElement.getChildNodes();
                if (config == null) {
                    continue;
                }
                // A fresh intent per config element keeps the extras of one network from carrying
                // over into the next.
                Intent wifi = new Intent(WIFICONFIG_ACTION);

                for (int i = 0; i < config.getLength(); i++) {
                    // Skips the whitespace text and comment nodes between child elements.
                    if (!(config.item(i) instanceof Element)) {
                        continue;
                    }
                    Element child = (Element)config.item(i);
                    Node firstChild = child.getFirstChild();
                    // Only the first child's value is used, so <ssid>Office</ssid> gives Office.
                    // An empty element yields null and is skipped below.
                    String nVal = firstChild == null ? null : firstChild.getNodeValue();
                    if (TextUtils.isEmpty(child.getTagName()) ||
                            TextUtils.isEmpty(nVal)) {
                        continue;
                    }
                    // Exactly true or false becomes a boolean extra so getBooleanExtra in
                    // onReceive can read it. Anything else, including TRUE, stays a string, and
                    // getBooleanExtra then falls back to its default.
                    if ("true".equals(nVal) || "false".equals(nVal)) {
                        wifi.putExtra(child.getTagName(), Boolean.valueOf(nVal));
                    } else {
                        wifi.putExtra(child.getTagName(), nVal);
                    }
                }
                // Goes through the normal broadcast path, so onReceive handles each network
                // asynchronously rather than here.
                mContext.sendBroadcast(wifi);
            }
        } catch (Exception e) {
            // Any parse or I/O error stops processing of the remaining config elements; broadcasts
            // already sent are not undone.
            MyLog.e(TAG, "parse wifi config failed " + e.getMessage());
        } finally {
            // The stream is closed on every path, including after a parse failure.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Entry point for both boot completion and config requests. On boot it only starts the file
     * reader thread. A config request is validated and routed: no SSID re-addresses the current
     * connection, an SSID without security re-addresses that saved network, and an SSID with
     * security creates the network anew.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // The file reader sleeps while waiting for Wi-Fi, which must not happen on the thread
            // running onReceive, so it gets its own thread.
            new Thread() {
                public void run() {
                    addWifiConfigDirect();
                }
            }.start();
            return;
        }
        MyLog.d(TAG, "WifiConfigReceiver ++++++");
        // Cached after the first request so later calls reuse it.
        if(mWifiManager == null) {
            mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        if (mWifiManager == null) {
            MyLog.e(TAG, "WifiConfigReceiver: get wifi services failed");
            return;
        }
        // Requests that arrive while Wi-Fi is off are dropped, not queued.
        if (!mWifiManager.isWifiEnabled()) {
            MyLog.e(TAG, "WifiConfigReceiver: wifi is disabled");
            return;
        }

        String ssid = intent.getStringExtra(WIFICONFIG_EXTRA_SSID);
        // A missing dhcp extra defaults to DHCP, so a request carrying only an ssid and security
        // gets DHCP addressing.
        boolean dhcp  = intent.getBooleanExtra(WIFICONFIG_EXTRA_DHCP, true);
        String ipaddr = intent.getStringExtra(WIFICONFIG_EXTRA_IP);
        String gateway = intent.getStringExtra(WIFICONFIG_EXTRA_GATEWAY);
        String dns1  = intent.getStringExtra(WIFICONFIG_EXTRA_DNS1);
        String dns2  = intent.getStringExtra(WIFICONFIG_EXTRA_DNS2);

        if ((ipaddr != null) && !ipCheck(ipaddr)
                || (gateway != null) && !ipCheck(gateway)
                || (dns1 != null) && !ipCheck(dns1)
                || (dns2 != null) && !ipCheck(dns2)){
            MyLog.e(TAG, "WifiConfigReceiver: invalid paramter ip/gateway/dns");
            return;
        }

        AddressParam addrParam;
        if (dhcp) {
            addrParam = new AddressParam();
        } else {
            addrParam = new AddressParam(false, ipaddr, gateway, dns1, dns2);
        }

        // An empty ssid string is treated like a missing one.
        if ((ssid == null) || ssid.length() == 0) {
            //if ssid is NULL, it means set ip to connected wireless
            boolean bret = SetConnectedNetworkIpAddress(addrParam);
            MyLog.e(TAG, "WifiConfigReceiver: SetConnectedNetworkIpAddress " + bret);
        }
        else {
            String security = intent.getStringExtra(WIFICONFIG_EXTRA_SECURITY);
            // The presence of the security extra, even with an empty value, is what selects
            // network creation over re-addressing.
            if (security == null) {
                //if don't have security mode, it means just set ip address
                boolean bret = SetSpecificNetworkIpAddress(ssid, addrParam);
                MyLog.d(TAG, "WifiConfigReceiver: SetSpecificNetworkIpAddress " + bret);
            } else {
                String password = intent.getStringExtra(WIFICONFIG_EXTRA_PASSWORD);
                // A missing password becomes empty, which the creators treat as no key.
                if (password == null) password = "";

                // An empty security value is normalised to none, which creates an open network.
                if (security == null || security.length() == 0) {
                    security = "none";
                }
                if (!security.equals("none") && !security.equals("NONE")) {
                    if (password == null) {
                        return;
                    }
                }

                // Only these two spellings select 802.1X. Any other value goes to
                // CreateCommonSecurityNetwork, which returns false for types it does not
                // recognise.
                if (security.equals("802.1x eap") || security.equals("802.1X EAP")) {
                    String identity = intent.getStringExtra(WIFICONFIG_EXTRA_IDENTITY);
                    String eapType = intent.getStringExtra(WIFICONFIG_EXTRA_EAPTYPE);
                    String phase2Type = intent.getStringExtra(WIFICONFIG_EXTRA_PHASE2TYPE);
                    String caCert = intent.getStringExtra(WIFICONFIG_EXTRA_CECERT);
                    String clientCert = intent.getStringExtra(WIFICONFIG_EXTRA_CLIENTCERT);
                    String anonymous = intent.getStringExtra(WIFICONFIG_EXTRA_ANONYMOUS);

                    // EAP requires an identity; without one the request ends without creating
                    // anything.
                    if (identity == null || identity.length() == 0) {
                        return;
                    }

                    // Null optional fields become empty so the EAP builder can call equals and
                    // length on them; an empty eapType then selects PEAP, and an empty phase2Type
                    // selects no phase 2.
                    if (eapType == null) eapType = "";
                    if (phase2Type == null) phase2Type = "";
                    if (caCert == null) caCert = "";
                    if (clientCert == null) clientCert = "";
                    if (anonymous == null) anonymous = "";

                    SecurityParam securityParam = new SecurityParam(security, password, identity, eapType,
                            phase2Type, caCert, clientCert, anonymous);
                    boolean bret = Create8021XEAPSecurityNetwork(ssid, securityParam, addrParam);
                    MyLog.d(TAG, "WifiConfigReceiver: Create8021XEAPSecurityNetwork " + bret);
                } else {
                    SecurityParam securityParam = new SecurityParam(security, password);
                    boolean bret = CreateCommonSecurityNetwork(ssid, securityParam, addrParam);
                    MyLog.d(TAG, "WifiConfigReceiver: CreateCommonSecurityNetwork " + bret);
                }
            }
        }
    }

    /**
     * Accepts only dotted IPv4 text. It returns false on empty input and throws on null, so
     * callers check for null first.
     */
    private boolean ipCheck(String text) {
        if (text.length() == 0) {
            return false;
        }
        String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." +
                "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
                "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
                "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
        if (text.matches(regex)) {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Looks up a saved network by SSID; returns null if none matches or the list is unavailable.
     */
    public WifiConfiguration GetWifiConfigFromConfiguredNetworks(String ssid) {
        WifiConfiguration wifiConfig = null;
        // Saved SSIDs are stored in quotes, so Office is compared as "Office"; the first match
        // wins.
        String wlanSSID = "\"" + ssid + "\"";
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration conf : configuredNetworks) {
                if (wlanSSID.equals(conf.SSID)) {
                    wifiConfig = conf;
                    break;
                }
            }
        }
        return wifiConfig;
    }

    /**
     * Finds the saved configuration of the current connection by network id; returns null when not
     * connected or when no saved entry matches.
     */
    public  WifiConfiguration GetCurrentConnectedWifiConfig() {
        WifiConfiguration wifiConfig = null;
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();

        if (configuredNetworks != null && wifiInfo != null) {
            for (WifiConfiguration conf : configuredNetworks) {
                if (conf.networkId == wifiInfo.getNetworkId()) {
                    wifiConfig = conf;
                    break;
                }
            }
        }
        return wifiConfig;
    }

    //function: set ip address for existed specific network(configuredNetworks)
    public boolean SetSpecificNetworkIpAddress(String ssid, AddressParam address) {
        // Re-addresses a saved network. It sets the IP mode, updates and saves the configuration,
        // then adds, disables and re-enables it under the returned id so the connection uses the
        // new settings. It returns false if the SSID is not saved or any step up to the update
        // fails; otherwise the result reflects only the final enableNetwork.
        boolean bret = false;
        WifiConfiguration wifiConfig = GetWifiConfigFromConfiguredNetworks(ssid);
        if (wifiConfig == null) {
            return bret;
        }

        if (address.dhcp) {
            bret = SetDhcpIpAddress(wifiConfig);
        } else {
            bret = SetStaticIpAddress(wifiConfig, address);
        }

        if (!bret) {
            return bret;
        }

        // updateNetwork returns -1 on failure.
        bret  = mWifiManager.updateNetwork(wifiConfig) != -1;
        if (bret) {
            mWifiManager.saveConfiguration();
        } else {
            return bret;
        }

        // The returned id goes straight to disable and enable; disableNetwork's result is
        // overwritten, so only enableNetwork's result is returned.
        int netId = mWifiManager.addNetwork(wifiConfig);
        bret = mWifiManager.disableNetwork(netId);
        bret = mWifiManager.enableNetwork(netId, true);
        return bret;
    }

    //function: set ip address for connected network
    public boolean SetConnectedNetworkIpAddress(AddressParam address) {
        // Same flow as SetSpecificNetworkIpAddress but for the current connection. Here
        // saveConfiguration must also succeed, and reassociate is requested before the add,
        // disable and enable sequence.
        boolean bret = false;

        WifiConfiguration wifiConfig = GetCurrentConnectedWifiConfig();
        if (wifiConfig == null) {
            return bret;
        }

        if (address.dhcp) {
            bret = SetDhcpIpAddress(wifiConfig);
        } else {
            bret = SetStaticIpAddress(wifiConfig, address);
        }

        if (!bret) {
            return bret;
        }

        if (bret) {
            bret  = mWifiManager.updateNetwork(wifiConfig) != -1;
        }
        if (bret) {
            bret = mWifiManager.saveConfiguration();
        }

        if (!bret) {
            return bret;
        }

        if (bret) {
            // The reassociate result is overwritten below, so it does not affect the return value.
            bret = mWifiManager.reassociate();
        }

        int netId = mWifiManager.addNetwork(wifiConfig);
        bret = mWifiManager.disableNetwork(netId);
        bret = mWifiManager.enableNetwork(netId, true);

        return bret;
    }

    //function: create a new network with normal security( wep,wpa, open)
    public boolean CreateCommonSecurityNetwork(String ssid, SecurityParam security, AddressParam address) {
        // Builds a fresh open, WEP or WPA configuration; any other type returns false before
        // anything is changed. A saved network with the same SSID is removed only after the IP
        // settings apply, and then the new one is added and enabled.
        boolean bret = false;

        MyLog.d(TAG, "CreateCommonSecurityNetwork" + ssid + security.type);
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + ssid + "\"";

        // Open network: no key management and no key.
        if (security.type.equals("none") || security.type.equals("NONE") || security.type.length() == 0) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (security.type.equals("wep") || security.type.equals("WEP")) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            // Hex keys of 10, 26 or 58 digits are stored raw, and anything else is quoted as
            // ASCII. So 1234567890 stays raw but abc12 becomes "abc12". An empty password sets no
            // key.
            int wepPasswordLength = security.password.length();
            if (wepPasswordLength != 0) {
                if (((wepPasswordLength == 10) || (wepPasswordLength == 26) || (wepPasswordLength == 58))
                        && (security.password.matches("[0-9A-Fa-f]*"))) {
                    wifiConfig.wepKeys[0] = security.password;
                } else {
                    wifiConfig.wepKeys[0] = "\"" + security.password + "\"";
                }
            }
        } else if (security.type.equals("wpa") || security.type.equals("WPA")) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            // For WPA, password can be ascii string or 64 hex digits
            if (security.password.length() != 0) {
                // A 64-digit hex key is stored raw; other text such as secret123 is quoted.
                if (security.password.matches("[0-9A-Fa-f]{64}")) {
                    wifiConfig.preSharedKey = security.password;
                } else {
                    wifiConfig.preSharedKey = '"' + security.password + '"';
                }
            }
        } else {
            return bret;
        }

        if (address.dhcp) {
            bret = SetDhcpIpAddress(wifiConfig);
        } else {
            bret = SetStaticIpAddress(wifiConfig, address);
        }

        if (!bret) {
            return bret;
        }
        // Removing the old entry first keeps a single saved configuration per SSID.
        WifiConfiguration oldConfig = GetWifiConfigFromConfiguredNetworks(ssid);
        if (oldConfig != null) {
            mWifiManager.removeNetwork(oldConfig.networkId);
        }
        int netId = mWifiManager.addNetwork(wifiConfig);
        // Passing true asks the framework to attempt a connection to the new network; the returned
        // value is enableNetwork's result.
        bret = mWifiManager.enableNetwork(netId, true);

        return bret;
    }

    //function : create a new EAP network
    public boolean Create8021XEAPSecurityNetwork(String ssid, SecurityParam security, AddressParam address) {
        // Builds a fresh WPA-EAP/802.1X configuration from SecurityParam, whose string fields must
        // all be non-null. An unknown EAP or phase 2 name leaves that method unset rather than
        // failing.
        boolean bret = false;

        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + ssid + "\"";

        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        wifiConfig.enterpriseConfig = new WifiEnterpriseConfig();

        // PEAP, including an empty eapType, accepts only none, mschapv2 or gtc for phase 2.
        if (security.eapType.equals("peap") || security.eapType.equals("PEAP")
                || security.eapType.length() == 0) {
            wifiConfig.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);

            if (security.phase2Type.equals("none") || security.phase2Type.equals("NONE") || security.phase2Type.length() == 0) {
                wifiConfig.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
            } else if (security.phase2Type.equals("mschapv2") || security.phase2Type.equals("MSCHAPV2")) {
                wifiConfig.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
            } else if (security.phase2Type.equals("gtc") || security.phase2Type.equals("GTC")) {
                wifiConfig.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
            }
        }
        else {
            if (security.eapType.equals("tls") || security.eapType.equals("TLS")) {
                wifiConfig.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
            } else if (security.eapType.equals("ttls") || security.eapType.equals("TTLS")) {
                wifiConfig.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
            } else if (security.eapType.equals("pwd") || security.eapType.equals("PWD")) {
                wifiConfig.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PWD);
            } else if (security.eapType.equals("sim") || security.eapType.equals("SIM")) {
                wifiConfig.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.SIM);
            } else if (security.eapType.equals("aka") || security.eapType.equals("AKA")) {
                wifiConfig.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.AKA);
            }

            // The other EAP methods also accept pap and mschap, and the phase 2 value is applied
            // whatever EAP method was chosen.
            if (security.phase2Type.equals("none") || security.phase2Type.equals("NONE") || security.phase2Type.length() == 0) {
                wifiConfig.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
            } else if (security.phase2Type.equals("pap") || security.phase2Type.equals("PAP")) {
                wifiConfig.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
            } else if (security.phase2Type.equals("mschap") || security.phase2Type.equals("MSCHAP")) {
                wifiConfig.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
            } else if (security.phase2Type.equals("mschapv2") || security.phase2Type.equals("MSCHAPV2")) {
                wifiConfig.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
            } else if (security.phase2Type.equals("gtc") || security.phase2Type.equals("GTC")) {
                wifiConfig.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
            }
        }

        // Aliases and identities are passed as given, including empty strings.
        wifiConfig.enterpriseConfig.setCaCertificateAlias(security.caCert);

        wifiConfig.enterpriseConfig.setClientCertificateAlias(security.clientCert);
        wifiConfig.enterpriseConfig.setIdentity(security.identity);
        wifiConfig.enterpriseConfig.setAnonymousIdentity(security.anonymous);

        wifiConfig.enterpriseConfig.setPassword(security.password);

        if (address.dhcp) {
            bret = SetDhcpIpAddress(wifiConfig);
        } else {
            bret = SetStaticIpAddress(wifiConfig, address);
        }

        if (!bret) {
            return bret;
        }
        // As in CreateCommonSecurityNetwork, the old entry is removed only once the new IP
        // settings are in place.
        WifiConfiguration oldConfig = GetWifiConfigFromConfiguredNetworks(ssid);
        if (oldConfig != null) {
            mWifiManager.removeNetwork(oldConfig.networkId);
        }
        int netId = mWifiManager.addNetwork(wifiConfig);
        bret = mWifiManager.enableNetwork(netId, true);

        return bret;
    }

    //function: set config's ip with dhcp
    public boolean SetDhcpIpAddress(WifiConfiguration wifiConfig) {
        // Switches the configuration to DHCP using hidden WifiConfiguration methods called by
        // reflection. Any failure, such as a method missing on the running platform, is logged and
        // returns false.
        boolean bret = false;
        try {
            // First set up IpAssignment to DHCP.
            Object ipAssignment = wifiConfig.getClass().getMethod("getIpAssignment").invoke(wifiConfig);
            Object staticIpConfig = wifiConfig.getClass().getMethod("getStaticIpConfiguration").invoke(wifiConfig);

            // The enum type is taken from the current value, so the DHCP constant is resolved
            // without naming its class; a null current value throws, which gives false.
            wifiConfig.getClass().getMethod("setIpAssignment", ipAssignment.getClass()).invoke(wifiConfig,
                    Enum.valueOf((Class<Enum>) ipAssignment.getClass(), "DHCP"));

            // Clearing the static settings leaves no old static addresses stored with a network
            // that now uses DHCP.
            if (staticIpConfig != null) {
                // Then clear any previous static settings.
                staticIpConfig.getClass().getMethod("clear").invoke(staticIpConfig);
            }

            bret = true;
        } catch (Exception e) {
            MyLog.d(TAG,e.toString());
        }

        return bret;
    }

    //function: set config's ip with static ip
    public boolean SetStaticIpAddress(WifiConfiguration wifiConfig, AddressParam address) {
        // Switches the configuration to a static IP by reflection, then fills the static settings
        // object from AddressParam. Null fields leave the existing value in place; any
        // unresolvable address or missing member is logged and returns false.
        boolean bret = false;
        try {
            // First set up IpAssignment to STATIC.
            Object ipAssignment = wifiConfig.getClass().getMethod("getIpAssignment").invoke(wifiConfig);
            Object staticIpConfig = wifiConfig.getClass().getMethod("getStaticIpConfiguration").invoke(wifiConfig);

            wifiConfig.getClass().getMethod("setIpAssignment", ipAssignment.getClass()).invoke(wifiConfig,
                    Enum.valueOf((Class<Enum>) ipAssignment.getClass(), "STATIC"));

            // A configuration without static settings gets a new instance created by reflection.
            if (staticIpConfig == null) {
                Class staticIpConfigType = Class.forName("android.net.StaticIpConfiguration");
                staticIpConfig = staticIpConfigType.newInstance();
            }

            Constructor laConstructor = LinkAddress.class.getConstructor(new Class[]{InetAddress.class, int.class});
            if (address.ip != null) {
                LinkAddress linkAddress = (LinkAddress) laConstructor.newInstance(InetAddress.getByName(address.ip), address.prefix);
                staticIpConfig.getClass().getField("ipAddress").set(staticIpConfig, linkAddress);
            }

            if (address.gateway != null) {
                staticIpConfig.getClass().getField("gateway").set(staticIpConfig, InetAddress.getByName(address.gateway));
            }

            // DNS servers are replaced only when dns1 is given, so dns2 alone is ignored. The list
            // is edited in place on the settings object.
            if (address.dns1 != null) {
                List<InetAddress> dns = (List<InetAddress>) staticIpConfig.getClass().getField("dnsServers").get(staticIpConfig);
                dns.clear();
                dns.add(InetAddress.getByName(address.dns1));
                if (address.dns2 != null) {
                    dns.add(InetAddress.getByName(address.dns2));
                }
            }

            // The settings object is written back, which also covers a newly created instance.
            wifiConfig.getClass().getMethod("setStaticIpConfiguration", staticIpConfig.getClass()).invoke(wifiConfig, staticIpConfig);

            bret = true;
        } catch (Exception e) {
            MyLog.d(TAG,e.toString());
        }

        return bret;
    }
}
