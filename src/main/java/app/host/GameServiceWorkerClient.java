/*
 * Sends requests made by service workers through the same resolveAsset lookup that
 * GameWebViewClient uses, so worker fetches get the same bundled assets as page requests.
 */
package app.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import ca.ixbevel.game.MainActivity;

public final class GameServiceWorkerClient extends ServiceWorkerClient {
    public final MainActivity activity;

    public GameServiceWorkerClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return MainActivity.resolveAsset(this.activity, request.getUrl());
    }
}
