/*
 * Covers the network name list from both ends. A networkmanage broadcast, handled on
 * NetworkManageThread, stores domains and IPs as rows, sets the mode property and the change flag,
 * and rewrites the name list file, and boot rebuilds that file from the rows.
 * NetworkManagerEx.isAddrValid checks addresses against the file, rereads it when the change flag
 * is set and clears the flag by a setprop broadcast. Statics in both classes are reset around each
 * test.
 */
package com.newland.nlscan.network;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import com.newland.nlscan.Start;
import com.newland.nlscan.common.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.WRITE_SECURE_SETTINGS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkManageTest {
    private static final File DIR = new File("/unrecoverable");
    private static final File LIST = new File(DIR, "namelist.txt");
    private static final File DB_DIR = new File("/data/netmanage");
    private Context app;
    /**
     * Both flags let tearDown remove only directories this test made, leaving ones that already
     * existed.
     */
    private boolean madeDir;
    private boolean madeDbDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        madeDir = DIR.mkdirs();
        // Checked before the run, so tearDown deletes the database directory only if it was
        // missing at the start.
        madeDbDir = !DB_DIR.exists();
        LIST.delete();
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        LIST.delete();
        if (madeDir) {
            DIR.delete();
        }
        for (String name : new String[] {"usrsettings.db", "usrsettings.db-journal"}) {
            new File(DB_DIR, name).delete();
        }
        if (madeDbDir) {
            DB_DIR.delete();
        }
        resetStatics();
    }

    private static void resetStatics() throws Exception {
        // Clearing the cached checker and the manager state makes the next init look up the custom
        // manager again instead of reusing one from this test.
        ReflectionHelpers.setStaticField(NLScanNetworkMnager.class, "addrCheckUtil", null);
        NetworkManagerEx ex = NetworkManagerEx.getInstance();
        ReflectionHelpers.setField(ex, "mRequestedManager", false);
        ReflectionHelpers.setField(ex, "mNLSCustomManager", null);
    }

    private void send(Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast work runs on NetworkManageThread instances, so the helper waits up to ten
        // seconds for each to finish before the caller reads the file.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkManageThread) {
                thread.join(10000);
            }
        }
    }

    private static Intent manage(String policy, String domains, String ips, String operation) {
        return new Intent("nlscan.action.networkmanage").putExtra("def_policy", policy)
                .putExtra("domain_list", domains).putExtra("ip_list", ips).putExtra("operation", operation);
    }

    private static String list() throws Exception {
        return new String(Files.readAllBytes(LIST.toPath()));
    }

    @Test
    public void manageBroadcastKeepsRowsModeAndNameList() throws Exception {
        NLScanNetworkMnager.addWhitelistManager(null, app);
        // only a sender that may change secure settings reaches the list
        send(manage("accept", "example.com", null, "add"));
        // Without WRITE_SECURE_SETTINGS the add is dropped and no file is written.
        assertFalse(LIST.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_SECURE_SETTINGS);

        // Schemes are stripped, so the two URLs become example.com and test.org; the file lists
        // the IP first, then the domains, one per line.
        send(manage("accept", "http://example.com,https://test.org", "192.0.2.1", "add"));
        assertEquals("1", SystemProperties.get("persist.sys.netmngmode"));
        assertEquals("true", SystemProperties.get("persist.sys.nls.netdatachange"));
        assertEquals("192.0.2.1\nexample.com\ntest.org", list());
        // getList(1) returns just the two domains, without the IP.
        assertEquals(Arrays.asList("example.com", "test.org"), new DataSource(app).getList(1));

        send(manage("accept", "test.org", null, "delete"));
        assertEquals("192.0.2.1\nexample.com", list());

        // rewritten from the rows at boot
        LIST.delete();
        // Boot rebuilds the deleted file from the stored rows, giving the same two lines as
        // before.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("192.0.2.1\nexample.com", list());

        // another policy, or reset, starts from an empty list
        send(manage("drop", "other.net", null, "add"));
        // A different policy sets mode 2 and drops the earlier entries, so only the new domain
        // remains.
        assertEquals("2", SystemProperties.get("persist.sys.netmngmode"));
        assertEquals("other.net", list());
        send(manage("drop", null, "198.51.100.7", "reset"));
        // A reset also drops earlier entries, leaving only the IP it carries.
        assertEquals("198.51.100.7", list());
    }

    @Test
    public void isAddrValidFromTheServiceChecksTheNameList() throws Exception {
        try (FileWriter writer = new FileWriter(LIST)) {
            writer.write("www.example.com\n\n198.51.100.7\n");
        }
        Start.services(app);
        NetworkManagerEx ex = NetworkManagerEx.getInstance().init(app);

        // accept mode: the list names what is refused
        SystemProperties.set("persist.sys.netmngmode", "1");
        assertFalse(ex.isAddrValid("http://mail.example.com/index.html"));
        // The listed IP still matches with a port in the address.
        assertFalse(ex.isAddrValid("http://198.51.100.7:8080/"));
        assertTrue(ex.isAddrValid("https://example.org/"));
        // otherwise it names what is allowed
        SystemProperties.set("persist.sys.netmngmode", "2");
        assertTrue(ex.isAddrValid("http://example.com"));
        assertFalse(ex.isAddrValid("https://example.org/"));

        // a changed list is read again and the change flag cleared by broadcast
        try (FileWriter writer = new FileWriter(LIST)) {
            writer.write("example.org");
        }
        SystemProperties.set("persist.sys.nls.netdatachange", "true");
        // With the change flag set, the new file is read first, so example.org is now allowed in
        // mode 2.
        assertTrue(ex.isAddrValid("https://example.org/"));
        // a bare domain allows neither its top-level domain nor a path or query naming it
        assertFalse(ex.isAddrValid("https://other.org/"));
        assertFalse(ex.isAddrValid("https://other.net/?q=example.org"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The flag is cleared through the last broadcast sent, a setprop action carrying the key
        // and the value false.
        Intent reload = sent.get(sent.size() - 1);
        assertEquals("nlscan.action.setprop", reload.getAction());
        assertEquals("persist.sys.nls.netdatachange", reload.getStringExtra("key"));
        assertEquals("false", reload.getStringExtra("value"));

        // the gms build checks nothing
        SystemProperties.set("persist.sys.scan.gms", "1");
        // Setting persist.sys.scan.gms to 1 makes every address pass, even one the current list
        // does not allow.
        assertTrue(ex.isAddrValid("http://example.com"));
    }

    @Test
    public void withoutTheServiceEveryAddressPasses() {
        // init(null) leaves no service to ask, so the check lets the address through.
        assertTrue(NetworkManagerEx.getInstance().init(null).isAddrValid("http://example.com"));
    }
}
