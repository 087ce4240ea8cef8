/*
 * Holds the entry URL and a path scope and answers three questions from them: whether a URL
 * belongs in the WebView, whether a tapped link may be handed to another app, and whether a page
 * may pick support media, which is the same in-app test.
 */
package ar.com.brinotor.campanarios;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Decides which URLs stay in the WebView and which tapped links may leave the app. */
final class NavigationPolicy {
  private static final List<String> EXTERNAL_SCHEMES = Arrays.asList("mailto", "tel", "https");

  private final Uri entry;
  private final String scope;

  NavigationPolicy(String entryUrl, String scopePath) {
    entry = Uri.parse(entryUrl);
    // The trailing slash makes the prefix test in isInApp stop at a segment boundary, and isInApp
    // adds its own slash to the path so that the bare scope path matches as well.
    scope = scopePath.endsWith("/") ? scopePath : scopePath + "/";
  }

  /**
   * True for the entry URL's scheme, host (without case) and port with a path under the scope.
   * Example: with scope "/acceso", ".../acceso" and ".../acceso/x" are in-app, ".../accesos" is not.
   * Null and relative URLs are not.
   */
  boolean isInApp(String url) {
    if (url == null) return false;
    Uri uri = Uri.parse(url);
    String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
    return entry.getScheme().equalsIgnoreCase(uri.getScheme())
        && entry.getHost().equalsIgnoreCase(uri.getHost())
        && entry.getPort() == uri.getPort()
        && (path + "/").startsWith(scope);
  }

  /** Only mailto, tel and https links leave the app; javascript:, intent:, file: and others never. */
  boolean mayOpenExternally(String url) {
    String scheme = url == null ? null : Uri.parse(url).getScheme();
    return scheme != null && EXTERNAL_SCHEMES.contains(scheme.toLowerCase(Locale.ROOT));
  }

  boolean mayChooseSupportMedia(String page) {
    return isInApp(page);
  }
}
