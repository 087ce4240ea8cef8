/*
 * Runs the board setup screen end to end against the paired BoardStandIn. It covers listing bonded
 * devices behind the BLUETOOTH_CONNECT prompt, connecting, listing the board's networks, sending
 * Wi-Fi credentials and showing the board's answers. Views are found by walking the window's view
 * tree and matching visible or button texts by prefix, so the tests follow what the user reads
 * rather than view ids. Work that talks to the board finishes off the main thread, so each such
 * step clicks and then idles the main looper until the busy bar hides or the apply button is
 * enabled again. board is paired anew before each test, and tests set its gate field to change
 * what the board reports.
 */
package ar.com.brinotor.campanarios;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBoardDevice.class)
public class BoardSetupActivityTest {
  /**
   * The row the device spinner is expected to show for the paired board: its label, a middle dot,
   * then the address from ShadowBoardDevice.
   */
  private static final String BOARD_ROW = "Campanario CP-0A1B · " + ShadowBoardDevice.ADDRESS;
  private BoardStandIn board;
  private BoardSetupActivity activity;

  @Before public void pairBoard() {
    board = ShadowBoardDevice.pair(RuntimeEnvironment.getApplication());
  }

  /**
   * The grant has to come before setup, because with granted false the screen is expected to open
   * showing the permission hint instead of devices.
   */
  private void open(boolean granted) {
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    activity = Robolectric.setupActivity(BoardSetupActivity.class);
  }

