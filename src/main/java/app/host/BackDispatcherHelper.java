/*
 * Registers a BackCallback at default priority so that system back events reach the activity
 * through it.
 */
package app.host;

import android.window.OnBackInvokedDispatcher;

public abstract class BackDispatcherHelper {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
