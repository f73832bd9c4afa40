/*
 * Hosts a game page in a full-screen WebView that has network loads blocked, and serves the page's
 * files from the APK's assets through resolveAsset. onCreate configures the window and the
 * WebView, builds the mount list stored in assetLoader, installs the clients and listeners, and
 * then loads the index page. resolveAsset and toAssetUri map each request URL either to an asset
 * file or to a 404. Lifecycle, focus and back events are forwarded to optional hooks on
 * window.ixbevelNative through evaluateJavascript, and the safe-area insets held in the safe*
 * fields are pushed into CSS variables.
 */
package ca.ixbevel.game;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.display.CutoutHelper;
import app.host.BackCallback;
import app.host.BackDispatcherHelper;
import app.host.GameServiceWorkerClient;
import app.host.GameWebViewClient;
import app.host.InsetsListener;
import app.host.PauseTimersTask;
import app.host.PermissionDenyingChromeClient;
import app.host.ScriptResultCallback;
import app.host.WindowContrast;
import app.host.WindowInsetsHelper;
import app.routing.PrefixRoute;

import assets.AssetLoader;
import assets.AssetMount;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public final class MainActivity extends Activity {
  public static final int DEFAULT_FLAGS = 0;
  public AssetLoader assetLoader;
  public WebView webView;
  /**
   * Set when handleBack sends a back query to the page; while it is true, further back presses at
   * the root page send no new query.
   */
  public boolean backPending;
  /**
   * True between onPause and onResume.
   */
  public boolean paused;
  public BackCallback backCallback;
  /**
   * Safe-area insets in physical pixels; applySafeAreaInsets converts them to CSS pixels.
   */
  public int safeLeft;
  public int safeTop;
  public int safeRight;
  public int safeBottom;

  /**
   * Always returns a response: the matched asset, an empty response when opening the asset fails,
   * or the plain-text 404 from blockedAsset when the URL is rejected or no mount matches. Only the
   * first matching mount is used.
   */
  public static WebResourceResponse resolveAsset(final MainActivity activity, final Uri requestUri) {
    final Uri assetUri = toAssetUri(requestUri);
    final WebResourceResponse response;
    if (assetUri != null) {
      WebResourceResponse resolved = null;
      // assetLoader must already have been set by onCreate, because its value is read here as the
      // mount list.
      final ArrayList<?> mounts = (ArrayList<?>) activity.assetLoader.value;
      for (final Object entry : mounts) {
        final AssetMount mount = (AssetMount) entry;
        final String prefix = mount.path;
        // Only https requests on the mount's host under its path prefix are served.
        final AssetLoader handler;
        if (!assetUri.getScheme().equals("https")
            || !assetUri.getAuthority().equals(mount.authority)
            || !assetUri.getPath().startsWith(prefix)) {
          handler = null;
        } else {
          handler = mount.handler;
        }
        if (handler == null) continue;
        // The mount prefix is removed once from the path; replaceFirst treats the prefix as a
        // regular expression.
        final String assetPath = assetUri.getPath().replaceFirst(prefix, "");
        try {
          final AssetLoader pathHandler = (AssetLoader) handler.value;
          final String openPath;
          // AssetManager paths are relative, so a single leading slash is dropped: '/www/a.js'
          // becomes 'www/a.js'. A bare '/' is kept as it is.
          if (assetPath.length() > 1 && assetPath.charAt(0) == '/') {
            openPath = assetPath.substring(1);
          } else {
            openPath = assetPath;
          }
          final InputStream raw =
              ((MainActivity) pathHandler.value).getAssets().open(openPath, AssetManager.ACCESS_STREAMING);
          // Files ending in .svgz are gzip-compressed SVG, so they are decompressed on the fly and
          // the page receives plain SVG bytes.
          final InputStream stream = openPath.endsWith(".svgz") ? new GZIPInputStream(raw) : raw;
          resolved = new WebResourceResponse(AssetLoader.guessMimeType(assetPath), null, stream);
        } catch (IOException e) {
          Log.e("WebViewAssetLoader", "Error opening asset path: " + assetPath, e);
          // A failed open still ends the loop, with a response that has no MIME type and no data,
          // instead of falling through to the 404.
          resolved = new WebResourceResponse(null, null, null);
        }
        // The loop stops after the first matching handler, whether or not opening the file
        // succeeded.
        break;
      }
      if (resolved != null) {
        final String path = assetUri.getPath();
        if (path == null) {
          response = resolved;
        } else {
          // These extensions always override the guessed type, and the check uses the request
          // path; for example '/assets/www/game.wasm' gets application/wasm, which streaming
          // WebAssembly compilation requires.
          if (path.endsWith(".wasm")) {
            resolved.setMimeType("application/wasm");
          } else if (path.endsWith(".js") || path.endsWith(".mjs")) {
            resolved.setMimeType("text/javascript");
          } else if (path.endsWith(".webmanifest")) {
            resolved.setMimeType("application/manifest+json");
          } else if (path.endsWith(".glb")) {
            resolved.setMimeType("model/gltf-binary");
          } else if (path.endsWith(".gltf")) {
            resolved.setMimeType("model/gltf+json");
          } else if (path.endsWith(".ktx2")) {
            resolved.setMimeType("image/ktx2");
          }
          response = resolved;
        }
      } else {
        response = blockedAsset();
      }
    } else {
      response = blockedAsset();
    }
    return response;
  }

  /**
   * Returns null when the scheme is not https, the host differs, the path is missing, or the path
   * contains '..' or a backslash, so requests cannot escape the asset folder. Otherwise the path
   * is rebased: '/' becomes '/assets/www/index.html', '/js/app.js' becomes
   * '/assets/www/js/app.js', and a path already under /assets/www/ is left unchanged. buildUpon
   * keeps the query and fragment.
   */
  public static Uri toAssetUri(final Uri input) {
    final String path = input.getPath();
    final boolean allowed =
        "https".equals(input.getScheme())
            && "appassets.androidplatform.net".equals(input.getHost())
            && path != null
            && !path.contains("..")
            && !path.contains("\\");
    final Uri resolved;
    if (allowed) {
      final String normalized = path.equals("/") ? "/index.html" : path;
      final String rebased = normalized.startsWith("/assets/www/") ? normalized : "/assets/www" + normalized;
      resolved = input.buildUpon().path(rebased).build();
    } else {
      resolved = null;
    }
    return resolved;
  }

  /**
   * Fallback for rejected or unmatched requests: a 404 with a short UTF-8 text body, so the page
   * sees a failed load rather than attempting the network.
   */
  private static WebResourceResponse blockedAsset() {
    final byte[] body = "Local IXBEVEL asset unavailable.".getBytes(StandardCharsets.UTF_8);
    return new WebResourceResponse(
        "text/plain",
        "UTF-8",
        404,
        "Not Found",
        null,
        new ByteArrayInputStream(body)
    );
  }

  /**
   * On API 30 and above, the status and navigation bars are hidden through the insets controller;
   * older releases use the sticky immersive visibility flags. The method is called again after
   * resume, on focus gain and on configuration change, because the system can show the bars again.
   */
  public final void applyImmersiveMode() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsHelper.disableFitsSystemWindows(getWindow());

      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        WindowInsetsHelper.setTransientBarsBehavior(controller);
        controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
      }
    } else {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
  }

  /**
   * Ordinary history navigation is used only away from the index page. At the index page, or when
   * there is no history, the page is asked through its back hook whether it consumed the press,
   * and ScriptResultCallback receives the answer.
   */
  public final void handleBack() {
    if (webView == null) {
      finish();
    } else {
      final String currentUrl = webView.getUrl();
      // startsWith also matches the index URL followed by a query or fragment, so those URLs count
      // as the root page too.
      if (currentUrl != null
          && !currentUrl.startsWith("https://appassets.androidplatform.net/assets/www/index.html")
          && webView.canGoBack()) {
        webView.goBack();
      } else if (!backPending) {
        backPending = true;
        // The script returns true only if the page defines ixbevelNative.back and that function
        // returns a truthy value; a thrown error yields false.
        webView.evaluateJavascript(
            "(function(){try{return !!(window.ixbevelNative&&typeof window.ixbevelNative.back==='function'&&window.ixbevelNative.back());}catch(e){return false;}})();",
            new ScriptResultCallback(this, 1)
        );
      }
    }
  }

  /**
   * Asks the page to pause through its optional hook; nothing happens if the hook is absent or the
   * WebView is gone.
   */
  public final void pauseGame() {
    if (webView != null) {
      webView.evaluateJavascript(
          "window.ixbevelNative&&typeof window.ixbevelNative.pause==='function'&&window.ixbevelNative.pause();",
          new ScriptResultCallback(this, 0)
      );
    }
  }

  public final void applySafeAreaInsets() {
    if (webView != null) {
      // Insets are in physical pixels, and dividing by density gives CSS pixels; for example, a 96
      // px top inset at density 3.0 becomes '32.00px'.
      final float density = getResources().getDisplayMetrics().density;
      // Locale.US keeps the decimal separator a dot, which CSS requires, even in locales that
      // would otherwise format the value as 32,00.
      final String script =
          String.format(
              Locale.US,
              "(function(){var s=document.documentElement.style;s.setProperty('--native-safe-left','%.2fpx');s.setProperty('--native-safe-top','%.2fpx');s.setProperty('--native-safe-right','%.2fpx');s.setProperty('--native-safe-bottom','%.2fpx');window.dispatchEvent(new Event('resize'));})();",
              safeLeft / density,
              safeTop / density,
              safeRight / density,
              safeBottom / density
          );
      // Without a callback the script result is discarded; the resize event it dispatches lets
      // layouts that read the variables recompute.
      webView.evaluateJavascript(script, null);
    }
  }

  @Override
  public final void onBackPressed() {
    handleBack();
  }

  @Override
  public final void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // A rotation or resize can bring the system bars back and change the insets, so immersive mode
    // is reapplied and a fresh insets pass is requested.
    applyImmersiveMode();
    getWindow().getDecorView().requestApplyInsets();
    if (webView != null) {
      webView.post(new PauseTimersTask(this, 0));
    }
  }

  @Override
  public final void onCreate(final Bundle state) {
    super.onCreate(state);
    // Transparent bars, together with the contrast scrims disabled below, let the game background
    // draw edge to edge.
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      WindowContrast.disableNavigationBarContrast(getWindow());
      WindowContrast.disableStatusBarContrast(getWindow());
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      final WindowManager.LayoutParams attributes = getWindow().getAttributes();
      // The ALWAYS mode exists only from API 30, so SHORT_EDGES is used on API 28 and 29.
      CutoutHelper.setCutoutMode(attributes, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
      getWindow().setAttributes(attributes);
    }
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(getColor(R.color.game_background));
    root.setFitsSystemWindows(false);

    webView = new WebView(this);
    webView.setBackgroundColor(getColor(R.color.game_background));
    webView.setHorizontalScrollBarEnabled(false);
    webView.setVerticalScrollBarEnabled(false);
    webView.setScrollBarSize(0);
    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    webView.setFitsSystemWindows(false);
    webView.setKeepScreenOn(true);
    webView.setFocusableInTouchMode(true);
    root.addView(webView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ));
    setContentView(root);
    WebView.setWebContentsDebuggingEnabled(false);
    final WebSettings settings = webView.getSettings();
    // The suffix is appended to the default user agent, so the page can recognise this host from
    // navigator.userAgent.
    settings.setUserAgentString(settings.getUserAgentString() + " IXBEVEL-Android/0.1.0");
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    settings.setTextZoom(100);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    // With file and content access off and network loads blocked, the page reaches content only
    // through requests that the installed clients answer.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setBlockNetworkLoads(true);
    CookieManager.getInstance().setAcceptCookie(false);
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
    // Each route's handler becomes one mount, and assetLoader wraps the list that resolveAsset
    // iterates; it is assigned before any load starts because resolveAsset dereferences it.
    final List<PrefixRoute> routes = new ArrayList<>();
    final AssetLoader pathHandler = new AssetLoader(this);
    routes.add(new PrefixRoute(pathHandler));
    final List<AssetMount> mounts = new ArrayList<>();

    for (final PrefixRoute route : routes) {
      mounts.add(new AssetMount(route.handler));
    }
    assetLoader = new AssetLoader(mounts);
    webView.setWebChromeClient(new PermissionDenyingChromeClient());
    webView.setWebViewClient(new GameWebViewClient(this));
    final ServiceWorkerController serviceWorkers = ServiceWorkerController.getInstance();
    // Service worker fetches get the same network, file and content restrictions as the page.
    serviceWorkers.getServiceWorkerWebSettings().setBlockNetworkLoads(true);
    serviceWorkers.getServiceWorkerWebSettings().setAllowFileAccess(false);
    serviceWorkers.getServiceWorkerWebSettings().setAllowContentAccess(false);
    serviceWorkers.setServiceWorkerClient(new GameServiceWorkerClient(this));
    root.setOnApplyWindowInsetsListener(new InsetsListener(this));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Kept in a field so that onDestroy can unregister it.
      backCallback = new BackCallback(this);
      BackDispatcherHelper.registerBackCallback(getOnBackInvokedDispatcher(), backCallback);
    }
    applyImmersiveMode();
    root.requestApplyInsets();
    webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");
    // Focus lets the WebView receive key input from the start.
    webView.requestFocus();
  }

  @Override
  public final void onDestroy() {
    // Unregisters the callback registered in onCreate so the dispatcher no longer refers to this
    // activity.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
    }
    if (webView != null) {
      // The WebView is detached from its parent before it is destroyed, and the field is then
      // nulled so the null checks in the other methods skip it.
      webView.stopLoading();
      ((FrameLayout) webView.getParent()).removeView(webView);
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public final void onPause() {
    // The page pause is requested before webView.onPause so the script is queued while the page is
    // still active; after that, the screen is allowed to turn off.
    paused = true;
    pauseGame();
    if (webView != null) {
      webView.setKeepScreenOn(false);
      webView.onPause();
      webView.postDelayed(new PauseTimersTask(this, 1), 150);
    }
    super.onPause();
  }

  @Override
  public final void onResume() {
    super.onResume();
    paused = false;
    if (webView != null) {
      // resumeTimers acts on all WebViews in the process and undoes a timer pause, so it runs
      // before webView.onResume.
      webView.resumeTimers();
      webView.onResume();
      webView.setKeepScreenOn(true);
    }
    applyImmersiveMode();
  }

  @Override
  public final void onWindowFocusChanged(final boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Losing focus, for example to a system dialog, pauses the game without a lifecycle pause;
    // regaining focus hides the bars again in case the system showed them.
    if (hasFocus) applyImmersiveMode();
    else pauseGame();
  }
}
