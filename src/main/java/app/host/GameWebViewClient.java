/*
 * Steers WebView navigation and loading for the game. Mailto links to the support address open an
 * email app, other URLs are mapped to bundled assets through MainActivity, and every request is
 * served through resolveAsset. After each page load it reapplies safe-area insets and re-pauses
 * the game if the activity is paused. If the renderer process dies, it tears down the WebView and
 * offers a dialog to reopen or close.
 */
package app.host;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import ca.ixbevel.game.MainActivity;
import ca.ixbevel.game.R;

public final class GameWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public GameWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri mainUri = request.getUrl();
        // Main-frame mailto links are always consumed; only a recipient equal to the support
        // address, ignoring case, starts an email app.
        if (request.isForMainFrame() && "mailto".equals(mainUri.getScheme())) {
            // Drops any query part, e.g. a scheme-specific part of "a?subject=b" gives "a".
            String recipient = mainUri.getSchemeSpecificPart().split("\\?", 2)[0];
            if (activity.getString(R.string.support_email).equalsIgnoreCase(recipient)) {
                // The game is paused before control passes to another app.
                activity.pauseGame();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_SENDTO, mainUri));
                } catch (ActivityNotFoundException e) {
                    // With no app able to handle SENDTO, the support address is shown in a toast
                    // instead.
                    Toast.makeText(activity, activity.getString(R.string.support_email), Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        Uri assetUri = MainActivity.toAssetUri(mainUri);
        // Falls through when the URL has no asset mapping, is not in the main frame, or is already
        // in its asset form; mapped URLs then load normally and unmapped ones are blocked.
        if (assetUri == null || !request.isForMainFrame() || assetUri.equals(mainUri)) {
            return assetUri == null;
        }
        // A main-frame URL whose asset form differs is redirected to that form, and the original
        // navigation is cancelled.
        view.loadUrl(assetUri.toString());
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Every request, subresources included, goes through resolveAsset; a null result lets the
        // WebView load it normally.
        return MainActivity.resolveAsset(this.activity, request.getUrl());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.applySafeAreaInsets();
        // A page that finishes loading while the activity is paused is paused as well.
        if (activity.paused) {
            activity.pauseGame();
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Detaches and destroys the dead WebView, then nulls the field so code that checks for
        // null, such as PauseTimersTask, skips it.
        if (activity.webView != null) {
            ((FrameLayout) activity.webView.getParent()).removeView(activity.webView);
            activity.webView.destroy();
            activity.webView = null;
        }
        // No dialog if the activity is already finishing; the dialog cannot be cancelled, so the
        // user must choose Reopen or Close.
        if (!this.activity.isFinishing()) {
            new AlertDialog.Builder(this.activity).setTitle("Reopen IXBEVEL").setMessage("Android stopped the game renderer. Reopen IXBEVEL to continue.").setPositiveButton("Reopen", new DialogClickListener(this, 0)).setNegativeButton("Close", new DialogClickListener(this, 1)).setCancelable(false).show();
        }
        // Returning true reports the crash as handled, so the system does not kill the app
        // process.
        return true;
    }
}
