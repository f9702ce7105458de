/*
 * Exercises the receiver commands that set the boot animation, wallpaper, boot logo and module
 * properties, each taking either a file path or a preset name. Copies into /unrecoverable go
 * through the boot-set-tool app's file manager, so BootSetTool.install must run before
 * Start.services for those commands to have any effect. The boot logo command instead starts the
 * app's copy service, and SET_MODULE rewrites PROP.xml. Each outcome is checked on the files
 * written and on the persist.sys state property that names the chosen source.
 */
package com.newland.nlscan.server;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemProperties;

import com.newland.nlscan.BootSetTool;
import com.newland.nlscan.DeviceFileTracker;
import com.newland.nlscan.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The commands whose files go through the boot-set-tool app's file manager. */
@RunWith(RobolectricTestRunner.class)
public class NLSCustomReceiverFilesTest {
    private final DeviceFileTracker files = new DeviceFileTracker();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        files.removeMade();
    }

    /**
     * Encodes a 4 by 3 opaque green bitmap at quality 100, giving real PNG or JPEG bytes whose
     * width the wallpaper check can read back.
     */
    private byte[] image(Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff00ff00);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    /** Sends the command and lets the receiver bind the file manager and retry a second later. */
    private void send(String action, String fileName) {
        app.sendBroadcast(new Intent(action).putExtra("FULL_FILENAME", fileName));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void bootAnimationCustomGoogleAndNewland() throws Exception {
        BootSetTool.install(app);
        Start.services(app);
        files.track("/unrecoverable/ui/set_bootanimation_android");
        File target = files.track("/unrecoverable/ui/bootanimation.zip");
        File zip = files.write("/cache/test/anim.zip", "zip bytes");
        // A preset name instead of a path creates the set_bootanimation_android marker and records
        // the preset in persist.sys.bootanimstate.
        send("nlscan.action.SET_BOOTANIMATION", "GOOGLE_BOOTANIMATION");
        assertTrue(new File("/unrecoverable/ui/set_bootanimation_android").exists());
        assertEquals("google", SystemProperties.get("persist.sys.bootanimstate"));
        // A real path is copied byte for byte to bootanimation.zip, which also removes the marker
        // and records custom.
        send("nlscan.action.SET_BOOTANIMATION", zip.getPath());
        assertArrayEquals("zip bytes".getBytes(), Files.readAllBytes(target.toPath()));
        assertFalse(new File("/unrecoverable/ui/set_bootanimation_android").exists());
        assertEquals("custom", SystemProperties.get("persist.sys.bootanimstate"));
        // The other preset deletes the copied animation rather than writing one.
        send("nlscan.action.SET_BOOTANIMATION", "NEWLAND_BOOTANIMATION");
        assertFalse(target.exists());
        assertEquals("newland", SystemProperties.get("persist.sys.bootanimstate"));
    }

    @Test
    public void withoutTheBootSetToolNothingIsCopied() throws Exception {
        Start.services(app);
        files.track("/unrecoverable/ui/bootanimation.zip");
        File zip = files.write("/cache/test/anim.zip", "zip bytes");
        // Without BootSetTool.install there is no file manager to copy through, so neither command
        // writes a file or a state property.
        send("nlscan.action.SET_BOOTANIMATION", zip.getPath());
        send("nlscan.action.SET_WALLPAPER", "NEWLAND_WALLPAPER");
        assertFalse(new File("/unrecoverable/ui/bootanimation.zip").exists());
        assertEquals("", SystemProperties.get("persist.sys.bootanimstate"));
        assertEquals("", SystemProperties.get("persist.sys.wallpaperstate"));
    }

    @Test
    public void wallpaperPngIsConvertedJpgCopiedAndPresetsApplied() throws Exception {
        BootSetTool.install(app);
        Start.services(app);
        WallpaperManager wallpapers = WallpaperManager.getInstance(app);
        File target = files.track("/unrecoverable/default_wallpaper.jpg");
        File png = files.write("/cache/test/w.png", image(Bitmap.CompressFormat.PNG));
        // A PNG source is re-encoded: the copy starts with the JPEG start-of-image bytes 0xFF
        // 0xD8, and the wallpaper itself is set from the 4-pixel-wide image.
        send("nlscan.action.SET_WALLPAPER", png.getPath());
        byte[] jpeg = Files.readAllBytes(target.toPath());
        assertEquals(0xff, jpeg[0] & 0xff);
        assertEquals(0xd8, jpeg[1] & 0xff);
        assertEquals("custom", SystemProperties.get("persist.sys.wallpaperstate"));
        assertEquals(4, shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());

        byte[] jpg = image(Bitmap.CompressFormat.JPEG);
        // A JPEG source is copied unchanged.
        send("nlscan.action.SET_WALLPAPER", files.write("/cache/test/w.jpg", jpg).getPath());
        assertArrayEquals(jpg, Files.readAllBytes(target.toPath()));

        files.write("/unrecoverable/media/wallpaper/default_wallpaper-google.png", image(Bitmap.CompressFormat.PNG));
        // Deleting the target first means the next check proves that the preset was written anew,
        // again converted from PNG to JPEG.
        target.delete();
        send("nlscan.action.SET_WALLPAPER", "GOOGLE_WALLPAPER");
        assertEquals(0xd8, Files.readAllBytes(target.toPath())[1] & 0xff);
        assertEquals("google", SystemProperties.get("persist.sys.wallpaperstate"));

        files.write("/unrecoverable/media/wallpaper/default_wallpaper-newland.jpg", jpg);
        // This preset removes the custom copy even though its own JPEG file exists.
        send("nlscan.action.SET_WALLPAPER", "NEWLAND_WALLPAPER");
        assertFalse(target.exists());
        assertEquals("newland", SystemProperties.get("persist.sys.wallpaperstate"));
    }

    @Test
    public void bootLogoStartsTheCopyServiceWithSourceAndLogoPartition() throws Exception {
        // No BootSetTool.install here: the logo command starts the copy service by action and
        // package, with the logo partition as destination.
        Start.services(app);
        send("nlscan.action.SET_BOOTLOGO", "/cache/test/logo.bin");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("nlscan.intent.action.COPY_SDFILE_SERVICE", started.getAction());
        assertEquals("com.nlscan.bootsettool", started.getPackage());
        assertEquals("/cache/test/logo.bin", started.getStringExtra("src_file"));
        assertEquals("/dev/block/bootdevice/by-name/logo", started.getStringExtra("dst_file"));

        send("nlscan.action.SET_BOOTLOGO", "GOOGLE_LOGO"); // no logo of that name on this device
        assertNull(shadowOf(app).getNextStartedService());
        // Once the preset's file exists, its path becomes the service's source.
        File newland = files.write("/unrecoverable/media/logo/newland_logo.bin", "logo");
        send("nlscan.action.SET_BOOTLOGO", "NEWLAND_LOGO");
        assertEquals(newland.getPath(), shadowOf(app).getNextStartedService().getStringExtra("src_file"));
    }

    @Test
    public void moduleUpdatesOrAddsThePropNode() throws Exception {
        Start.services(app);
        File prop = files.write("/unrecoverable/xml/PROP.xml",
                "<PROPS><PROP name=\"scan\">old</PROP></PROPS>");
        // Both commands are queued before a single idle, so they run in order against the same
        // file. PROP_NAME persist.sys.scan updates the existing node named scan. The
        // comma-separated ATTR_NAME entries pair by position with ATTR_VALUE, so b gets an empty
        // value.
        app.sendBroadcast(new Intent("nlscan.action.SET_MODULE").putExtra("NAME", "new")
                .putExtra("PROP_NAME", "persist.sys.scan").putExtra("ATTR_NAME", "a,b").putExtra("ATTR_VALUE", "1"));
        // No node is named other, so a new one is added with m2 as its text.
        app.sendBroadcast(new Intent("nlscan.action.SET_MODULE").putExtra("NAME", "m2").putExtra("PROP_NAME", "other"));
        shadowOf(Looper.getMainLooper()).idle();
        String xml = new String(Files.readAllBytes(prop.toPath()));
        assertTrue(xml, xml.contains("<PROP a=\"1\" b=\"\" name=\"scan\">new</PROP>"));
        assertTrue(xml, xml.contains("<PROP name=\"other\">m2</PROP>"));
    }
}
