/*
 * Runnable whose mode picks its job: mode 0 reapplies the activity's safe-area insets, and any
 * other mode pauses the WebView's JavaScript timers.
 */
package app.host;

import android.webkit.WebView;

import ca.ixbevel.game.MainActivity;

public final class PauseTimersTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public PauseTimersTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.applySafeAreaInsets();
                return;
            default:
                // Reads paused when the task runs, not when it was built, so a resume before the
                // run leaves timers going; a null webView is skipped.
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
