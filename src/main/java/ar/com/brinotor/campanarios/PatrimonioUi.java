/*
 * Gives both screens the same edge-to-edge layout. applyInsets stops the window from fitting the
 * system bars, then keeps the root's padding equal to its layout padding plus whatever the bars
 * and cutout cover, recomputed on every insets dispatch.
 */
package ar.com.brinotor.campanarios;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

/** Screen chrome shared by both activities. */
final class PatrimonioUi {
  private PatrimonioUi() {}

  /**
   * Draws the window edge to edge and pads root by the system bars and display cutout, on top of
   * its own padding, each time the insets change.
   */
  @SuppressWarnings("deprecation")
  static void applyInsets(Window window, View root) {
    if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
    else root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    // Read once, before the listener exists, so that each dispatch adds the insets to this base;
    // reading the padding inside the listener would stack the insets on top of the last ones.
    int left = root.getPaddingLeft(), top = root.getPaddingTop();
    int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      int[] bars;
      if (Build.VERSION.SDK_INT >= 30) {
        Insets system = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        bars = new int[] {system.left, system.top, system.right, system.bottom};
      } else {
        // Before API 30 the cutout is not part of the system window insets, so the larger of the
        // two applies on each side. Insets, a class from API 29, is not used here.
        bars = new int[] {insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()};
        DisplayCutout cutout = Build.VERSION.SDK_INT >= 28 ? insets.getDisplayCutout() : null;
        if (cutout != null) {
          bars[0] = Math.max(bars[0], cutout.getSafeInsetLeft());
          bars[1] = Math.max(bars[1], cutout.getSafeInsetTop());
          bars[2] = Math.max(bars[2], cutout.getSafeInsetRight());
          bars[3] = Math.max(bars[3], cutout.getSafeInsetBottom());
        }
      }
      // Example: a layout top padding of 8 and a status bar of 63 give 71, and a later dispatch
      // with no top bar gives 8 again.
      view.setPadding(left + bars[0], top + bars[1], right + bars[2], bottom + bars[3]);
      // The insets are returned as received rather than consumed here.
      return insets;
    });
    // Asks for a dispatch now, so the padding is set without waiting for the next insets change.
    root.requestApplyInsets();
  }
}
