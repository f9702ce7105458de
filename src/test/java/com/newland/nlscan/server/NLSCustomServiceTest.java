/*
 * Robolectric tests of the calls that apps make on NLSCustomService through NLSCustomManager:
 * plain and system-app installs, uninstalls, PROP.xml edits, device owner setup, and the JSON
 * backup and restore of settings. start() points persist.sys.customfilepath at a temporary folder
 * before Start.services, so files the service writes there can be read back. The manager comes
 * from the "nlscustomservice" system service. Device files created through DeviceFileTracker are
 * deleted after each test.
 */
package com.newland.nlscan.server;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.NLSCustomManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.newland.nlscan.BootSetTool;
import com.newland.nlscan.DeviceFileTracker;
import com.newland.nlscan.Start;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calls that apps make on NLSCustomService through NLSCustomManager, after the start. */
@RunWith(RobolectricTestRunner.class)
public class NLSCustomServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final DeviceFileTracker files = new DeviceFileTracker();
    private Application app;
    private Object service;
    private NLSCustomManager manager;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must be set before the services start, because the device owner file is later read from
        // this folder.
        SystemProperties.set("persist.sys.customfilepath", tmp.getRoot().getPath() + "/");
        service = Start.services(app);
        manager = (NLSCustomManager) app.getSystemService("nlscustomservice");
    }

    @After
    public void removeFiles() {
        files.removeMade();
    }

    @Test
    public void installApkResetsTheStatusAndFollowsTheReflectiveInstall() throws Exception {
        // Set to 1 through reflection, so that getInstallStatus returning 0 shows installApk reset
        // it.
        Field status = NLSCustomService.class.getDeclaredField("installStatus");
        status.setAccessible(true);
        status.setInt(service, 1);

        // Android 15's PackageManagerService has no installPackageAsUser: the code's catch answers 0.
        assertEquals(0, manager.installApk(tmp.newFile("app.apk").getPath(), "com.example.installer"));
        assertEquals(0, manager.getInstallStatus());
    }

    @Test
    public void uninstallGoesThroughPackageInstallerAndSysAppsAreListedFirst() throws Exception {
        ShadowPackageInstaller installer = shadowOf(app.getPackageManager().getPackageInstaller());
        manager.uninstallApk("com.example.one");
        // Fires the uninstall status receiver with result code 0; after idling, the service must
        // have sent UNINSTALL_PACKAGE, and broadcast() fails otherwise.
        installer.getLastUninstalledStatusReceiver("com.example.one").sendIntent(app, 0, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        broadcast("nlscan.action.UNINSTALL_PACKAGE");

        File list = files.track("/unrecoverable/xml/pms_sysapp_removable_newland_list.txt");
        File flag = files.track("/unrecoverable/xml/flag_removable_file_change");
        // The comma list is written one name per line with no trailing newline, the change flag
        // file is created, and each package gets its own uninstall.
        manager.uninstallSysApps("com.example.two,com.example.three");
        assertEquals("com.example.two\ncom.example.three", read(list));
        assertTrue(flag.isFile());
        assertNotNull(installer.getLastUninstalledStatusReceiver("com.example.two"));
        assertNotNull(installer.getLastUninstalledStatusReceiver("com.example.three"));
    }

    @Test
    public void installApkAsSysAppInstallsSilentlyAndReportsProgressAndResult() throws Exception {
        File apk = tmp.newFile("Scanner.apk");
        Files.write(apk.toPath(), "apk bytes".getBytes(StandardCharsets.UTF_8));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();

        // Without INSTALL_PACKAGES the call returns false, as the rights test below shows.
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        // The map key " ScanApp " is trimmed and lower-cased into the uid "scanapp" that the
        // broadcasts carry.
        assertTrue(manager.installApkAsSysApp(Collections.singletonMap(" ScanApp ", apk.getPath())));
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        // The host reports the session's progress; Robolectric finishes a committed session itself.
        for (PackageInstaller.SessionCallback callback : shadowOf(installer).getAllSessionCallbacks()) {
            callback.onProgressChanged(sessions.get(0).getSessionId(), 0.5f);
        }
        shadowOf(Looper.getMainLooper()).idle();

        Intent progress = broadcast("nlscan.action.INSTALL_RESULT_PROGRESS");
        assertEquals("scanapp", progress.getStringExtra("uid"));
        assertEquals(0.5f, progress.getFloatExtra("progress", 0f), 0f);
        Intent result = broadcast("nlscan.action.INSTALL_RESULT");
        assertEquals("scanapp", result.getStringExtra("uid"));
        assertEquals(1, result.getIntExtra("install.result.extra.status", -1));
    }

    @Test
    public void setCurrentModuleUpdatesOrCreatesThePropNode() throws Exception {
        // Starts with a single PROP node for the scan module, whose type attribute is "a".
        File prop = files.write("/unrecoverable/xml/PROP.xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><PROPS><PROP name=\"persist.sys.scan.module\" type=\"a\">OLD</PROP></PROPS>");

        // The names and values are parallel comma lists, so the existing node gets type="b" and
        // version="2" and the text EM3296.
        assertTrue(manager.setCurrentModule("EM3296", "type,version", "b,2", "persist.sys.scan.module"));
        // A name with no matching node appends a new PROP; the empty value still creates the
        // vendor attribute.
        assertTrue(manager.setCurrentModule("SE4710", "vendor", "", "persist.sys.scan.engine"));
        // An empty module is rejected and the file is left alone, so there are still two nodes.
        assertFalse(manager.setCurrentModule("", "type", "c", "persist.sys.scan.module"));

        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(prop)
                .getElementsByTagName("PROP");
        assertEquals(2, nodes.getLength());
        Element module = (Element) nodes.item(0);
        assertEquals("EM3296", module.getTextContent());
        assertEquals("b", module.getAttribute("type"));
        assertEquals("2", module.getAttribute("version"));
        Element engine = (Element) nodes.item(1);
        assertEquals("persist.sys.scan.engine", engine.getAttribute("name"));
        assertEquals("SE4710", engine.getTextContent());
        assertTrue(engine.hasAttribute("vendor"));
    }

    @Test
    public void setDeviceOwnerSetsThePropertiesAndWritesTheOwnerFile() throws Exception {
        // Without this permission setDeviceOwner throws, as the next test shows.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_DEVICE_ADMINS);
        assertTrue(manager.setDeviceOwner("com.example.mdm", "com.example.mdm/.AdminReceiver"));

        assertEquals("com.example.mdm", SystemProperties.get("persist.sys.nls.mdmpkgs"));
        assertEquals("com.example.mdm", SystemProperties.get("persist.sys.ownerapp"));
        // Named device_owner_2_ plus the package name with dots turned into underscores, written
        // in the custom file folder.
        File file = new File(tmp.getRoot(), "device_owner_2_com_example_mdm.xml");
        Element owner = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName("device-owner").item(0);
        assertEquals("com.example.mdm", owner.getAttribute("package"));
        assertEquals("com.example.mdm/.AdminReceiver", owner.getAttribute("component"));
    }

    @Test
    public void deviceOwnerAndSysAppInstallNeedTheCallersRights() throws Exception {
        // Without the permission nothing is written and the owner property stays empty.
        assertThrows(SecurityException.class, () -> manager.setDeviceOwner("com.example.mdm", "com.example.mdm/.A"));
        assertEquals("", SystemProperties.get("persist.sys.ownerapp"));
        File apk = tmp.newFile("Evil.apk");
        // Without INSTALL_PACKAGES the install is refused before any session is opened.
        assertFalse(manager.installApkAsSysApp(Collections.singletonMap("Evil", apk.getPath())));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void settingsDataRoundTrip() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Settings.System.putString(resolver, "screen_off_timeout", "60000");
        Settings.Global.putString(resolver, "auto_time", "1");
        Settings.Secure.putString(resolver, "nls_backup_test", "kept");

        // The request names keys per namespace; the returned string is later fed back unchanged to
        // restore those values.
        String data = manager.getNLSSystemSettingsData(
                "{\"system\":[\"screen_off_timeout\"],\"global\":[\"auto_time\"],\"secure\":[\"nls_backup_test\"]}");
        Settings.System.putString(resolver, "screen_off_timeout", "15000");
        Settings.Global.putString(resolver, "auto_time", "0");
        Settings.Secure.putString(resolver, "nls_backup_test", "changed");

        // Restoring reports result true in its JSON answer and puts back all three values that
        // were changed in between.
        assertTrue(new JSONObject(manager.setNLSSystemSettingsData(data)).getBoolean("result"));
        assertEquals("60000", Settings.System.getString(resolver, "screen_off_timeout"));
        assertEquals("1", Settings.Global.getString(resolver, "auto_time"));
        assertEquals("kept", Settings.Secure.getString(resolver, "nls_backup_test"));
        // Input that is not JSON gives null rather than an exception.
        assertNull(manager.getNLSSystemSettingsData("not json"));
    }

    @Test
    public void settingsDataFileEntryIsCopiedByTheBootSetToolFileManager() throws Exception {
        // The files entry is copied by the BootSetTool file manager, so it must be installed; the
        // copy runs on the main looper, hence the idle below.
        BootSetTool.install(app);
        File src = tmp.newFile("backup.xml");
        Files.write(src.toPath(), "<backup/>".getBytes(StandardCharsets.UTF_8));
        File dst = new File(tmp.getRoot(), "restored.xml");

        manager.setNLSSystemSettingsData("{\"files\":[{\"src\":\"" + src + "\",\"dst\":\"" + dst + "\"}]}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<backup/>", read(dst));
    }

    /**
     * Returns the first matching broadcast and throws when there is none, so a call is itself an
     * assertion.
     */
    private Intent broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
