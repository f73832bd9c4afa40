/*
 * Recomputes the activity's four safe-area insets each time the window insets change, then has the
 * activity apply them. All four are reset to zero first, so a branch that finds nothing leaves no
 * stale margins. On API 30 and up one combined query covers cutout, gesture and caption areas.
 * Older versions build a similar result from the cutout (API 28 and up) and the gesture insets
 * (API 29 and up).
 */
package app.host;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import ca.ixbevel.game.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public InsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        MainActivity activity = this.activity;
        activity.safeBottom = 0;
        activity.safeRight = 0;
        activity.safeTop = 0;
        activity.safeLeft = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A union of types yields the largest inset per edge across those types, e.g. a 24px
            // cutout top with a 48px gesture top gives safeTop 48.
            Insets systemBars = insets.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.systemGestures() | WindowInsets.Type.captionBar());
            MainActivity activity2 = this.activity;
            activity2.safeLeft = systemBars.left;
            activity2.safeTop = systemBars.top;
            activity2.safeRight = systemBars.right;
            activity2.safeBottom = systemBars.bottom;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = insets.getDisplayCutout();
                // With no cutout, the zeros from the reset stay in place.
                if (cutout != null) {
                    MainActivity activity3 = this.activity;
                    activity3.safeLeft = cutout.getSafeInsetLeft();
                    activity3.safeTop = cutout.getSafeInsetTop();
                    activity3.safeRight = cutout.getSafeInsetRight();
                    activity3.safeBottom = cutout.getSafeInsetBottom();
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Insets gestures = insets.getSystemGestureInsets();
                MainActivity activity4 = this.activity;
                // Max per edge keeps a deep cutout from being shrunk by a smaller gesture inset,
                // e.g. cutout left 0 and gesture left 30 give 30.
                activity4.safeLeft = Math.max(activity4.safeLeft, gestures.left);
                MainActivity activity5 = this.activity;
                activity5.safeTop = Math.max(activity5.safeTop, gestures.top);
                MainActivity activity6 = this.activity;
                activity6.safeRight = Math.max(activity6.safeRight, gestures.right);
                MainActivity activity7 = this.activity;
                activity7.safeBottom = Math.max(activity7.safeBottom, gestures.bottom);
            }
        }
        // Applied only once all four edges are set; the insets are returned unchanged.
        this.activity.applySafeAreaInsets();
        return insets;
    }
}
