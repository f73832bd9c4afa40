/*
 * One mount of the asset list: https requests on the asset host under the route's fixed prefix
 * are served by handler, whose value is the route's handler (an AssetLoader of the activity).
 */
package assets;

public final class AssetMount {
  public final String authority = "appassets.androidplatform.net";
  public final String path = "/assets/";
  public final AssetLoader handler;

  public AssetMount(final AssetLoader routeHandler) {
    this.handler = new AssetLoader(routeHandler);
  }
}
