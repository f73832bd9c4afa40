/*
 * Denies every web permission request, such as camera or microphone access, made by pages in the
 * WebView.
 */
package app.host;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

public final class PermissionDenyingChromeClient extends WebChromeClient {
    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }
}
