/*
 * Checks MainActivity's WebView shell by calling its WebViewClient and WebChromeClient callbacks
 * directly, as the WebView would, then reading the state overlay, the link notice and the last
 * loaded URL. Loading states, failures, scope checks on links and requests, Back handling, file
 * picking, saved state, cookies and permissions are each driven this way. PAGE and the entry are
 * treated as in app, and other.example as outside. start builds a fresh activity for each test and
 * enables platform back callbacks, so Back can be observed as the dispatcher's top callback.
 */
package ar.com.brinotor.campanarios;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.RoboCookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Tests run in English, so the entry is loaded with lang=en appended;
   * entryLanguageFollowsTheDevice shows that Spanish for Argentina gets the bare URL.
   */
  private static final String ENTRY = BuildConfig.ENTRY_URL + "?lang=en";
  /**
   * Treated as in-app throughout: taps on it stay in the WebView, its resources load unblocked,
   * and its history survives restore.
   */
  private static final String PAGE = "https://portal.example/acceso/campanas";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before public void start() {
    // The manifest opts in to platform back callbacks; Robolectric's package parser skips that
    // attribute, so it is applied here as the platform's parser would.
    RuntimeEnvironment.getApplication().getApplicationInfo().privateFlagsExt
        |= ApplicationInfo.PRIVATE_FLAG_EXT_ENABLE_ON_BACK_INVOKED_CALLBACK;
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /**
   * Looked up on every call, because a crashed renderer replaces the WebView under web_host with a
   * new instance.
   */
  private static WebView webOf(Activity main) { return (WebView) ((FrameLayout) main.findViewById(R.id.web_host)).getChildAt(0); }
  private static String lastLoadedBy(Activity main) { return shadowOf(webOf(main)).getLastLoadedUrl(); }
  private WebView web() { return webOf(activity); }
  private WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
  private WebChromeClient chrome() { return shadowOf(web()).getWebChromeClient(); }
  private String lastLoaded() { return lastLoadedBy(activity); }
  private int shown(int id) { return activity.findViewById(id).getVisibility(); }
  private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }
  private void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

  /** A page in the WebView's history, started and shown as the WebView reports it. */
  private void visit(String url) {
    // The page is pushed into the shadow history first, so getUrl and Back see it, then start,
    // visible and history-update are reported in the order the WebView sends them.
    shadowOf(web()).pushEntryToHistory(url);
    client().onPageStarted(web(), url, null);
    client().onPageCommitVisible(web(), url);
    client().doUpdateVisitedHistory(web(), url, false);
  }

  /** The callback that a Back press reaches first. */
  private OnBackInvokedCallback back() {
    // This is the activity's own callback while an earlier in-app page exists, and otherwise the
    // platform's default.
    return activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
  }

  private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      // A request without a gesture reports itself as a redirect, so gesture false stands for a
      // redirect in these tests.
      @Override public boolean isRedirect() { return !gesture; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  private static WebResourceError error(int code) {
    return new WebResourceError() {
      @Override public int getErrorCode() { return code; }
      @Override public CharSequence getDescription() { return "error"; }
    };
  }

  private void assertFailure(int title) {
    assertEquals(activity.getString(title), text(R.id.state_title));
    assertEquals(View.VISIBLE, shown(R.id.state_overlay));
    assertEquals(View.VISIBLE, shown(R.id.retry));
    assertEquals(View.INVISIBLE, web().getVisibility());
  }

  @Test public void opensLocalizedEntryBehindLoadingOverlayUntilPageShows() {
    assertEquals(ENTRY, lastLoaded());
    assertEquals(activity.getString(R.string.loading_title), text(R.id.state_title));
    assertEquals(View.VISIBLE, shown(R.id.state_overlay));
    assertEquals(View.INVISIBLE, web().getVisibility());
    // A visible commit for a URL other than the current load leaves the overlay up; only the
    // entry's commit hides it and shows the WebView.
    client().onPageCommitVisible(web(), "https://other.example/");
    assertEquals(View.VISIBLE, shown(R.id.state_overlay));
    client().onPageCommitVisible(web(), ENTRY);
    assertEquals(View.GONE, shown(R.id.state_overlay));
    assertEquals(View.VISIBLE, web().getVisibility());
  }

  @Test public void contentStaysClearOfTheSystemBarsOnBothScreens() {
    // 63 and 42 are chosen bar sizes, and both roots are expected to have zero layout padding, so
    // their padding equals the bars.
    WindowInsets bars = new WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 63, 0, 0))
        .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 42)).build();
    View[] roots = {activity.findViewById(R.id.root),
        ((ViewGroup) Robolectric.setupActivity(BoardSetupActivity.class).findViewById(android.R.id.content)).getChildAt(0)};
    for (View root : roots) {
      root.dispatchApplyWindowInsets(bars);
      assertEquals(63, root.getPaddingTop());
      assertEquals(42, root.getPaddingBottom());
    }
  }

  @Test public void entryLanguageFollowsTheDevice() {
    // Brazilian Portuguese gives lang=pt-br, lower case with a hyphen, while Spanish for Argentina
    // adds no parameter.
    RuntimeEnvironment.setQualifiers("pt-rBR");
    assertEquals(BuildConfig.ENTRY_URL + "?lang=pt-br", lastLoadedBy(Robolectric.setupActivity(MainActivity.class)));
    RuntimeEnvironment.setQualifiers("es-rAR");
    assertEquals(BuildConfig.ENTRY_URL, lastLoadedBy(Robolectric.setupActivity(MainActivity.class)));
  }

  @Test public void tappedOutOfScopeLinksLeaveTheAppOrShowANotice() {
    // An in-app tap returns false, leaving the load to the WebView; an out-of-scope tap returns
    // true and is handed to another app.
    assertFalse(client().shouldOverrideUrlLoading(web(), request(PAGE, true, true)));
    String[][] outside = {{"mailto:campanas@example.org", Intent.ACTION_SENDTO},
        {"tel:+541100000000", Intent.ACTION_DIAL}, {"https://other.example/horarios", Intent.ACTION_VIEW}};
    for (String[] link : outside) {
      assertTrue(client().shouldOverrideUrlLoading(web(), request(link[0], true, true)));
      Intent opened = shadowOf(activity).getNextStartedActivity();
      assertEquals(link[1], opened.getAction());
      assertEquals(link[0], opened.getDataString());
      // Only the web link gets the browsable category, while mailto opens as SENDTO and tel as
      // DIAL, so nothing places a call directly.
      assertEquals(link[1].equals(Intent.ACTION_VIEW), opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
    // A javascript: link is still blocked but starts no activity; the unavailable notice shows
    // instead and is gone after 4 seconds of idling.
    assertTrue(client().shouldOverrideUrlLoading(web(), request("javascript:alert(1)", true, true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(View.VISIBLE, shown(R.id.link_notice));
    assertEquals(activity.getString(R.string.external_unavailable), text(R.id.link_notice));
    idle(4_000);
    assertEquals(View.GONE, shown(R.id.link_notice));
  }

  @Test public void outOfScopeRedirectsFailAndResourcesGetAnEmpty403() throws Exception {
    // An out-of-scope redirect in a sub-frame is blocked quietly and leaves the loading screen,
    // while a main-frame one fails the load with the redirect screen.
    assertTrue(client().shouldOverrideUrlLoading(web(), request("https://other.example/frame", false, false)));
    assertEquals(activity.getString(R.string.loading_title), text(R.id.state_title));
    assertTrue(client().shouldOverrideUrlLoading(web(), request("https://other.example/", true, false)));
    assertFailure(R.string.redirect_title);
    // null lets the WebView fetch an in-scope resource itself, while the out-of-scope script gets
    // a 403 whose body is empty, so the first read returns -1.
    assertNull(client().shouldInterceptRequest(web(), request(PAGE + "/logo.png", false, false)));
    WebResourceResponse blocked = client().shouldInterceptRequest(web(), request("https://cdn.example/x.js", false, false));
    assertEquals(403, blocked.getStatusCode());
    assertEquals(-1, blocked.getData().read());
  }

  @Test public void failureScreensShowTheirOwnTexts() {
    client().onReceivedError(web(), request(ENTRY, true, false), error(WebViewClient.ERROR_HOST_LOOKUP));
    assertFailure(R.string.connection_title);
    assertEquals(activity.getString(R.string.connection_body), text(R.id.state_body));
    assertEquals(View.VISIBLE, shown(R.id.offline_schedule_help));
    // Only the first failure of a load shows, and progress stays hidden under it.
    client().onReceivedHttpError(web(), request(ENTRY, true, false), new WebResourceResponse("text/html", "UTF-8", 500, "Error", null, null));
    chrome().onProgressChanged(web(), 40);
    assertEquals(activity.getString(R.string.connection_title), text(R.id.state_title));
    assertEquals(View.GONE, shown(R.id.load_progress));

    client().onPageStarted(web(), PAGE, null);
    // onPageStarted begins a new load, so its first failure shows again; an SSL handshake failure
    // gets the secure screen, without the offline schedule help.
    client().onReceivedError(web(), request(PAGE, true, false), error(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE));
    assertFailure(R.string.secure_title);
    assertEquals(View.GONE, shown(R.id.offline_schedule_help));

    client().onPageStarted(web(), PAGE, null);
    // A sub-resource error and a 403 on the main page both leave the loading screen, whereas a 410
    // on the main page gives the unavailable screen.
    client().onReceivedError(web(), request(PAGE + "/x.css", false, false), error(WebViewClient.ERROR_HOST_LOOKUP));
    client().onReceivedHttpError(web(), request(PAGE, true, false), new WebResourceResponse("text/html", "UTF-8", 403, "Forbidden", null, null));
    assertEquals(activity.getString(R.string.loading_title), text(R.id.state_title));
    client().onReceivedHttpError(web(), request(PAGE, true, false), new WebResourceResponse("text/html", "UTF-8", 410, "Gone", null, null));
    assertFailure(R.string.unavailable_title);
  }

  @Test public void certificateErrorsAreCancelledAndShownForTheCurrentLoad() {
    boolean[] cancelled = new boolean[1];
    SslErrorHandler handler = new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } };
    @SuppressWarnings("deprecation") SslCertificate certificate = new SslCertificate("portal.example", "ca", "2026-01-01", "2027-01-01");
    // The handler is cancelled in both cases, but only an error for the current load's URL changes
    // the screen.
    client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://cdn.example/"));
    assertTrue(cancelled[0]);
    assertEquals(activity.getString(R.string.loading_title), text(R.id.state_title));
    client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED, certificate, ENTRY));
    assertFailure(R.string.secure_title);
  }

  @Test public void loadTimeoutShowsTheConnectionFailure() {
    // The load timeout falls after 34 seconds and no later than 35 seconds from start.
    idle(34_000);
    assertEquals(activity.getString(R.string.loading_title), text(R.id.state_title));
    idle(1_000);
    assertFailure(R.string.connection_title);
  }

  @Test public void crashedRendererIsReplacedByAFreshWebView() {
    WebView crashed = web();
    // Returning true reports the crash as handled; the crashed view must be destroyed and
    // replaced, and the renderer failure screen shown.
    assertTrue(client().onRenderProcessGone(crashed, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    assertNotSame(crashed, web());
    assertTrue(shadowOf(crashed).wasDestroyCalled());
    assertFailure(R.string.renderer_title);
  }

  @Test public void retryReloadsTheInterruptedInAppPageElseTheEntry() {
    client().onPageStarted(web(), PAGE, null);
    // Retry reloads the in-app page that failed. When the current load is out of scope, as with
    // other.example, which fails with the redirect screen, retry loads the entry instead.
    client().onReceivedError(web(), request(PAGE, true, false), error(WebViewClient.ERROR_CONNECT));
    activity.findViewById(R.id.retry).performClick();
    assertEquals(PAGE, lastLoaded());
    assertEquals(activity.getString(R.string.loading_title), text(R.id.state_title));
    client().onPageStarted(web(), "https://other.example/", null);
    assertFailure(R.string.redirect_title);
    activity.findViewById(R.id.retry).performClick();
    assertEquals(ENTRY, lastLoaded());
  }

  @Test public void backGoesToTheNearestEarlierInAppPageElseLeaves() {
    // With nothing to go back to, Back reaches the platform's own callback, which leaves the app.
    OnBackInvokedCallback leave = back();
    visit(ENTRY);
    // With only the entry in history there is nothing to go back to, so the platform callback
    // stays on top.
    assertSame(leave, back());
    visit("https://other.example/");
    visit(PAGE);
    // Back skips other.example and lands on ENTRY, the nearest earlier in-app page.
    back().onBackInvoked();
    assertEquals(ENTRY, web().getUrl());
    // Once the history update for ENTRY arrives, no earlier in-app page remains and Back leaves
    // the app again.
    client().doUpdateVisitedHistory(web(), ENTRY, false);
    assertSame(leave, back());
  }

  @Test public void backAfterAFailedLoadReturnsToTheLastPageShown() {
    visit(ENTRY);
    client().onPageStarted(web(), PAGE, null);
    client().onReceivedError(web(), request(PAGE, true, false), error(WebViewClient.ERROR_TIMEOUT));
    // Back after a failed load reloads the last page that was shown, here ENTRY, rather than going
    // back in the WebView's history.
    back().onBackInvoked();
    assertEquals(ENTRY, lastLoaded());
  }

  /** Serves file types by name: .png files are images, anything else plain text. */
  public static final class PickedFiles extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * The type depends on the path's ending alone, so a pick named .txt has a non-image type and
     * fails the accept check.
     */
    @Override public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : "text/plain"; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  private static WebChromeClient.FileChooserParams chooser(int mode, String... accept) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return accept; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  /** Opens the picker from the shown entry page; each answer the page gets is added to answers. */
  private Intent choose(List<Uri[]> answers, int mode, String... accept) {
    assertTrue(chrome().onShowFileChooser(web(), answers::add, chooser(mode, accept)));
    return shadowOf(activity).getNextStartedActivity();
  }

  private void pick(Intent picker, int result, Uri... uris) {
    Intent data = new Intent();
    if (uris.length == 1) data.setData(uris[0]);
    else if (uris.length > 1) {
      // Several URIs travel as ClipData, with the first one in the constructor and the rest added
      // as items.
      data.setClipData(ClipData.newRawUri("", uris[0]));
      for (int i = 1; i < uris.length; i++) data.getClipData().addItem(new ClipData.Item(uris[i]));
    }
    shadowOf(activity).receiveResult(picker, result, data);
  }

  @Test public void pickedMediaOfAnAllowedTypeGoesToThePageThatAsked() {
    Robolectric.setupContentProvider(PickedFiles.class, "media.test");
    visit(ENTRY);
    List<Uri[]> answers = new ArrayList<>();
    Intent picker = choose(answers, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", ".mp4");
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertArrayEquals(new String[] {"image/jpeg", "image/png", "image/webp", "image/gif", "video/mp4"},
        picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    Uri[] photos = {Uri.parse("content://media.test/a.png"), Uri.parse("content://media.test/b.png")};
    pick(picker, Activity.RESULT_OK, photos);
    assertArrayEquals(photos, answers.get(0));
    assertEquals(View.GONE, shown(R.id.link_notice));
  }

  @Test public void cancelledWrongOrStalePicksGiveThePageNull() {
    Robolectric.setupContentProvider(PickedFiles.class, "media.test");
    visit(ENTRY);
    List<Uri[]> answers = new ArrayList<>();
    int single = WebChromeClient.FileChooserParams.MODE_OPEN;
    // Five answers follow, all null: a cancel, a text file, two files for a single pick, a file:
    // URI, and a pick that arrives after the page moved on. The wrong type shows the notice, while
    // a cancel does not.
    pick(choose(answers, single, "image/png"), Activity.RESULT_CANCELED);
    assertEquals(View.GONE, shown(R.id.link_notice));
    pick(choose(answers, single, "image/png"), Activity.RESULT_OK, Uri.parse("content://media.test/notes.txt"));
    assertEquals(View.VISIBLE, shown(R.id.link_notice));
    pick(choose(answers, single, "image/png"), Activity.RESULT_OK, Uri.parse("content://media.test/a.png"), Uri.parse("content://media.test/b.png"));
    pick(choose(answers, single, "image/png"), Activity.RESULT_OK, Uri.parse("file:///sdcard/a.png"));
    Intent stale = choose(answers, single, "image/png");
    // A history update to another page makes the open picker stale, so its later result is
    // answered with null.
    client().doUpdateVisitedHistory(web(), PAGE, false);
    pick(stale, Activity.RESULT_OK, Uri.parse("content://media.test/a.png"));
    assertEquals(5, answers.size());
    for (Uri[] answer : answers) assertNull(answer);
    // An unsupported type such as .bmp, or a page outside the scope, is refused up front:
    // onShowFileChooser returns false and adds no answer.
    assertFalse(chrome().onShowFileChooser(web(), answers::add, chooser(single, ".bmp")));
    visit("https://other.example/");
    assertFalse(chrome().onShowFileChooser(web(), answers::add, chooser(single, "image/png")));
  }

  @Test public void savedHistoryIsRestoredOnlyWhileStillInApp() {
    visit(ENTRY);
    visit(PAGE);
    Bundle saved = new Bundle();
    // Restoring the saved state reloads the current in-app page, PAGE.
    controller.saveInstanceState(saved);
    assertEquals(PAGE, lastLoadedBy(Robolectric.buildActivity(MainActivity.class).setup(saved).get()));

    // With an out-of-scope page on top of history, a restore loads the entry instead.
    shadowOf(web()).pushEntryToHistory("https://other.example/");
    saved = new Bundle();
    controller.saveInstanceState(saved);
    assertEquals(ENTRY, lastLoadedBy(Robolectric.buildActivity(MainActivity.class).setup(saved).get()));
  }

  @Test public void cookiesAreFlushedOnStop() {
    int[] flushes = new int[1];
    // Replaces Robolectric's cookie manager with one that counts flushes; pause followed by stop
    // must flush exactly once.
    ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager",
        new RoboCookieManager() { @Override public void flush() { flushes[0]++; } });
    controller.pause().stop();
    assertEquals(1, flushes[0]);
  }

  @Test public void pagePermissionRequestsAreDenied() {
    boolean[] denied = new boolean[1];
    // Any grant fails the test, so the request has to be denied even when it comes from the
    // entry's own origin.
    chrome().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(ENTRY); }
      @Override public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
      @Override public void deny() { denied[0] = true; }
    });
    assertTrue(denied[0]);
  }

  @Test public void boardSetupButtonOpensBoardSetup() {
    activity.findViewById(R.id.board_setup).performClick();
    // The button must start BoardSetupActivity by its explicit component.
    assertEquals(BoardSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
