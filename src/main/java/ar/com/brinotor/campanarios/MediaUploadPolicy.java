/*
 * Maps the page's accept hints (MIME types, type wildcards and file extensions) onto the fixed
 * list of seven image and video types; the result is always that list or a subset of it in the
 * same order.
 */
package ar.com.brinotor.campanarios;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Converts the page's file picker hints into the native MIME filter for allowed media types. */
final class MediaUploadPolicy {
  private static final List<String> SUPPORTED_TYPES = Collections.unmodifiableList(Arrays.asList(
      "image/jpeg", "image/png", "image/webp", "image/gif",
      "video/mp4", "video/webm", "video/quicktime"));

  private MediaUploadPolicy() {}

  static List<String> acceptedTypes(String[] hints) {
    Set<String> requested = new HashSet<>();
    if (hints != null) {
      for (String hint : hints) {
        if (hint == null) continue;
        for (String value : hint.split(",")) {
          value = value.trim().toLowerCase(Locale.ROOT);
          if (!value.isEmpty()) requested.add(mimeHint(value));
        }
      }
    }
    if (requested.isEmpty() || requested.contains("*/*")) return SUPPORTED_TYPES;
    List<String> accepted = new ArrayList<>();
    for (String type : SUPPORTED_TYPES) {
      String wildcard = type.substring(0, type.indexOf('/')) + "/*";
      if (requested.contains(type) || requested.contains(wildcard)) accepted.add(type);
    }
    return accepted;
  }

  /**
   * Unknown values, such as MIME types themselves, pass through unchanged.
   */
  private static String mimeHint(String value) {
    return switch (value) {
      case ".jpg", ".jpeg" -> "image/jpeg";
      case ".png" -> "image/png";
      case ".gif" -> "image/gif";
      case ".webp" -> "image/webp";
      case ".mp4" -> "video/mp4";
      case ".webm" -> "video/webm";
      case ".mov" -> "video/quicktime";
      default -> value;
    };
  }
}
