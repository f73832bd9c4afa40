/*
 * The app's start under Robolectric: runs the real MainActivity, then does the WebView engine's
 * part for the URL it loaded and for each URL in the "urls" property, handing each request to the
 * installed WebViewClient and printing URL, status, MIME type and body length.
 */
package ca.ixbevel.game;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws IOException {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WebView webView = activity.webView;
    final List<String> urls = new ArrayList<>();
    urls.add(shadowOf(webView).getLastLoadedUrl());
    final String given = System.getProperty("urls", "").trim();
    if (!given.isEmpty()) urls.addAll(Arrays.asList(given.split("\\s+")));
    for (final String url : urls) {
      final WebResourceResponse response =
          shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(url, true));
      // A response built without a status is served by the engine as 200.
      final int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
      System.out.println(url + " -> " + status + " " + response.getMimeType()
          + ", " + body(response).length + " bytes");
    }
  }

  /** The body of a response, empty when it has no data. */
  static byte[] body(final WebResourceResponse response) throws IOException {
    return response.getData() == null ? new byte[0] : response.getData().readAllBytes();
  }

  /** A GET request for url, as the WebView engine would hand it to a client. */
  static WebResourceRequest request(final String url, final boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
