/*
 * Robolectric tests of MainActivity that drive the activity through a lifecycle controller and act
 * for the WebView engine by calling the installed WebViewClient, WebChromeClient and
 * service-worker client directly. Requests are built with Start.request and bodies are read with
 * Start.body, so expected bytes come straight from the packaged asset. Each test starts from
 * setUp's freshly resumed activity, and it checks the page's effects through the last URL loaded
 * and the last script evaluated on the ShadowWebView.
 */
package ca.ixbevel.game;

import static ca.ixbevel.game.Start.body;
import static ca.ixbevel.game.Start.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import shadows.ShadowServiceWorkerController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String INDEX = "https://appassets.androidplatform.net/assets/www/index.html";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private WebViewClient client;

  @Before
  public void setUp() {
    // setup() runs the activity through create, start and resume, so the WebView has already
    // loaded its first URL when a test begins.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.webView;
    // The client is read once here, so a test that replaces the WebView keeps calling the first
    // view's client.
    client = web().getWebViewClient();
  }

  private ShadowWebView web() {
    return shadowOf(webView);
  }

  /**
   * Passes mainFrame as false, so each served URL is handled as a subresource request rather than
   * a navigation.
   */
  private WebResourceResponse serve(final String url) {
    return client.shouldInterceptRequest(webView, request(url, false));
  }

  /**
   * Checks the one fixed response that every rejected URL is expected to get: a 404 status, plain
   * text and a fixed message.
   */
  private static void assertNotFound(final WebResourceResponse response) throws IOException {
    assertEquals(404, response.getStatusCode());
    assertEquals("text/plain", response.getMimeType());
    assertEquals("Local IXBEVEL asset unavailable.", new String(body(response), StandardCharsets.UTF_8));
  }

  /**
   * Reads the packaged file directly, giving the exact bytes that a served index page must match.
   */
  private byte[] indexBytes() throws IOException {
    try (InputStream in = activity.getAssets().open("www/index.html")) {
      return in.readAllBytes();
    }
  }

  @Test
  public void startLoadsTheIndexPageAndServesIt() throws IOException {
    assertEquals(INDEX, web().getLastLoadedUrl());
    assertTrue(webView.getSettings().getBlockNetworkLoads());
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    final WebResourceResponse response = serve(INDEX);
    assertEquals("text/html", response.getMimeType());
    assertTrue(Arrays.equals(indexBytes(), body(response)));
  }

  /**
   * The service-worker client comes from ShadowServiceWorkerController, whose getInstance keeps
   * one controller per test, so the settings and client that the activity installed can be
   * inspected here.
   */
  @Test
  public void servesAssetsThroughBothClients() throws IOException {
    final ShadowServiceWorkerController.Controller workers =
        (ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance();
    assertTrue(workers.settings.getBlockNetworkLoads());
    assertFalse(workers.settings.getAllowFileAccess());
    final WebResourceResponse fromWorker =
        workers.client.shouldInterceptRequest(request("https://appassets.androidplatform.net/", false));
    assertEquals("text/html", fromWorker.getMimeType());
    assertTrue(Arrays.equals(indexBytes(), body(fromWorker)));
    assertTrue(Arrays.equals(indexBytes(), body(serve("https://appassets.androidplatform.net/"))));
  }

  @Test
  public void overridesMimeTypesByRequestPath() {
    final String[][] cases = {
      {"game.wasm", "application/wasm"}, {"js/app.js", "text/javascript"},
      {"mod.mjs", "text/javascript"}, {"app.webmanifest", "application/manifest+json"},
      {"m.glb", "model/gltf-binary"}, {"m.gltf", "model/gltf+json"}, {"t.ktx2", "image/ktx2"},
    };
    for (final String[] c : cases) {
      // c[0] is the assertion message, so a failure names the path whose MIME type was wrong.
      assertEquals(c[0], c[1], serve("https://appassets.androidplatform.net/" + c[0]).getMimeType());
    }
  }

  @Test
  public void unopenableAssetIsEmptyAndRejectedUrlsAreNotFound() throws IOException {
    final WebResourceResponse missing = serve("https://appassets.androidplatform.net/missing.png");
    // An asset that cannot be opened still gets a response, but with no data and without the 404
    // form used for rejected URLs.
    assertNull(missing.getData());
    assertFalse(missing.getStatusCode() == 404);
    // The rejected URLs cover plain http, a foreign host, a ".." segment and a percent-encoded
    // backslash.
    assertNotFound(serve("http://appassets.androidplatform.net/"));
    assertNotFound(serve("https://example.com/assets/www/index.html"));
    assertNotFound(serve("https://appassets.androidplatform.net/assets/www/../secret"));
    assertNotFound(serve("https://appassets.androidplatform.net/a%5Cb.js"));
  }

  @Test
  public void supportMailtoPausesAndStartsEmailApp() {
    // Uppercasing the support address checks that the address is matched without regard to case.
    final String mailto = "mailto:" + activity.getString(R.string.support_email).toUpperCase() + "?subject=Hi";
    assertTrue(client.shouldOverrideUrlLoading(webView, request(mailto, true)));
    assertTrue(web().getLastEvaluatedJavascript().contains("ixbevelNative.pause"));
    final Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, intent.getAction());
    assertEquals(Uri.parse(mailto), intent.getData());

    // With checkActivities on, Robolectric throws when no activity resolves the intent, so the
    // second attempt takes the fallback path that shows the address in a toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(webView, request(mailto, true)));
    assertEquals(activity.getString(R.string.support_email), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void otherNavigationIsConsumedRedirectedOrBlocked() {
    // A mailto to any other address is still consumed, but no activity is started for it.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:someone@example.com", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(
        webView, request("https://appassets.androidplatform.net/js/app.js", true)));
    // A navigation to an asset-host path outside the prefix is expected to be reloaded under
    // /assets/www/, e.g. /js/app.js becomes /assets/www/js/app.js.
    assertEquals("https://appassets.androidplatform.net/assets/www/js/app.js", web().getLastLoadedUrl());
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/", true)));
    // Returning false for the index lets the WebView load it itself.
    assertFalse(client.shouldOverrideUrlLoading(webView, request(INDEX, true)));
  }

  @Test
  public void backAtIndexAsksThePageOnce() {
    activity.onBackPressed();
    final ValueCallback<String> answer = web().getLastEvaluatedJavascriptCallback();
    assertTrue(web().getLastEvaluatedJavascript().contains("ixbevelNative.back"));
    // A second back while the page's answer is pending must not evaluate the script again, which
    // shows as the same callback object.
    activity.backCallback.onBackInvoked();
    assertSame(answer, web().getLastEvaluatedJavascriptCallback());
    // "true" means the page handled back, so the activity stays open; the next back then asks the
    // page afresh.
    answer.onReceiveValue("true");
    assertFalse(activity.isFinishing());
    activity.backCallback.onBackInvoked();
    assertNotSame(answer, web().getLastEvaluatedJavascriptCallback());
    web().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backFinishesOnNullAndGoesBackAwayFromIndex() {
    activity.onBackPressed();
    // A null answer is treated like "false" and finishes the activity.
    web().getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    assertTrue(activity.isFinishing());

    shadowOf(activity).resetIsFinishing();
    // Away from the index page with history, back is expected to call goBack once instead of
    // asking the page.
    webView.loadUrl("https://appassets.androidplatform.net/assets/www/level.html");
    web().setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, web().getGoBackInvocations());
  }

  @Test
  public void pauseResumeAndFocusReachThePage() {
    controller.pause();
    assertTrue(web().getLastEvaluatedJavascript().contains("ixbevelNative.pause"));
    assertFalse(webView.getKeepScreenOn());
    assertTrue(web().wasOnPauseCalled());
    // Lets 150 ms of delayed main-thread work run before resuming.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
    controller.resume();
    assertTrue(web().wasOnResumeCalled());
    assertTrue(webView.getKeepScreenOn());

    // Evaluating "0" overwrites the last script, so the following contains check proves that the
    // focus loss sent a new pause call.
    webView.evaluateJavascript("0", null);
    controller.windowFocusChanged(false);
    assertTrue(web().getLastEvaluatedJavascript().contains("ixbevelNative.pause"));
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void insetsReachThePageInCssPixels() {
    final View root = (View) webView.getParent();
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.displayCutout(), Insets.of(0, 24, 0, 0))
        .setInsets(WindowInsets.Type.systemGestures(), Insets.of(30, 96, 45, 60))
        .build());
    assertEquals(30, activity.safeLeft);
    // Top is expected to be 96, the gesture inset, not the cutout's 24.
    assertEquals(96, activity.safeTop);
    assertEquals(45, activity.safeRight);
    assertEquals(60, activity.safeBottom);
    final String script = web().getLastEvaluatedJavascript();
    assertTrue(script, script.contains("'--native-safe-left','10.00px'")
        && script.contains("'--native-safe-top','32.00px'")
        && script.contains("'--native-safe-right','15.00px'")
        && script.contains("'--native-safe-bottom','20.00px'"));

    webView.evaluateJavascript("0", null);
    // After the marker script, a page load must send the same inset script again.
    client.onPageFinished(webView, INDEX);
    assertEquals(script, web().getLastEvaluatedJavascript());

    // The listener is cleared so that the script sent after the orientation change must come from
    // stored inset values, not from a new inset dispatch.
    root.setOnApplyWindowInsetsListener(null);
    webView.evaluateJavascript("0", null);
    final Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(landscape);
    shadowOf(Looper.getMainLooper()).idle();
    // The same activity instance shows that the orientation change did not recreate it.
    assertSame(activity, controller.get());
    assertEquals(script, web().getLastEvaluatedJavascript());
  }

  @Test
  public void rendererCrashOffersReopenAndClose() {
    final WebView dead = webView;
    // Returning true marks the crash as handled; the dead view is expected to be destroyed,
    // detached and dropped from the activity.
    assertTrue(client.onRenderProcessGone(dead, null));
    assertTrue(shadowOf(dead).wasDestroyCalled());
    assertNull(dead.getParent());
    assertNull(activity.webView);
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Reopen IXBEVEL", shadowOf(dialog).getTitle().toString());

    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());

    // The same dialog is reused after the finish flag is reset, so the positive button is tested
    // without a second crash.
    shadowOf(activity).resetIsFinishing();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(controller.get().webView);
    // Reopening builds a new WebView inside the same activity rather than a new activity.
    assertNotSame(dead, controller.get().webView);
  }

  @Test
  public void noCrashDialogWhenFinishing() {
    activity.finish();
    // Clearing earlier dialogs first means a null latest dialog proves that none was shown while
    // finishing.
    ShadowAlertDialog.reset();
    client.onRenderProcessGone(webView, null);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void webPermissionRequestsAreDenied() {
    // A one-element array lets the anonymous request record the deny call.
    final boolean[] denied = {false};
    web().getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(INDEX); }
      @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(final String[] resources) { }
      @Override public void deny() { denied[0] = true; }
    });
    assertTrue(denied[0]);
  }

  @Test
  public void destroyDetachesAndDestroysTheWebView() {
    controller.pause().stop().destroy();
    assertTrue(web().wasDestroyCalled());
    assertNull(webView.getParent());
    assertNull(activity.webView);
  }
}
