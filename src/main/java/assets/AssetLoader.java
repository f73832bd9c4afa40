/*
 * Holder of one value that resolveAsset reads in two ways: the mount list, or the activity whose
 * assets a mount opens. Also guesses an asset's MIME type from its file name.
 */
package assets;

import java.net.URLConnection;

public final class AssetLoader {
  public final Object value;

  public AssetLoader(final Object value) {
    this.value = value;
  }

  public static String guessMimeType(final String path) {
    return URLConnection.guessContentTypeFromName(path);
  }
}
