/*
 * Stand-in for the WebView provider's service-worker part, which Robolectric lacks: a shadow of
 * ServiceWorkerController (registered in robolectric.properties) whose getInstance returns one
 * controller per test. It keeps the ServiceWorkerWebSettings values set on it and the installed
 * ServiceWorkerClient, so that a service-worker request can be handed to that client.
 */
package shadows;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static Controller instance;

  @Implementation
  protected static ServiceWorkerController getInstance() {
    if (instance == null) instance = new Controller();
    return instance;
  }

  @Resetter
  public static void reset() {
    instance = null;
  }

  public static final class Controller extends ServiceWorkerController {
    public final Settings settings = new Settings();
    public ServiceWorkerClient client;

    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return settings;
    }

    @Override
    public void setServiceWorkerClient(final ServiceWorkerClient client) {
      this.client = client;
    }
  }

  public static final class Settings extends ServiceWorkerWebSettings {
    private int cacheMode = WebSettings.LOAD_DEFAULT;
    private boolean allowContentAccess = true;
    private boolean allowFileAccess = true;
    private boolean blockNetworkLoads;

    @Override public void setCacheMode(final int mode) { cacheMode = mode; }
    @Override public int getCacheMode() { return cacheMode; }
    @Override public void setAllowContentAccess(final boolean allow) { allowContentAccess = allow; }
    @Override public boolean getAllowContentAccess() { return allowContentAccess; }
    @Override public void setAllowFileAccess(final boolean allow) { allowFileAccess = allow; }
    @Override public boolean getAllowFileAccess() { return allowFileAccess; }
    @Override public void setBlockNetworkLoads(final boolean flag) { blockNetworkLoads = flag; }
    @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
  }
}
