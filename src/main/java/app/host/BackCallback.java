/*
 * Passes each back event delivered through the dispatcher straight to the activity's handleBack
 * method.
 */
package app.host;

import android.window.OnBackInvokedCallback;

import ca.ixbevel.game.MainActivity;

public final class BackCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        this.activity.handleBack();
    }
}
