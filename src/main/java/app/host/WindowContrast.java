/*
 * Turns off the contrast scrim the system draws behind the status bar and the navigation bar of a
 * given window.
 */
package app.host;

import android.view.Window;

public abstract class WindowContrast {
    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void disableNavigationBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
