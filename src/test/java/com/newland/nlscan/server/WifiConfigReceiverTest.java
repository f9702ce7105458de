/*
 * Sends com.android.nlscan.WifiConfig broadcasts to the receivers started by Start.services and
 * reads the outcome back from WifiManager's configured networks. The config helper builds the
 * intent from ssid, security and password. The network helper scans the list for the quoted SSID
 * and leaves in count how many entries matched, so the tests can tell a replaced network from a
 * duplicate. Wi-Fi is enabled and WRITE_SECURE_SETTINGS granted before the services start, and
 * single tests revoke either one to check that a config is refused. Files written through
 * DeviceFileTracker are removed after each test.
 */
package com.newland.nlscan.server;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.IpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.newland.nlscan.DeviceFileTracker;
import com.newland.nlscan.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiConfigReceiverTest {
    /**
     * Records the device files a test writes, so tearDown deletes exactly those.
     */
    private final DeviceFileTracker files = new DeviceFileTracker();
    private Application app;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifi = app.getSystemService(WifiManager.class);
        // Left on because a config sent while Wi-Fi is off adds nothing, as
        // refusedConfigsAddNothing checks.
        wifi.setWifiEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS); // the senders are privileged
        Start.services(app);
    }

    @After
    public void tearDown() {
        files.removeMade();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent config(String ssid, String security, String password) {
        Intent intent = new Intent("com.android.nlscan.WifiConfig").putExtra("ssid", ssid);
        // With security null, neither security nor password is put, so the intent carries only the
        // ssid plus whatever extras the caller adds.
        if (security != null) intent.putExtra("security", security).putExtra("password", password);
        return intent;
    }

    /**
     * Written by network as a side effect and read right after a network call.
     */
    private int count;

    /** The last network of that ssid; count says how many there are. */
    private WifiConfiguration network(String ssid) {
        WifiConfiguration found = null;
        count = 0;
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            // WifiConfiguration keeps SSIDs wrapped in double quotes, so testnet is matched as
            // "\"testnet\"".
            if (("\"" + ssid + "\"").equals(c.SSID)) {
                // Each match overwrites the last, so the last entry in list order wins.
                found = c;
                count++;
            }
        }
        return found;
    }

    @Test
    public void wpaWithStaticAddressThenReplacedByOpenWithDhcp() {
        send(config("testnet", "wpa", "secret12").putExtra("dhcp", false).putExtra("ip", "10.1.2.50")
                .putExtra("gateway", "10.1.2.1").putExtra("dns1", "10.1.2.2").putExtra("dns2", "10.1.2.3"));
        WifiConfiguration net = network("testnet");
        assertEquals("\"secret12\"", net.preSharedKey);
        assertTrue(net.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(IpConfiguration.IpAssignment.STATIC, net.getIpAssignment());
        assertEquals("10.1.2.50/24", net.getStaticIpConfiguration().getIpAddress().toString());
        assertEquals("/10.1.2.1", net.getStaticIpConfiguration().getGateway().toString());
        assertEquals("[/10.1.2.2, /10.1.2.3]", net.getStaticIpConfiguration().getDnsServers().toString());

        // Sending the same ssid with security none must replace the entry rather than add one,
        // hence count 1, and without a dhcp extra the assignment is DHCP.
        send(config("testnet", "none", null));
        net = network("testnet");
        assertEquals(1, count);
        assertTrue(net.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(IpConfiguration.IpAssignment.DHCP, net.getIpAssignment());

        // no security: only the address of the known network changes (the host's addNetwork adds a copy)
        send(config("testnet", null, null).putExtra("dhcp", false).putExtra("ip", "10.1.2.60"));
        assertEquals("10.1.2.60/24", network("testnet").getStaticIpConfiguration().getIpAddress().toString());
    }

    @Test
    public void wepKeysAndEnterpriseNetworks() {
        // The ten-digit key is stored as given while the five-character key is quoted, so the
        // receiver tells the two key forms apart; the security name "WEP" in upper case is also
        // accepted.
        send(config("hexwep", "wep", "0123456789"));
        assertEquals("0123456789", network("hexwep").wepKeys[0]);
        send(config("wep", "WEP", "abcde"));
        assertEquals("\"abcde\"", network("wep").wepKeys[0]);
        // The enterprise extras map onto WifiEnterpriseConfig: eapType ttls to Eap.TTLS,
        // phase2Type mschapv2 to Phase2.MSCHAPV2, and identity and anonymous are copied as given.
        send(config("eap", "802.1x eap", "pw").putExtra("identity", "user").putExtra("eapType", "ttls")
                .putExtra("phase2Type", "mschapv2").putExtra("anonymous", "anon"));
        WifiEnterpriseConfig eap = network("eap").enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.TTLS, eap.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, eap.getPhase2Method());
        assertEquals("user", eap.getIdentity());
        assertEquals("anon", eap.getAnonymousIdentity());
        assertTrue(network("eap").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
    }

    @Test
    public void refusedConfigsAddNothing() {
        // Each send is refused for a different reason: an EAP config without an identity, a static
        // address with an octet above 255, an unknown security name, and any config while Wi-Fi is
        // off. The empty list shows none of them left a partial entry.
        send(config("noid", "802.1X EAP", "pw"));
        send(config("badip", "none", null).putExtra("dhcp", false).putExtra("ip", "10.1.2.300"));
        send(config("odd", "wpa3", "pw"));
        wifi.setWifiEnabled(false);
        send(config("off", "none", null));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void refusedConfigKeepsTheSavedNetwork() {
        // A refused config for an ssid that is already saved must leave it unchanged; the WPA
        // passphrase surviving both refused sends shows nothing was removed first.
        send(config("kept", "wpa", "secret12"));
        send(config("kept", "802.1X EAP", "pw"));
        send(config("kept", "wpa3", "pw"));
        assertEquals("\"secret12\"", network("kept").preSharedKey);
    }

    @Test
    public void configFromAnUnprivilegedSenderIsIgnored() {
        // Revoking after the services have started is enough, so the sender's permission is
        // checked for each broadcast, not at start.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        send(config("other", "none", null));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void bootCompletedSendsTheDefaultConfigs() throws Exception {
        // Two config entries: a WPA one and an open one with an explicit dhcp element.
        files.write("/unrecoverable/xml/def_wifi_config.xml", "<wifi><config><ssid>boot1</ssid><security>wpa</security><password>pass1234</password>"
                + "</config><config><ssid>boot2</ssid><security>none</security><dhcp>true</dhcp></config></wifi>");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot configs arrive asynchronously, so the test polls up to 200 rounds of 10 ms,
        // about two seconds, idling the looper each time, until boot2, the last config, is
        // present.
        for (int i = 0; i < 200 && network("boot2") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("\"pass1234\"", network("boot1").preSharedKey);
        assertNotNull(network("boot2"));
    }
}
