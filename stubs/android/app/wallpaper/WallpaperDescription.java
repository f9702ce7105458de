// Stand-in for the host: the Android 16 class that Robolectric 4.18.1's ShadowWallpaperManager names in its signatures (android-all 15 lacks it).
package android.app.wallpaper;

/** Only named, never built: WallpaperManager's shadow loads once this class resolves. */
public final class WallpaperDescription {
    private WallpaperDescription() {
    }
}
