/*
 * Drives the two screens in order inside Robolectric and writes what a user would read to standard
 * output. It asserts nothing, so it serves as a text walkthrough of the launcher screen and the
 * board setup screen.
 */
package ar.com.brinotor.campanarios;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the app as the phone would, with the board stand-in paired. It opens
 * the launcher activity, taps the board setup button, opens what the tap asked for and prints each
 * screen's visible texts. Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBoardDevice.class)
public class AppLauncher {
  @Test public void start() {
    Application application = RuntimeEnvironment.getApplication();
    // The pairing and the BLUETOOTH_CONNECT grant happen before any activity is built, so both
    // screens see the board as already paired and permitted when they first set up.
    ShadowBoardDevice.pair(application);
    shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    print(main);
    main.findViewById(R.id.board_setup).performClick();
    // The click only records the intent, and nothing starts until that intent is built into an
    // activity on the next line.
    Intent next = shadowOf(main).getNextStartedActivity();
    Activity setup = Robolectric.buildActivity(BoardSetupActivity.class, next).setup().get();
    print(setup);
  }

  private static void print(Activity activity) {
    System.out.println("== " + activity.getClass().getSimpleName());
    texts(activity.getWindow().getDecorView());
    System.out.println();
  }

  /** Visible texts, top to bottom; a spinner shows its selected row. */
  private static void texts(View view) {
    // A view that is invisible or gone stops the walk, so nothing beneath it prints either.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      String text = ((TextView) view).getText().toString();
      // Buttons are bracketed to tell them apart from plain labels, and empty texts print nothing.
      if (!text.isEmpty()) System.out.println((view instanceof Button ? "[" + text + "]" : text));
    }
    if (view instanceof Spinner) {
      Object item = ((Spinner) view).getSelectedItem();
      if (item != null) System.out.println("< " + item + " >");
      // The spinner's own child rows are not walked, so its selected row prints only once.
      return;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      // Children are visited in index order, which is the order the lines print in.
      for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i));
    }
  }
}
