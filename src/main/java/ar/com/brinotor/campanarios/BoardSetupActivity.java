/*
 * Builds a screen in code that connects to a paired Bluetooth board over an RFCOMM socket, reads
 * its status, lists the Wi-Fi networks it sees and sends it new Wi-Fi credentials through
 * WifiProtocol. Every blocking exchange goes through run(), which queues it on a single worker
 * thread and guards it with the working flag. Results come back to the UI thread through the main
 * handler. Three flags drive the screen: linked (socket open and protocol built), working (an
 * operation is in flight) and verified (a status reading has been shown). enable() recomputes all
 * visibility and enabled states from these flags and is called after each of them changes.
 */
package ar.com.brinotor.campanarios;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BoardSetupActivity extends Activity {
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord; the board has to advertise
     * the same record for connect() to succeed.
     */
    private static final UUID SERIAL =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code are ignored there.
     */
    private static final int PERMISSION = 45;

    /**
     * Lets run() accept lambdas that throw IOException, which a plain Runnable cannot declare.
     */
    private interface Operation { void execute() throws IOException; }

    /**
     * The worker thread changes views only by posting through this handler; onDestroy drops
     * whatever is still queued.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread means queued exchanges with the board run one at a time, in submission
     * order, on one stream pair.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept in the same order as the spinner labels, so a spinner position is a direct index here;
     * when it is empty the spinner shows only a placeholder label.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Buttons for the last scan, kept so enable() can toggle them; cleared whenever networkList is
     * emptied.
     */
    private final List<Button> networkButtons = new ArrayList<>();
    private BluetoothAdapter adapter;
    private WifiProtocol protocol;
    /**
     * Volatile because the worker writes it while the timeout guard on the main thread and
     * closeSocket() read it.
     */
    private volatile BluetoothSocket socket;
    /**
     * True only after connect has built a protocol on an open socket; closeSocket() clears it from
     * either thread.
     */
    private volatile boolean linked;
    /**
     * Touched only on the main thread: set in run() and cleared in its final posted callback.
     */
    private boolean working;
    /**
     * Set when a status map is displayed and cleared on any failure or disconnect; it alone
     * unlocks the apply button.
     */
    private boolean verified;
    /**
     * Last status shown by display(), read by enable() for the summary line; reset to empty on
     * disconnect so the summary falls back to unknown.
     */
    private Map<String, String> latestStatus = Collections.emptyMap();
    private LinearLayout bluetoothSection, wifiSection, networkList;
    private Spinner selection;
    private EditText ssid, password;
    private TextView feedback, details, connectionSummary, scanFeedback;
    private ProgressBar busy;
    private Button connect, disconnect, refresh, apply, scan;
    private AlertDialog wifiProgress;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps this window out of screenshots and the recent-apps preview while a
        // password may be on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        // adapter stays null on devices without Bluetooth; listDevices() and connect() both check
        // it before use.
        adapter = manager == null ? null : manager.getAdapter();
        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(getColor(R.color.ce_background));
        root.setFillViewport(true);
        LinearLayout page = column(); page.setPadding(dp(20), dp(16), dp(20), dp(24));
        page.setFocusableInTouchMode(true); root.addView(page);

        LinearLayout title = new LinearLayout(this); title.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.brand_mark);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        title.addView(mark, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView heading = heading(R.string.board_setup, 24);
        LinearLayout.LayoutParams headingLayout = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        headingLayout.setMarginStart(dp(10));
        title.addView(heading, headingLayout);
        add(page, title, 0);

        LinearLayout status = card(page, 0);
        feedback = text(R.string.setup_disconnected, 16, R.color.ce_text); feedback.setTypeface(feedback.getTypeface(), Typeface.BOLD);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); add(status, feedback, 0);
        busy = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        busy.setIndeterminate(true); busy.setIndeterminateTintList(ColorStateList.valueOf(getColor(R.color.ce_information)));
        busy.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); add(status, busy, 8);
        connectionSummary = text(R.string.setup_status_empty, 14, R.color.ce_muted); add(status, connectionSummary, 8);

        bluetoothSection = card(page, R.string.setup_bluetooth_section); add(bluetoothSection, text(R.string.setup_intro, 15, R.color.ce_text), 8);
        add(bluetoothSection, text(R.string.setup_pair_hint, 14, R.color.ce_muted), 8);
        Button pair = secondary(action(R.string.setup_pair)); pair.setOnClickListener(
            v -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS))); add(bluetoothSection, pair, 12);
        selection = new Spinner(this, Spinner.MODE_DROPDOWN); selection.setId(View.generateViewId());
        selection.setMinimumHeight(touchSize()); selection.setContentDescription(getString(R.string.setup_device));
        selection.setPopupBackgroundResource(R.drawable.state_badge);
        // Placeholder row until listDevices() runs, which happens only once the connect permission
        // is granted.
        selection.setAdapter(deviceOptions(Collections.singletonList(getString(R.string.setup_permission_hint))));
        add(bluetoothSection, fieldLabel(R.string.setup_device, selection), 14);
        add(bluetoothSection, selection, 4);
        connect = action(R.string.setup_connect); connect.setOnClickListener(v -> connect());
        add(bluetoothSection, connect, 8);

        wifiSection = column(); add(page, wifiSection, 0);
        LinearLayout wifi = card(wifiSection, R.string.setup_wifi_section);
        add(wifi, text(R.string.setup_scan_hint, 14, R.color.ce_muted), 8);
        // Scanning goes through run() so it cannot overlap a connect, refresh or apply on the same
        // socket.
        scan = secondary(action(R.string.setup_scan)); scan.setOnClickListener(v -> run(this::scanNetworks));
        add(wifi, scan, 12);
        scanFeedback = text(R.string.setup_scan_wait, 14, R.color.ce_muted);
        scanFeedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(wifi, scanFeedback, 8);
        networkList = column(); add(wifi, networkList, 0);
        ssid = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); ssid.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        add(wifi, fieldLabel(R.string.setup_ssid, ssid), 14); add(wifi, ssid, 4);
        password = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The Next action on the keyboard moves focus from the network name to the password field.
        password.setImeOptions(EditorInfo.IME_ACTION_DONE); ssid.setNextFocusForwardId(password.getId());
        add(wifi, fieldLabel(R.string.setup_password, password), 10); add(wifi, password, 4);
        CheckBox show = new CheckBox(this); show.setText(R.string.setup_show_password);
        show.setMinHeight(touchSize()); show.setTextSize(14); show.setTextColor(getColor(R.color.ce_text));
        show.setOnCheckedChangeListener((button, checked) -> {
            // A null transformation shows the password as plain text; the cursor is put back at
            // the end because changing the method moves it.
            password.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
            password.setSelection(password.length());
        });
        add(wifi, show, 0); add(wifi, text(R.string.setup_password_hint, 14, R.color.ce_muted), 2);
        TextView boundary = text(R.string.setup_physical, 14, R.color.ce_text);
        boundary.setBackground(cardBackground(R.color.ce_background, R.color.ce_warning));
        boundary.setPadding(dp(12), dp(10), dp(12), dp(10)); add(wifi, boundary, 14);
        apply = action(R.string.setup_apply); apply.setOnClickListener(v -> confirmWifi());
        add(wifi, apply, 12);

        LinearLayout monitor = card(wifiSection, R.string.setup_equipment_status);
        // The status is read on the worker thread; display() then posts the result and sets
        // verified.
        refresh = secondary(action(R.string.setup_refresh)); refresh.setOnClickListener(v-> run(()-> display(protocol.status())));
        add(monitor, refresh, 12);
        details = text(R.string.setup_status_empty, 14, R.color.ce_muted); details.setTextIsSelectable(true);
        details.setVisibility(View.GONE);
        Button toggleDetails = secondary(action(R.string.setup_details_show));
        toggleDetails.setOnClickListener(v -> {
            // visible holds the new state, so one tap flips both the details view and the button
            // label.
            boolean visible = details.getVisibility() != View.VISIBLE;
            details.setVisibility(visible ? View.VISIBLE : View.GONE);
            toggleDetails.setText(visible ? R.string.setup_details_hide : R.string.setup_details_show);
        });
        add(monitor, toggleDetails, 8); add(monitor, details, 10);
        disconnect = secondary(action(R.string.setup_disconnect)); disconnect.setOnClickListener(v -> {
            // closeSocket() runs first so linked is false before enable() swaps the Bluetooth
            // section back in; the password, the status map and the scan list are cleared so
            // nothing from this board remains on screen.
            closeSocket(); protocol = null; verified = false; password.getText().clear(); latestStatus = Collections.emptyMap(); setFeedback(R.string.setup_disconnected);
            networkList.removeAllViews(); networkButtons.clear(); scanFeedback.setText(R.string.setup_scan_wait);
            enable();
        });
        add(monitor, disconnect, 12);
        Button close = secondary(action(R.string.setup_back)); close.setOnClickListener(v-> finish());
        // The final enable() sets the start state: linked is false, so only the Bluetooth section
        // and the close button are visible.
        add(page, close, 14); setContentView(root); PatrimonioUi.applyInsets(getWindow(), root); enable();
    }

    /**
     * Converts density-independent units to pixels and rounds; at density 2.75, dp(16) =
     * round(44.0) = 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int touchSize() { return getResources().getDimensionPixelSize(R.dimen.ce_touch_min); }
    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout;
    }
    /**
     * Children always fill the parent width; topDp becomes a pixel top margin.
     */
    private void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(topDp); parent.addView(view, layout);
    }
    /**
     * A heading resource of 0 means no title row, as used for the status card at the top.
     */
    private LinearLayout card(LinearLayout parent, int heading) {
        LinearLayout layout = column(); layout.setBackgroundResource(R.drawable.state_badge);
        layout.setPadding(dp(16), dp(14), dp(16), dp(16)); add(parent, layout, 12);
        if (heading != 0) add(layout, heading(heading, 18), 0);
        return layout;
    }
    private GradientDrawable cardBackground(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(getColor(fill));
        drawable.setStroke(dp(1), getColor(stroke));
        drawable.setCornerRadius(getResources().getDimension(R.dimen.ce_control_radius)); return drawable;
    }
    private Button secondary(Button button) {
        button.setBackgroundResource(R.drawable.button_secondary);
        button.setTextColor(getColorStateList(R.color.button_secondary_text)); return button;
    }
    private TextView heading(int resource, int size) {
        TextView view = text(resource, size, R.color.ce_text); view.setTypeface(view.getTypeface(), Typeface.BOLD);
        // setAccessibilityHeading only exists from API 28, so older versions get the bold text
        // without the heading role.
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true); return view;
    }
    private TextView text(int resource, int size, int color) {
        TextView view = new TextView(this); view.setText(resource); view.setTextSize(size);
        // "tnum" requests tabular digits so numbers such as signal values line up in equal-width
        // columns.
        view.setTextColor(getColor(color)); view.setFontFeatureSettings("tnum"); return view;
    }
    private Button action(int resource) {
        Button button = new Button(this); button.setText(resource); button.setFontFeatureSettings("tnum"); return button;
    }
    private TextView fieldLabel(int resource, View target) {
        TextView view = text(resource, 14, R.color.ce_text); view.setTypeface(view.getTypeface(), Typeface.BOLD);
        view.setLabelFor(target.getId()); return view;
    }
    private EditText field(int input) {
        // The default typeface is read first and set back after setInputType, because a password
        // input type makes the platform switch the field to a monospace face.
        EditText view = new EditText(this); Typeface mono = view.getTypeface(); view.setId(View.generateViewId()); view.setSingleLine(true);
        view.setInputType(input); view.setTypeface(mono); view.setTextSize(16);
        view.setTextColor(getColor(R.color.ce_text)); view.setBackgroundResource(R.drawable.setup_field);
        // Saving is disabled so the typed text, including the password, is not put into saved
        // instance state and restored after recreation.
        view.setPadding(dp(12), dp(10), dp(12), dp(10)); view.setSaveEnabled(false);
        // Autofill exclusion exists only from API 26; below that the call is skipped.
        if (Build.VERSION.SDK_INT >= 26) view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        view.setMinHeight(touchSize()); return view;
    }
    /**
     * Wraps the spinner labels so the closed spinner shows up to two lines and dropdown rows up to
     * four, each ellipsized at the end and at least touch-target tall.
     */
    private ArrayAdapter<String> deviceOptions(List<String> values) {
        return new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                return formatRow((TextView) super.getView(position, convert, parent), 2);
            }
            @Override public View getDropDownView(int position, View convert, ViewGroup parent) {
                return formatRow((TextView) super.getDropDownView(position, convert, parent), 4);
            }
            private TextView formatRow(TextView row, int lines) {
                row.setSingleLine(false); row.setMaxLines(lines); row.setEllipsize(TextUtils.TruncateAt.END);
                row.setPadding(dp(10), dp(8), dp(8), dp(8)); row.setMinHeight(touchSize());
                row.setTextColor(getColor(R.color.ce_text)); row.setTextSize(14); row.setFontFeatureSettings("tnum");
                return row;
            }
        };
    }
    /**
     * Picks the text color from the resource shown: success, information or error; any other
     * resource, such as setup_disconnected, keeps the normal text color.
     */
    private void setFeedback(int resource) {
        feedback.setText(resource); int color = R.color.ce_text;
        if (resource == R.string.setup_connected || resource == R.string.setup_saved) color = R.color.ce_success;
        else if (resource == R.string.setup_working || resource == R.string.setup_reading_status) color = R.color.ce_information;
        else if (resource == R.string.setup_invalid || resource == R.string.setup_failed || resource == R.string.setup_storage
            || resource == R.string.setup_wifi_rejected || resource == R.string.setup_error || resource == R.string.setup_bluetooth_failed) color = R.color.ce_error;
        feedback.setTextColor(getColor(color));
    }
    private boolean permission() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so on older versions this
        // always reports granted.
        return Build.VERSION.SDK_INT < 31 || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Re-lists on every resume so a device paired in system settings shows up after returning
     * here.
     */
    @Override protected void onResume() { super.onResume(); if (permission()) listDevices(); }
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // On denial only a message is shown; after a grant the list is refreshed and the user taps
        // connect again.
        if (request == PERMISSION) { if (permission()) listDevices(); else setFeedback(R.string.setup_permission); }
    }
    @SuppressLint("MissingPermission") private void listDevices() {
        // Skipped while an operation runs or a socket is open, so the list, and with it the index
        // used by connect(), cannot change underneath them.
        if (working || linked) return;
        devices.clear(); List<String> labels = new ArrayList<>();
        if (adapter != null && adapter.isEnabled()) {
            // Sorting by address gives a stable order between refreshes, and the labels are built
            // in the same loop so label i always belongs to devices[i].
            devices.addAll(adapter.getBondedDevices()); devices.sort(Comparator.comparing(BluetoothDevice::getAddress));
            for (BluetoothDevice device : devices) labels.add((device.getName() == null ? "Bluetooth" : device.getName()) + " · " + device.getAddress());
        }
        // With Bluetooth off or nothing bonded, devices stays empty and the spinner gets one
        // explanatory row; connect() checks for this before indexing.
        if (labels.isEmpty()) labels.add(getString(R.string.setup_no_devices));
        selection.setAdapter(deviceOptions(labels)); enable();
    }

    @SuppressLint("MissingPermission") private void connect() {
        // Without the permission the tap only starts the request; the connection attempt is not
        // retried automatically.
        if (!permission()) { requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION); return; }
        if (adapter == null || !adapter.isEnabled()) { setFeedback(R.string.setup_bluetooth_off); return; }
        if (devices.isEmpty()) { listDevices(); setFeedback(R.string.setup_no_devices); return; }
        // The device is chosen on the main thread from the current spinner position, before the
        // work moves to the worker thread.
        BluetoothDevice device = devices.get(selection.getSelectedItemPosition()); run(() -> {
            // Any earlier socket is closed first, so only one is ever held in the field.
            closeSocket(); BluetoothSocket bound = device.createRfcommSocketToServiceRecord(SERIAL); socket = bound;
            // Abort the attempt if the socket is still not connected after the timeout.
            Runnable guard = () -> { if (socket == bound && !bound.isConnected()) closeSocket(); };
            // Closing the socket from the guard makes the blocking connect() throw IOException,
            // which run() reports as a Bluetooth failure. Removing the guard in finally keeps a
            // late guard from closing a connection that succeeded, and the socket == bound check
            // keeps it from closing a newer one.
            main.postDelayed(guard, 12000); try { bound.connect(); } finally { main.removeCallbacks(guard); }
            // linked becomes true only here, after connect() returned and the streams were
            // wrapped; the views switch over when display() posts enable().
            protocol = new WifiProtocol(bound.getInputStream(), bound.getOutputStream()); linked = true;
            // Status and scan run inside the same worker task, so working stays set throughout; if
            // the status read throws, the scan is skipped.
            main.post(() -> setFeedback(R.string.setup_reading_status)); display(protocol.status()); scanNetworks();
        });
    }
    /**
     * Runs on the worker thread, either after connect or from the scan button, and needs protocol
     * to be set.
     */
    private void scanNetworks() throws IOException {
        // The old list is cleared before the exchange so stale networks are not shown while the
        // scan is in flight.
        main.post(() -> { scanFeedback.setText(R.string.setup_scanning); networkList.removeAllViews(); networkButtons.clear(); });
        List<WifiProtocol.Network> available;
        try { available = protocol.scan(); }
        catch (IOException error) {
            String reason = error.getMessage();
            // Only scan-specific failures are handled here: any RequestException, or an
            // IOException whose message starts with "scan_". Everything else is rethrown to run(),
            // which closes the socket. A handled failure leaves the connection open; for example,
            // an IOException with message "scan_busy" shows setup_scan_busy and keeps the board
            // linked.
            if (!(error instanceof WifiProtocol.RequestException) && !(reason != null && reason.startsWith("scan_"))) throw error;
            int resource = reason.equals("scan_unsupported") ? R.string.setup_scan_unsupported
                : reason.equals("scan_busy") ? R.string.setup_scan_busy : R.string.setup_scan_failed;
            main.post(() -> { scanFeedback.setText(resource); setFeedback(R.string.setup_connected);
                notice(R.string.setup_scan, resource); });
            return;
        }
        // The list of networks is built on the main thread after the blocking scan returns.
        main.post(() -> {
            scanFeedback.setText(available.isEmpty() ? getString(R.string.setup_scan_empty)
                : getString(R.string.setup_scan_found, available.size()));
            for (WifiProtocol.Network network : available) {
                // The security field is matched exactly: "open", "unsupported", and any other
                // value is treated as password-protected.
                boolean supported = !network.security.equals("unsupported");
                int security = network.security.equals("open") ? R.string.setup_network_open
                    : supported ? R.string.setup_network_password : R.string.setup_network_unsupported;
                // RSSI thresholds in dBm: -55 is strong, -65 medium, -75 weak.
                int signal = network.rssi >= -60 ? R.string.setup_signal_strong
                    : network.rssi >= -70 ? R.string.setup_signal_medium : R.string.setup_signal_weak;
                Button button = secondary(action(R.string.setup_networks));
                button.setText(getString(R.string.setup_network_item, network.ssid,
                    getString(signal), network.rssi, getString(security)));
                // The tag holds a Boolean read back by enable(), so buttons for unsupported
                // networks stay disabled even when everything else is enabled.
                button.setTag(supported); button.setOnClickListener(view -> {
                    // The password is kept only when the same network is tapped again; choosing a
                    // different one clears it before the name is replaced.
                    if (!network.ssid.contentEquals(ssid.getText())) password.getText().clear();
                    ssid.setText(network.ssid);
                    scanFeedback.setText(getString(R.string.setup_network_selected, network.ssid));
                    if (network.security.equals("open")) password.getText().clear(); else password.requestFocus();
                });
                networkButtons.add(button); add(networkList, button, 8);
            }
            // enable() runs after all buttons are added so their enabled state takes the supported
            // tag into account.
            setFeedback(R.string.setup_connected); enable();
        });
    }
    /**
     * Validates the fields on the main thread, then asks for confirmation before anything is sent
     * to the board.
     */
    private void confirmWifi() {
        String networkName = ssid.getText().toString();
        String secret = password.getText().toString();
        // WifiProtocol.credentials signals rejected input with IllegalArgumentException; in that
        // case nothing is sent and no dialog is opened.
        try { WifiProtocol.credentials(networkName, secret); }
        catch (IllegalArgumentException error) {
            setFeedback(R.string.setup_invalid); notice(R.string.setup_confirm_title, R.string.setup_invalid); return;
        }
        // networkName and secret are captured as strings now, so edits made while the dialog is
        // open do not change what is sent.
        showDialog(new AlertDialog.Builder(this)
            .setTitle(R.string.setup_confirm_title)
            .setMessage(getString(R.string.setup_confirm_body, networkName))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.setup_apply, (dialog, choice) -> {
                // The progress dialog opens before run(); every exit path of run() dismisses it in
                // its final posted callback.
                showWifiProgress();
                run(() -> {
                    // Blocks on the worker thread; each known result string maps to a message, and
                    // any other string shows the generic error.
                    String result = protocol.apply(networkName, secret);
                    int message;
                    switch (result) {
                        case "saved": message = R.string.setup_saved; break;
                        case "invalid": message = R.string.setup_wifi_rejected; break;
                        case "busy": message = R.string.setup_wifi_busy; break;
                        case "unconfirmed": message = R.string.setup_wifi_unconfirmed; break;
                        case "storage": message = R.string.setup_storage; break;
                        case "locked": message = R.string.setup_locked; break;
                        case "failed": message = R.string.setup_failed; break;
                        default: message = R.string.setup_error; break;
                    }
                    final int resource = message;
                    main.post(() -> {
                        // The password is cleared only when the board reports it was saved, so
                        // after a rejection it can be corrected and sent again.
                        if (result.equals("saved")) password.getText().clear();
                        setFeedback(resource);
                        hideWifiProgress();
                        notice(R.string.setup_wifi_result_title, resource);
                    });
                    // Status is read again after applying. A RequestException here is ignored so
                    // the apply result stays on screen; other IOExceptions still reach run().
                    try { display(protocol.status()); } catch (WifiProtocol.RequestException ignored) { }
                });
            }).create());
    }
    private void showWifiProgress() {
        // Any earlier progress dialog is dismissed first, so wifiProgress refers to the only one
        // on screen.
        hideWifiProgress();
        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(getColor(R.color.ce_information)));
        spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout holder = new FrameLayout(this);
        holder.setPadding(dp(24), dp(12), dp(24), dp(12));
        FrameLayout.LayoutParams spinnerLayout =
            new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER);
        holder.addView(spinner, spinnerLayout);
        // Cancelable with a hide button: the user can close it, but the operation keeps running on
        // the worker thread.
        wifiProgress = new AlertDialog.Builder(this)
            .setTitle(R.string.setup_wifi_progress_title)
            .setMessage(R.string.setup_wifi_progress_body)
            .setView(holder)
            .setNegativeButton(R.string.setup_hide_progress, null)
            .setCancelable(true)
            .create();
        showDialog(wifiProgress);
    }
    private void hideWifiProgress() {
        if (wifiProgress != null) { wifiProgress.dismiss(); wifiProgress = null; }
    }
    private void notice(int title, int message) {
        // Callbacks posted from the worker can arrive after the screen has started closing; no
        // dialog is opened then.
        if (isFinishing() || isDestroyed()) return;
        showDialog(new AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok, null).create());
    }
    /**
     * Dialog buttons exist only after show(), so styling has to follow it; a missing button, such
     * as the negative one in notice(), is skipped.
     */
    private void showDialog(AlertDialog dialog) {
        dialog.show();
        for (int id : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(id); if (button == null) continue;
            button.setAllCaps(false); button.setMinHeight(touchSize()); button.setMinWidth(touchSize());
            button.setTextColor(getColor(R.color.ce_primary));
        }
    }
    private void run(Operation operation) {
        // Returns silently if an operation is already running, so repeated taps are ignored. The
        // flag is set on the main thread before the task is queued.
        if (working) return; working = true; setFeedback(R.string.setup_working); enable();
        worker.execute(() -> {
            try { operation.execute(); }
            catch (WifiProtocol.RequestException error) {
                // linked is read on the worker thread: a protocol error while connected means
                // status is unavailable, otherwise it is reported as a general error.
                boolean connectedFailure = linked;
                main.post(() -> {
                    verified = false;
                    int resource = connectedFailure ? R.string.setup_status_unavailable : R.string.setup_error;
                    setFeedback(resource);
                    hideWifiProgress();
                    notice(R.string.setup_connection_result_title, resource);
                });
            }
            catch (IOException | SecurityException error) {
                // Any I/O or permission failure drops the connection; closeSocket() clears linked,
                // so the next enable() shows the Bluetooth section again.
                closeSocket(); protocol = null;
                main.post(() -> {
                    verified = false;
                    setFeedback(R.string.setup_bluetooth_failed);
                    hideWifiProgress();
                    notice(R.string.setup_connection_result_title, R.string.setup_bluetooth_failed);
                });
            }
            finally { main.post(() -> { hideWifiProgress(); working = false; enable(); }); }
        });
    }
    /**
     * Maps raw status values to display strings; a missing key shows a dash and an unrecognised
     * value is shown as it is. For example, "offline" and "disconnected" both show setup_offline.
     */
    private String state(Map<String, String> status, String key) {
        String value = status.get(key); if (value == null) return "—";
        switch (value) {
            case "connected": case "online": return getString(R.string.setup_online);
            case "disconnected": case "offline": return getString(R.string.setup_offline);
            case "testing": return getString(R.string.setup_testing);
            case "unconfigured": return getString(R.string.setup_unconfigured);
            case "busy": return getString(R.string.setup_busy);
            case "open": return getString(R.string.setup_open);
            case "closed": return getString(R.string.setup_closed);
            case "idle": return getString(R.string.setup_idle);
            case "local": return getString(R.string.setup_local);
            case "remote": return getString(R.string.setup_remote);
            case "disabled": return getString(R.string.setup_disabled);
            case "unauthorized": return getString(R.string.setup_unauthorized);
            case "unknown": return getString(R.string.setup_unknown);
            default: return value;
        }
    }
    /**
     * Called from the worker thread; all changes are posted to the main thread.
     */
    private void display(Map<String,String> status) {
        main.post(() -> {
            verified = true; latestStatus = status;
            details.setText(getString(R.string.setup_status, status.get("id"), state(status, "wifi"),
                status.get("ssid"), status.get("ip"), status.get("rssi"), state(status, "api"),
                state(status, "mode"), state(status, "work"), state(status, "bells"), state(status, "gate")));
            // The network name from the board fills the field only when it is empty, so a name
            // already typed is not overwritten.
            if (ssid.getText().length() == 0) ssid.setText(status.get("ssid"));
            // Only transient messages (working, reading, unavailable) are replaced with the
            // connected message, so a result such as setup_saved posted just before stays visible.
            if (getString(R.string.setup_working).contentEquals(feedback.getText())
                || getString(R.string.setup_reading_status).contentEquals(feedback.getText())
                || getString(R.string.setup_status_unavailable).contentEquals(feedback.getText())) setFeedback(R.string.setup_connected);
            enable();
        });
    }
    /**
     * Derives every section's visibility and every control's enabled state from linked, working
     * and verified. Applying needs verified, so it only becomes possible after a status has been
     * read.
     */
    private void enable() {
        bluetoothSection.setVisibility(linked ? View.GONE : View.VISIBLE);
        wifiSection.setVisibility(linked ? View.VISIBLE : View.GONE);
        disconnect.setVisibility(linked ? View.VISIBLE : View.GONE);
        connectionSummary.setText(getString(R.string.setup_connection_summary,
            getString(linked ? R.string.setup_online : R.string.setup_offline),
            linked && verified ? state(latestStatus, "wifi") : getString(R.string.setup_unknown),
            linked && verified ? state(latestStatus, "api") : getString(R.string.setup_unknown)));
        busy.setVisibility(working ? View.VISIBLE : View.GONE);
        connect.setEnabled(!working && !linked); selection.setEnabled(!working && !linked);
        refresh.setEnabled(!working && linked);
        apply.setEnabled(!working && verified);
        scan.setEnabled(!working && linked);
        for (Button button : networkButtons) {
            button.setEnabled(!working && linked && Boolean.TRUE.equals(button.getTag()));
        }
        disconnect.setEnabled(!working && linked); ssid.setEnabled(!working); password.setEnabled(!working);
    }
    private void closeSocket() {
        // The field is nulled before the close, so a later guard check of socket == bound fails
        // and a second call finds nothing to close. Close errors are ignored.
        BluetoothSocket current = socket; socket = null; linked = false;
        if (current != null) try { current.close(); } catch (IOException ignored) {}
    }
    @Override protected void onDestroy() {
        // Closing the socket ends any blocking read on the worker, shutdownNow interrupts it, and
        // removing queued callbacks keeps posted updates from touching views after destruction.
        hideWifiProgress(); password.getText().clear(); closeSocket(); worker.shutdownNow();
        main.removeCallbacksAndMessages(null); super.onDestroy();
    }
}
