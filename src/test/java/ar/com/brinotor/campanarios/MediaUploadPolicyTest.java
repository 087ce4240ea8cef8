/*
 * Checks how MediaUploadPolicy.acceptedTypes turns a file chooser's accept hints into a subset of
 * the seven supported types, kept in the order of the ALL list.
 */
package ar.com.brinotor.campanarios;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MediaUploadPolicyTest {
  private static final List<String> ALL = List.of("image/jpeg", "image/png", "image/webp", "image/gif",
      "video/mp4", "video/webm", "video/quicktime");

  @Test public void hintsNarrowTheSupportedTypes() {
    assertEquals(ALL, MediaUploadPolicy.acceptedTypes(null));
    assertEquals(ALL, MediaUploadPolicy.acceptedTypes(new String[] {"", null}));
    assertEquals(ALL, MediaUploadPolicy.acceptedTypes(new String[] {"image/png", "*/*"}));
    // One hint may hold several comma-separated extensions, and neither spaces nor letter case
    // matter.
    assertEquals(List.of("image/jpeg", "video/quicktime"), MediaUploadPolicy.acceptedTypes(new String[] {" .JPG , .mov"}));
    assertEquals(List.of("video/mp4", "video/webm", "video/quicktime"), MediaUploadPolicy.acceptedTypes(new String[] {"video/*", "application/pdf"}));
    assertTrue(MediaUploadPolicy.acceptedTypes(new String[] {".bmp"}).isEmpty());
  }
}
