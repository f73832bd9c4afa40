/*
 * Immutable route that pairs a fixed "/assets/" prefix with an asset handler.
 */
package app.routing;

public final class PrefixRoute {
  public final assets.AssetLoader handler;

  public PrefixRoute(
      final assets.AssetLoader handler
  ) {
    this.handler = handler;
  }

  /**
   * Because the prefix is fixed, two routes are equal exactly when their handlers are equal, and
   * hashCode stays consistent with that because only the handler part of its hash varies.
   */
  @Override
  public final boolean equals(Object o) {
    if (o instanceof PrefixRoute) {
      PrefixRoute r = (PrefixRoute) o;
      return r.handler.equals(handler);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return "/assets/".hashCode() ^ handler.hashCode();
  }

  @Override
  public final String toString() {
    return "Pair{" + "/assets/" + " " + handler + "}";
  }
}