  private <T extends View> List<T> views(Class<T> type) {
    List<T> found = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), type, found);
    return found;
  }

  /**
   * Depth first, each parent before its children in index order, so get(0) and get(1) in ssid and
   * password depend on the network field coming before the password field in the tree.
   */
  private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
  }

  /**
   * Returns the first button in tree order whose text starts with prefix; network rows are found
   * this way because their text begins with the network name.
   */
  private Button button(String prefix) {
    for (Button button : views(Button.class)) if (button.getText().toString().startsWith(prefix)) return button;
    throw new AssertionError("no button " + prefix);
  }

  private Button button(int text) { return button(activity.getString(text)); }

  /** The visible text that starts with prefix, or null. */
  private String shown(String prefix) {
    // isShown also requires every ancestor to be visible, so text inside a hidden section counts
    // as absent, which is how the details tests tell shown from hidden.
    for (TextView view : views(TextView.class)) if (view.isShown() && view.getText().toString().startsWith(prefix)) return view.getText().toString();
    return null;
  }

  private boolean shows(int text) { return shown(activity.getString(text)) != null; }
  private EditText ssid() { return views(EditText.class).get(0); }
  private EditText password() { return views(EditText.class).get(1); }
  private String spinnerRow() { return views(Spinner.class).get(0).getSelectedItem().toString(); }

  /** Runs the main looper until done holds, while the worker talks to the board. */
  private void waitFor(BooleanSupplier done) throws InterruptedException {
    // The deadline is 20 seconds in nanoseconds, and the 5 ms sleep gives the worker thread time
    // to post its result before the next idle.
    for (long end = System.nanoTime() + 20_000_000_000L; !done.getAsBoolean(); Thread.sleep(5)) {
      if (System.nanoTime() > end) throw new AssertionError("timed out");
      // Results posted to the main thread run only when the looper is idled, so without this done
      // would never turn true.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Taps a button and waits until the operation it started is over. */
  private void tap(Button button) throws InterruptedException {
    button.performClick();
    // The first ProgressBar is the busy indicator. Waiting for it to be GONE assumes the click
    // made it visible synchronously; otherwise the wait ends at once.
    ProgressBar busy = views(ProgressBar.class).get(0);
    waitFor(() -> busy.getVisibility() == View.GONE);
  }

  private void connect() throws InterruptedException {
    open(true);
    tap(button(R.string.setup_connect));
  }

  private AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

  private void applyWifi(String network, String secret) throws InterruptedException {
    ssid().setText(network);
    password().setText(secret);
    button(R.string.setup_apply).performClick();
    // The confirmation names the network before anything is sent, and only its positive button
    // starts the send.
    assertEquals(activity.getString(R.string.setup_confirm_body, network), shadowOf(dialog()).getMessage().toString());
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // One idle runs the click's posted work; the apply button is then expected to be enabled again
    // once the board has answered.
    waitFor(() -> button(R.string.setup_apply).isEnabled());
  }

  @Test public void listsPairedBoardsOnceBluetoothConnectIsGranted() {
    open(false);
    assertEquals(activity.getString(R.string.setup_permission_hint), spinnerRow());
    button(R.string.setup_connect).performClick();
    assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // Robolectric shows no system prompt, so the result is delivered by hand with code 45, and a
    // denial must leave the permission message visible.
    activity.onRequestPermissionsResult(45, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(shows(R.string.setup_permission));

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    Set<BluetoothDevice> paired = new LinkedHashSet<>(adapter.getBondedDevices());
    // Adds a bonded device that is not a board, so two rows are expected: the generic one labelled
    // Bluetooth with its address, and the board's own row.
    paired.add(adapter.getRemoteDevice("00:00:00:00:00:01"));
    shadowOf(adapter).setBondedDevices(paired);
    activity.onRequestPermissionsResult(45, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {PackageManager.PERMISSION_GRANTED});
    Spinner devices = views(Spinner.class).get(0);
    assertEquals(2, devices.getCount());
    assertEquals("Bluetooth · 00:00:00:00:00:01", devices.getItemAtPosition(0));
    assertEquals(BOARD_ROW, devices.getItemAtPosition(1));
  }

  @Test public void placeholderWhenNoBoardIsPairedOrBluetoothIsOffAndPairOpensSettings() {
    BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    // With no bonded devices, the spinner shows the no-devices text and Connect repeats it as a
    // message; once the adapter is off, Connect shows the Bluetooth-off message and Pair opens the
    // system Bluetooth settings.
    shadowOf(adapter).setBondedDevices(Collections.emptySet());
    open(true);
    assertEquals(activity.getString(R.string.setup_no_devices), spinnerRow());
    button(R.string.setup_connect).performClick();
    assertTrue(shows(R.string.setup_no_devices));
    shadowOf(adapter).setEnabled(false);
    button(R.string.setup_connect).performClick();
    assertTrue(shows(R.string.setup_bluetooth_off));
    button(R.string.setup_pair).performClick();
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test public void connectReadsTheStatusThenListsTheBoardsNetworks() throws Exception {
    connect();
    assertTrue(shows(R.string.setup_connected));
    assertFalse(shows(R.string.setup_intro));
    // setup_scan_found formatted with 3 must appear as a whole visible text, so the board's scan
    // is expected to report three networks.
    assertEquals(activity.getString(R.string.setup_scan_found, 3), shown(activity.getString(R.string.setup_scan_found, 3)));
    assertEquals(activity.getString(R.string.setup_network_item, "Campanario", activity.getString(R.string.setup_signal_strong), -52,
        activity.getString(R.string.setup_network_password)), button("Campanario").getText().toString());
    assertTrue(button("Plaza Abierta").getText().toString().contains(activity.getString(R.string.setup_signal_medium)));
    assertTrue(button("Plaza Abierta").isEnabled());
    // Torre Norte is listed but disabled, while Plaza Abierta stays tappable; tapping Campanario
    // copies its name into the network field.
    assertFalse(button("Torre Norte").isEnabled());
    button("Campanario").performClick();
    assertEquals("Campanario", ssid().getText().toString());
    assertTrue(shown(activity.getString(R.string.setup_network_selected, "Campanario")) != null);
  }

  @Test public void applyingWifiSendsTheCredentialsAndShowsTheBoardsResult() throws Exception {
    connect();
    button("Campanario").performClick();
    // The password passes local checks, and the board's result shows in a dialog. A progress
    // dialog with its own title must have been shown along the way, and the password field is
    // cleared afterwards.
    applyWifi("Campanario", "campanas-2026");
    assertEquals(activity.getString(R.string.setup_saved), shadowOf(dialog()).getMessage().toString());
    assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown ->
        activity.getString(R.string.setup_wifi_progress_title).equals(shadowOf((AlertDialog) shown).getTitle().toString())));
    assertTrue(shows(R.string.setup_saved));
    assertEquals("", password().getText().toString());
    button(R.string.setup_details_show).performClick();
    // setup_status takes ten values in the order the details text lists them, and the expected
    // values are the ones the board reports after this save.
    assertTrue(shown(activity.getString(R.string.setup_status, "CP-0A1B2C3D4E5F", activity.getString(R.string.setup_online), "Campanario",
        "10.0.0.23", "-52", activity.getString(R.string.setup_online), "local", activity.getString(R.string.setup_idle),
        activity.getString(R.string.setup_idle), activity.getString(R.string.setup_open))) != null);
  }

  @Test public void badInputStaysLocalAndTheBoardsRefusalsShow() throws Exception {
    connect();
    ssid().setText("Campanario");
    // This password is rejected locally: the invalid text shows both in a dialog and on screen,
    // with no wait, because nothing reaches the board.
    password().setText("corta");
    button(R.string.setup_apply).performClick();
    assertEquals(activity.getString(R.string.setup_invalid), shadowOf(dialog()).getMessage().toString());
    assertTrue(shows(R.string.setup_invalid));

    // An empty password passes the local checks and reaches the board, which answers with the
    // failed result for Campanario; with gate set to closed, the answer for Plaza Abierta is the
    // locked one.
    applyWifi("Campanario", "");
    assertTrue(shows(R.string.setup_failed));
    board.gate = "closed";
    applyWifi("Plaza Abierta", "");
    assertTrue(shows(R.string.setup_locked));
  }

  @Test public void refreshReadsTheStatusAgainAndDetailsShowOrHide() throws Exception {
    connect();
    // Formatting the status with ten empty values and taking line index 9 leaves only the gate
    // label, so the check does not depend on that label's wording.
    String gate = activity.getString(R.string.setup_status, "", "", "", "", "", "", "", "", "", "").split("\n")[9];
    Button toggle = button(R.string.setup_details_show);
    toggle.performClick();
    assertTrue(shown("Equipo: CP-0A1B2C3D4E5F").endsWith(gate + activity.getString(R.string.setup_open)));
    board.gate = "closed";
    // Refresh reads the status again, so the new gate value appears in the same details text
    // without reconnecting, and the toggle keeps its hide label.
    tap(button(R.string.setup_refresh));
    assertTrue(shown("Equipo: CP-0A1B2C3D4E5F").endsWith(gate + activity.getString(R.string.setup_closed)));
    assertEquals(activity.getString(R.string.setup_details_hide), toggle.getText().toString());
    toggle.performClick();
    assertNull(shown("Equipo:"));
  }

  @Test public void disconnectResetsTheLinkShowPasswordTogglesAndBackCloses() throws Exception {
    connect();
    CheckBox show = views(CheckBox.class).get(0);
    show.performClick();
    // A null transformation method shows the password as plain text, and the second click brings
    // masking back.
    assertNull(password().getTransformationMethod());
    show.performClick();
    assertTrue(password().getTransformationMethod() != null);
    password().setText("campanas-2026");
    button(R.string.setup_disconnect).performClick();
    assertTrue(shows(R.string.setup_disconnected));
    assertTrue(shows(R.string.setup_intro));
    assertEquals("", password().getText().toString());
    // After a disconnect, the network rows are gone and apply is disabled, yet Connect works again
    // from the start.
    assertEquals(0, views(Button.class).stream().filter(b -> b.getText().toString().startsWith("Campanario")).count());
    assertFalse(button(R.string.setup_apply).isEnabled());
    tap(button(R.string.setup_connect));
    assertTrue(shows(R.string.setup_connected));
    button(R.string.setup_back).performClick();
    // Back is expected to finish the activity rather than only disconnect.
    assertTrue(activity.isFinishing());
  }
}
