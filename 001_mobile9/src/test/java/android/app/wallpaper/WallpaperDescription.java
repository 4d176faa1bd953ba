package android.app.wallpaper;

/**
 * Test-host shim, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 (API 36) class
 * in method signatures, and the API 35 framework the tests run on lacks it, so every WallpaperManager call failed
 * with ClassNotFoundException. Only the name is needed; nothing on API 35 creates one.
 */
public final class WallpaperDescription {
    /**
     * Private: only the class name has to resolve, and nothing creates one.
     */
    private WallpaperDescription() {
    }
}
