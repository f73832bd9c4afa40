/*
 * Receives the string result of a JavaScript evaluation on the activity's WebView and acts on it
 * according to mode.
 */
package app.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import ca.ixbevel.game.MainActivity;

public final class ScriptResultCallback implements ValueCallback<String> {
    public final int mode;
    public final MainActivity activity;

    public ScriptResultCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String value) {
        // Mode 0 pauses timers only if the activity is still paused; every other mode treats the
        // result as the page's answer to a back request.
        switch (this.mode) {
            default:
                // Cleared before the result is checked, so any outcome lets a later back press
                // start a new request.
                activity.backPending = false;
                // Only the exact string "true" keeps the activity open; any other result, null
                // included, finishes it unless it is already finishing.
                if (!"true".equals(value) && !activity.isFinishing()) {
                    activity.finish();
                }
                return;
            case 0:
                if (activity.paused) {
                    WebView view = activity.webView;
                    if (view != null) {
                        view.pauseTimers();
                    }
                }
                return;
        }
    }
}
