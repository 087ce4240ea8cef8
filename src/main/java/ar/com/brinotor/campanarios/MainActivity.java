/*
 * Hosts the web portal in one WebView and limits it to in-app URLs, as judged by NavigationPolicy,
 * answering other resources with empty 403s and sending tapped outside links to other apps. Each
 * navigation passes through beginLoading, which arms a 35-second timeout and a loading overlay; it
 * then ends either in pageVisible, which reveals the page, or in showFailure, which shows a retry
 * screen. The loadFailed, currentLoad and lastVisiblePage fields are shared by the client
 * callbacks, back handling and state saving. Page file pickers become a system document picker,
 * and the chosen files are checked before the page receives them.
 */
package ar.com.brinotor.campanarios;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MainActivity extends Activity {
  /**
   * Bundle key for the saved WebView history; onSaveInstanceState writes it only after a page has
   * shown without failure.
   */
  private static final String WEB_STATE = "campanarios.web";
  /**
   * Picker request codes run from 0x4400 up to Short.MAX_VALUE and wrap back, so each pending
   * selection can be matched to its result.
   */
  private static final int FIRST_MEDIA_REQUEST = 0x4400;
  private static final int LAST_MEDIA_REQUEST = Short.MAX_VALUE;
  private static final long LOAD_TIMEOUT_MS = 35_000L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final NavigationPolicy navigation = new NavigationPolicy(BuildConfig.ENTRY_URL, BuildConfig.SCOPE_PATH);
  /**
   * Fires when no page becomes visible within LOAD_TIMEOUT_MS of the last beginLoading.
   */
  private final Runnable loadTimeout = () -> showFailure(R.string.connection_title, R.string.connection_body);

  private FrameLayout webHost;
  private View overlay;
  private View offlineScheduleHelp;
  private TextView statusTitle;
  private TextView statusBody;
  private TextView linkNotice;
  private Button retry;
  private ProgressBar progress;
  private WebView web;
  private String entryUrl;
  private String currentLoad;
  private String lastVisiblePage;
  private boolean loadFailed;
  private PlatformBack platformBack;
  private MediaSelection pendingMedia;
  /**
   * Advances after every picker launch; 32767 wraps to 0x4400.
   */
  private int nextMediaRequest = FIRST_MEDIA_REQUEST;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    findViewById(R.id.board_setup).setOnClickListener(view -> startActivity(new Intent(this, BoardSetupActivity.class)));
    PatrimonioUi.applyInsets(getWindow(), findViewById(R.id.root));
    webHost = findViewById(R.id.web_host);
    overlay = findViewById(R.id.state_overlay);
    statusTitle = findViewById(R.id.state_title);
    statusBody = findViewById(R.id.state_body);
    offlineScheduleHelp = findViewById(R.id.offline_schedule_help);
    linkNotice = findViewById(R.id.link_notice);
    retry = findViewById(R.id.retry);
    progress = findViewById(R.id.load_progress);
    if (Build.VERSION.SDK_INT >= 28) statusTitle.setAccessibilityHeading(true);
    if (Build.VERSION.SDK_INT >= 33) platformBack = new PlatformBack();
    entryUrl = localizedEntry();
    // Retry reloads the failed URL only when it is in scope; otherwise it falls back to the
    // localized entry page.
    retry.setOnClickListener(view -> load(navigation.isInApp(currentLoad) ? currentLoad : entryUrl));
    createWebView();
    Bundle state = savedInstanceState == null ? null : savedInstanceState.getBundle(WEB_STATE);
    // restoreState returns null when the bundle cannot be restored, which falls through to a fresh
    // load of the entry page.
    WebBackForwardList restored = state == null ? null : web.restoreState(state);
    if (restored != null && restored.getCurrentItem() != null
        && navigation.isInApp(restored.getCurrentItem().getUrl())) {
      // The restored history is already current in the WebView, so only the loading overlay and
      // timeout are armed here, and loadUrl is not called.
      beginLoading(restored.getCurrentItem().getUrl());
      updateBack();
    } else {
      load(entryUrl);
    }
  }

  /**
   * Appends a lang query for Portuguese (pt-br) or English (en) device locales, unless the entry
   * URL already carries lang; any other language keeps the entry URL unchanged.
   */
  private String localizedEntry() {
    Uri entry = Uri.parse(BuildConfig.ENTRY_URL);
    if (entry.getQueryParameter("lang") != null) return BuildConfig.ENTRY_URL;
    String language = getResources().getConfiguration().getLocales().get(0).getLanguage();
    if ("pt".equals(language)) {
      return entry.buildUpon().appendQueryParameter("lang", "pt-br").toString();
    }
    if ("en".equals(language)) {
      return entry.buildUpon().appendQueryParameter("lang", "en").toString();
    }
    return BuildConfig.ENTRY_URL;
  }

  /**
   * Also used to rebuild the WebView after a renderer crash, so it must leave the new view
   * invisible until pageVisible reveals it.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void createWebView() {
    web = new WebView(this);
    web.setBackgroundColor(getColor(R.color.ce_background));
    web.setVisibility(View.INVISIBLE);
    webHost.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setGeolocationEnabled(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    if (Build.VERSION.SDK_INT >= 26) settings.setSafeBrowsingEnabled(true);

    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    // Only first-party cookies are kept for the portal; onStop flushes them to storage.
    cookies.setAcceptThirdPartyCookies(web, false);

    web.setWebViewClient(new BrowserClient());
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int value) {
        // Ignores a replaced WebView and any update after a failure, so the progress bar never
        // reappears over the failure screen.
        if (view != web || loadFailed) return;
        progress.setProgress(value);
        progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE);
      }

      @Override public void onPermissionRequest(PermissionRequest request) {
        // Every camera, microphone or other page permission request is refused.
        request.deny();
      }

      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        return chooseMedia(view, callback, params);
      }
    });
  }

  /**
   * Returning false lets the WebView reject the chooser itself; once true is returned, the
   * callback must be answered exactly once, by onActivityResult or cancelMediaSelection.
   */
  private boolean chooseMedia(WebView view, ValueCallback<Uri[]> callback,
      WebChromeClient.FileChooserParams params) {
    String page = view.getUrl();
    int mode = params.getMode();
    boolean multiple = mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
    if (view != web || loadFailed || !navigation.mayChooseSupportMedia(page)
        || (!multiple && mode != WebChromeClient.FileChooserParams.MODE_OPEN)) return false;
    List<String> types = MediaUploadPolicy.acceptedTypes(params.getAcceptTypes());
    // No supported type matches the page's hints, so no picker is shown.
    if (types.isEmpty()) return false;
    // Any earlier pending chooser is answered with null first, so its callback is not left
    // waiting.
    cancelMediaSelection();
    int request = nextMediaRequest;
    nextMediaRequest = request == LAST_MEDIA_REQUEST ? FIRST_MEDIA_REQUEST : request + 1;
    pendingMedia = new MediaSelection(request, page, types, multiple, callback);
    Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]))
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
    try {
      startActivityForResult(picker, request);
    } catch (ActivityNotFoundException | SecurityException exception) {
      // On launch failure the callback is answered with null here, which is why true is still
      // returned.
      cancelMediaSelection();
      showNotice(R.string.attachment_unavailable);
    }
    return true;
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    MediaSelection selection = pendingMedia;
    // Results for other request codes, or after the selection was cancelled, are ignored.
    if (selection == null || selection.requestCode != request) return;
    pendingMedia = null;
    // Files are withheld when the page navigated away or failed while the picker was open.
    boolean pageMatches = web != null && !loadFailed && selection.page.equals(web.getUrl());
    if (result != RESULT_OK || !pageMatches) {
      selection.callback.onReceiveValue(null);
      return;
    }
    Uri[] uris = readSelectedMedia(data, selection);
    selection.callback.onReceiveValue(uris);
    if (uris == null) showNotice(R.string.attachment_unavailable);
  }

  /**
   * Returns null, and so rejects the whole selection, when nothing was picked, when several
   * distinct files come back for a single-file chooser, or when any one file fails
   * canReadSelectedMedia; the LinkedHashSet drops duplicates while keeping their order.
   */
  private Uri[] readSelectedMedia(Intent data, MediaSelection selection) {
    if (data == null) return null;
    Set<Uri> uris = new LinkedHashSet<>();
    ClipData clip = data.getClipData();
    if (clip != null) {
      for (int index = 0; index < clip.getItemCount(); index++) {
        uris.add(clip.getItemAt(index).getUri());
      }
    } else if (data.getData() != null) {
      uris.add(data.getData());
    }
    if (uris.isEmpty() || (!selection.multiple && uris.size() > 1)) return null;
    for (Uri uri : uris) if (!canReadSelectedMedia(uri, selection.types)) return null;
    return uris.toArray(new Uri[0]);
  }

  /**
   * A file passes only as a content URI with an authority and a non-empty path, with read
   * permission granted to this process, and with a resolver MIME type in the accepted list.
   */
  private boolean canReadSelectedMedia(Uri uri, List<String> types) {
    if (uri == null || !"content".equals(uri.getScheme()) || uri.getAuthority() == null
        || uri.getPath() == null || uri.getPath().isEmpty()) return false;
    try {
      return checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(),
          Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED
              && types.contains(getContentResolver().getType(uri));
    } catch (IllegalArgumentException | SecurityException exception) {
      return false;
    }
  }

  /**
   * Answering with null tells the page the chooser ended with no files, and clearing pendingMedia
   * first keeps a late onActivityResult from answering twice.
   */
  private void cancelMediaSelection() {
    MediaSelection selection = pendingMedia;
    if (selection == null) return;
    pendingMedia = null;
    selection.callback.onReceiveValue(null);
  }

  private void load(String url) {
    if (!navigation.isInApp(url)) {
      // Pointing currentLoad at the entry page makes Retry go there rather than to the
      // out-of-scope URL.
      currentLoad = entryUrl;
      showFailure(R.string.redirect_title, R.string.redirect_body);
      return;
    }
    beginLoading(url);
    web.loadUrl(url);
  }

  /**
   * Clears loadFailed and restarts the timeout for each navigation, including ones the page starts
   * itself through onPageStarted.
   */
  private void beginLoading(String url) {
    cancelMediaSelection();
    currentLoad = url;
    loadFailed = false;
    handler.removeCallbacks(loadTimeout);
    handler.postDelayed(loadTimeout, LOAD_TIMEOUT_MS);
    progress.setProgress(0);
    progress.setVisibility(View.VISIBLE);
    // While a page is already on screen, only the progress bar shows; the overlay covers the
    // WebView only before the first visible page or after a failure.
    if (web.getVisibility() != View.VISIBLE) {
      statusTitle.setText(R.string.loading_title);
      statusBody.setVisibility(View.GONE);
      offlineScheduleHelp.setVisibility(View.GONE);
      retry.setVisibility(View.GONE);
      overlay.setVisibility(View.VISIBLE);
    }
  }

  private void showFailure(int title, int body) {
    // The first failure wins: later errors for the same load are ignored until beginLoading clears
    // loadFailed, and after onDestroy the null web makes this a no-op.
    if (loadFailed || isFinishing() || web == null) return;
    loadFailed = true;
    cancelMediaSelection();
    handler.removeCallbacks(loadTimeout);
    web.stopLoading();
    web.setVisibility(View.INVISIBLE);
    progress.setVisibility(View.GONE);
    statusTitle.setText(title);
    statusBody.setText(body);
    statusBody.setVisibility(View.VISIBLE);
    // The offline schedule help appears only for connection failures, including the timeout.
    offlineScheduleHelp.setVisibility(body == R.string.connection_body ? View.VISIBLE : View.GONE);
    retry.setText(R.string.retry);
    retry.setVisibility(View.VISIBLE);
    overlay.setVisibility(View.VISIBLE);
    updateBack();
  }

  /**
   * Called from onPageCommitVisible; it records lastVisiblePage, which back handling and state
   * saving depend on.
   */
  private void pageVisible(WebView view, String url) {
    if (view != web || loadFailed || !navigation.isInApp(url)) return;
    handler.removeCallbacks(loadTimeout);
    lastVisiblePage = url;
    overlay.setVisibility(View.GONE);
    web.setVisibility(View.VISIBLE);
    updateBack();
  }

  private final class BrowserClient extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      // Returning false lets the WebView load in-scope URLs itself; every other URL is blocked by
      // returning true.
      if (navigation.isInApp(uri.toString())) return false;
      // Out-of-scope subframe navigations are dropped silently. A main-frame one opens in another
      // app only after a user gesture and when mayOpenExternally allows it, gets a notice on a
      // gesture it does not allow, and without a gesture is treated as a redirect out of scope.
      if (request.isForMainFrame()) {
        if (request.hasGesture() && navigation.mayOpenExternally(uri.toString())) openExternal(uri);
        else if (request.hasGesture()) showNotice(R.string.external_unavailable);
        else showFailure(R.string.redirect_title, R.string.redirect_body);
      }
      return true;
    }

    // Resources outside the app's scope are answered with an empty 403 instead of being fetched.
    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      if (navigation.isInApp(request.getUrl().toString())) return null;
      return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
          Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Catches redirects that leave the scope after loading began.
      if (!navigation.isInApp(url)) {
        currentLoad = entryUrl;
        showFailure(R.string.redirect_title, R.string.redirect_body);
      } else beginLoading(url);
    }

    @Override public void onPageCommitVisible(WebView view, String url) {
      pageVisible(view, url);
    }

    @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reloaded) {
      // A chooser opened on one page is cancelled once history moves to a different URL.
      if (pendingMedia != null && !pendingMedia.page.equals(url)) cancelMediaSelection();
      if (navigation.isInApp(url)) updateBack();
    }

    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      if (!request.isForMainFrame()) return;
      // SSL handshake failures get the secure-connection message; every other main-frame error is
      // shown as a connection failure.
      if (error.getErrorCode() == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
        showFailure(R.string.secure_title, R.string.secure_body);
      } else showFailure(R.string.connection_title, R.string.connection_body);
    }

    @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
      int status = response.getStatusCode();
      // Only 404, 410 and 5xx responses for the main frame replace the page; other statuses, such
      // as 401 or 403, are left for the page to show.
      if (request.isForMainFrame()
          && (status == 404 || status == 410 || status >= 500)) {
        showFailure(R.string.unavailable_title, R.string.unavailable_body);
      }
    }

    @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // The certificate error is always cancelled. The failure screen appears only when the error
      // is for the current main load, compared without its fragment, so a currentLoad ending in
      // #top still matches.
      handler.cancel();
      if (currentLoad != null && Uri.parse(currentLoad).buildUpon()
          .fragment(null).build().toString().equals(error.getUrl())) {
        showFailure(R.string.secure_title, R.string.secure_body);
      }
    }

    // A crashed renderer leaves the WebView unusable, so it is replaced by a fresh one.
    @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Returning true tells the system the crash was handled, so the app process is not killed; a
      // crash of an already replaced view needs nothing more.
      if (view != web) return true;
      cancelMediaSelection();
      webHost.removeView(view);
      view.destroy();
      createWebView();
      // Cleared so the showFailure guard does not skip, and lastVisiblePage is cleared because the
      // new WebView has no history to go back through.
      loadFailed = false;
      lastVisiblePage = null;
      showFailure(R.string.renderer_title, R.string.renderer_body);
      return true;
    }
  }

  private void openExternal(Uri uri) {
    // mailto links open a composer and tel links open the dialer without calling; anything else is
    // viewed as a browsable link.
    String action = switch (uri.getScheme().toLowerCase(Locale.ROOT)) {
      case "mailto" -> Intent.ACTION_SENDTO;
      case "tel" -> Intent.ACTION_DIAL;
      default -> Intent.ACTION_VIEW;
    };
    Intent external = new Intent(action, uri);
    if (action.equals(Intent.ACTION_VIEW)) external.addCategory(Intent.CATEGORY_BROWSABLE);
    try {
      startActivity(external);
    } catch (ActivityNotFoundException exception) {
      showNotice(R.string.external_unavailable);
    }
  }

  private final Runnable hideNotice = () -> linkNotice.setVisibility(View.GONE);

  private void showNotice(int message) {
    linkNotice.setText(message);
    linkNotice.setVisibility(View.VISIBLE);
    // Removing the pending hide first gives each new notice its full 4 seconds.
    handler.removeCallbacks(hideNotice);
    handler.postDelayed(hideNotice, 4_000L);
  }

  /**
   * Returns the negative offset to the nearest earlier in-scope history entry, or 0 when none
   * exists. Example: at index 3, with entry 2 out of scope and entry 1 in scope, it returns 1 - 3
   * = -2.
   */
  private int backOffset() {
    if (web == null) return 0;
    WebBackForwardList history = web.copyBackForwardList();
    int current = history.getCurrentIndex();
    for (int offset = current - 1; offset >= 0; offset--) {
      if (navigation.isInApp(history.getItemAtIndex(offset).getUrl())) return offset - current;
    }
    return 0;
  }

  /**
   * True when a navigation failed away from the last page that was shown, so back can return to
   * that page instead of walking history.
   */
  private boolean hasFailedNavigationToGoBackFrom() {
    return loadFailed && lastVisiblePage != null && !lastVisiblePage.equals(currentLoad);
  }

  /**
   * Returns false when there is nothing to go back to, so the system's default back, which
   * finishes the activity, applies.
   */
  private boolean handleBack() {
    if (hasFailedNavigationToGoBackFrom()) {
      load(lastVisiblePage);
      return true;
    }
    int offset = backOffset();
    if (offset == 0) return false;
    web.goBackOrForward(offset);
    return true;
  }

  /**
   * On API 33 and later, the callback is registered only while handleBack has something to do;
   * otherwise the system back gesture acts normally.
   */
  private void updateBack() {
    if (Build.VERSION.SDK_INT >= 33 && platformBack != null) {
      platformBack.setEnabled(hasFailedNavigationToGoBackFrom() || backOffset() != 0);
    }
  }

  @Override public void onBackPressed() {
    // Below API 33, back presses go through handleBack here; on newer versions, the callback from
    // PlatformBack intercepts them instead.
    if (Build.VERSION.SDK_INT < 33 && handleBack()) return;
    super.onBackPressed();
  }

  @SuppressWarnings("deprecation")
  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // State is saved only after a page has been shown without failure, so a restore never reopens
    // a failed or blank load.
    if (web != null && lastVisiblePage != null && !loadFailed) {
      Bundle bundle = new Bundle();
      web.saveState(bundle);
      outState.putBundle(WEB_STATE, bundle);
    }
  }

  @Override protected void onStop() {
    CookieManager.getInstance().flush();
    super.onStop();
  }

  @Override protected void onDestroy() {
    // The picker callback is answered, back is unregistered and pending timeout and notice
    // runnables are dropped before the WebView is destroyed; nulling web then turns later
    // showFailure and backOffset calls into no-ops.
    cancelMediaSelection();
    if (Build.VERSION.SDK_INT >= 33 && platformBack != null) platformBack.setEnabled(false);
    handler.removeCallbacksAndMessages(null);
    if (web != null) {
      webHost.removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  /**
   * Ties a picker result to its request code, to the page that opened it and to the types and
   * multiplicity that were allowed.
   */
  private static final class MediaSelection {
    final int requestCode;
    final String page;
    final List<String> types;
    final boolean multiple;
    final ValueCallback<Uri[]> callback;

    MediaSelection(int requestCode, String page, List<String> types, boolean multiple,
        ValueCallback<Uri[]> callback) {
      this.requestCode = requestCode;
      this.page = page;
      this.types = types;
      this.multiple = multiple;
      this.callback = callback;
    }
  }

  private final class PlatformBack {
    private final OnBackInvokedCallback callback = MainActivity.this::handleBack;
    /**
     * Tracks registration so the callback is never registered or unregistered twice.
     */
    private boolean enabled;

    void setEnabled(boolean value) {
      if (enabled == value) return;
      enabled = value;
      OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
      if (enabled) dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
      else dispatcher.unregisterOnBackInvokedCallback(callback);
    }
  }
}
