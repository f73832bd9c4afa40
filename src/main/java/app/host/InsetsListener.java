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
        activity.safeBottom = 0;
        activity.safeRight = 0;
        activity.safeTop = 0;
        activity.safeLeft = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A union of types yields the largest inset per edge across those types, e.g. a 24px
            // cutout top with a 48px gesture top gives safeTop 48.
            Insets systemBars = insets.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.systemGestures() | WindowInsets.Type.captionBar());
            activity.safeLeft = systemBars.left;
            activity.safeTop = systemBars.top;
            activity.safeRight = systemBars.right;
            activity.safeBottom = systemBars.bottom;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = insets.getDisplayCutout();
                // With no cutout, the zeros from the reset stay in place.
                if (cutout != null) {
                    activity.safeLeft = cutout.getSafeInsetLeft();
                    activity.safeTop = cutout.getSafeInsetTop();
                    activity.safeRight = cutout.getSafeInsetRight();
                    activity.safeBottom = cutout.getSafeInsetBottom();
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Insets gestures = insets.getSystemGestureInsets();
                // Max per edge keeps a deep cutout from being shrunk by a smaller gesture inset,
                // e.g. cutout left 0 and gesture left 30 give 30.
                activity.safeLeft = Math.max(activity.safeLeft, gestures.left);
                activity.safeTop = Math.max(activity.safeTop, gestures.top);
                activity.safeRight = Math.max(activity.safeRight, gestures.right);
                activity.safeBottom = Math.max(activity.safeBottom, gestures.bottom);
            }
        }
        // Applied only once all four edges are set; the insets are returned unchanged.
        this.activity.applySafeAreaInsets();
        return insets;
    }
}
