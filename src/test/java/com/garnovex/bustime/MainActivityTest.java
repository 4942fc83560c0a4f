/*
 * Robolectric tests build MainActivity through its lifecycle, then call its WebViewClient,
 * WebChromeClient and "androidjs" JavaScript bridge directly. They check the outcome through
 * splash visibility, the latest dialog, started intents, permission requests and the URLs given to
 * the web view. A replacement WebView shadow logs every loadUrl call, javascript: URLs included,
 * in a list that tests read or clear. Each test gets a fresh activity from start(). Tests that
 * depend on the splash timer wait in real time and then idle the main looper.
 */
package com.garnovex.bustime;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /**
     * The URL the activity loads at start, as startShowsSplashOverHomePage asserts; the retry,
     * resume, error-filter and back-navigation tests compare against it.
     */
    static final String HOME = "https://portal.transit.example/home/";

    /** Robolectric's web view, recording every URL it is asked to load, javascript: calls included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Each web view's shadow keeps its own list. Tests clear it just before an action to
         * assert exactly what that action loaded, which getLastLoadedUrl cannot show when two
         * javascript: calls arrive back to back.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recording first and then delegating keeps the base shadow's last-loaded URL working,
            // which many assertions also read.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BTWebView webView;
    private RecordingWebView shadow;
    private WebViewClient client;
    private MainActivity.IJavascriptHandler js;

    @Before
    public void start() {
        // setup() drives create, start and resume, so by the time a test runs the home page has
        // been requested and the location permission asked for.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.mainWebView);
        shadow = Shadow.extract(webView);
        client = shadow.getWebViewClient();
        // Tests call the bridge's Java methods directly instead of going through page JavaScript.
        js = (MainActivity.IJavascriptHandler) shadow.getJavascriptInterface("androidjs");
        // Intents launched during setup are dropped, so started() in a test only returns intents
        // caused by that test.
        shadowOf(activity).clearNextStartedActivities();
    }

    private View splash() {
        return activity.findViewById(R.id.splash);
    }

    private AlertDialog dialog() {
        // Robolectric only exposes the most recently shown dialog, so these helpers act on
        // whatever the last action displayed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        // Idling runs work the button handler posted to the main thread, such as the reload of
        // HOME that the retry assertions look for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private Intent started() {
        // Each call consumes one intent, so a following assertNull(started()) proves that nothing
        // else was launched.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void waitForSplashTimer() throws InterruptedException {
        // This sleeps in real time rather than advancing Robolectric's clock, then idles the
        // looper so whatever the splash timer posted gets run. The 3.5 second wait has to exceed
        // the activity's splash delay.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsSplashOverHomePage() {
        assertEquals(View.VISIBLE, splash().getVisibility());
        // The same colour value turns up as "#415680" inside the generated error page in the error
        // tests.
        assertEquals(0xFF415680, ((ColorDrawable) splash().getBackground()).getColor());
        assertNotNull(((ImageView) activity.findViewById(R.id.splashImage)).getDrawable());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(js);
        assertEquals(HOME, shadow.getLastLoadedUrl());
        // At start only fine location is requested; the camera is requested later through the
        // bridge.
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void permissionsAskedAgainOnlyWithRationale() {
        // The first activity's camera request is remembered beyond that activity, so the second
        // activity's identical request is skipped and no permission request is recorded.
        js.requestCameraEnabled();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.IJavascriptHandler secondJs = (MainActivity.IJavascriptHandler)
                shadowOf((WebView) second.findViewById(R.id.mainWebView)).getJavascriptInterface("androidjs");
        secondJs.requestCameraEnabled();
        assertNull(shadowOf(second).getLastRequestedPermission());

        // Once the package manager reports that a rationale should be shown, the second activity
        // asks for the camera again despite the earlier run.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        secondJs.requestCameraEnabled();
        assertArrayEquals(new String[]{CAMERA}, shadowOf(second).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void homePageFinishedSetsUpPageThenClosesSplash() throws InterruptedException {
        client.onPageFinished(webView, HOME);
        // WebviewType arrives through evaluateJavascript, while the two BusTime calls go through
        // loadUrl, so those two are read from the recorded list. The camera flag is false because
        // nothing was granted.
        assertEquals("javascript:WebviewType = 'WebView';", shadow.getLastEvaluatedJavascript());
        assertEquals(Arrays.asList("javascript:BusTime.setMobile()", "javascript:BusTime.setAndroidCameraEnabled(false)"),
                shadow.loaded.subList(shadow.loaded.size() - 2, shadow.loaded.size()));
        // A finished home page alone does not hide the splash; only the timer does.
        assertEquals(View.VISIBLE, splash().getVisibility());
        waitForSplashTimer();
        assertEquals(View.GONE, splash().getVisibility());
    }

    @Test
    public void tomcatErrorReportGivesConnectError() throws InterruptedException {
        client.onPageFinished(webView, HOME);
        // A history entry with this server error text makes the check that runs after the splash
        // timer treat the load as failed. The result is the generated error page plus the connect
        // error dialog.
        shadow.pushEntryToHistory("Apache Tomcat/9.0 - Error report");
        waitForSplashTimer();
        assertTrue(shadow.getLastLoadData().data.contains("#415680"));
        assertEquals(activity.getString(R.string.connect_error_title), shadowOf(dialog()).getTitle());
    }

    @Test
    public void connectErrorOffersRetryAndCancel() {
        // A host lookup failure on HOME replaces the content with local HTML and shows the connect
        // error dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", HOME);
        assertTrue(shadow.getLastLoadData().data.contains("#415680"));
        assertEquals(activity.getString(R.string.connect_error_msg), message());
        // Hiding the splash and clearing the log isolates the retry: afterwards the splash is
        // visible again and HOME has been loaded exactly once.
        splash().setVisibility(View.GONE);
        shadow.loaded.clear();
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, splash().getVisibility());
        assertEquals(Arrays.asList(HOME), shadow.loaded);

        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", HOME);
        // For the connect error dialog, the positive button is the one that sends the task to the
        // back.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void errorPageOnlyForHomeAndConnectionErrors() {
        // An error on a non-home URL and ERROR_BAD_URL on HOME both leave the content untouched.
        // Both must be checked before any qualifying error, because getLastLoadData stays non-null
        // once set. A timeout on HOME does qualify.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", HOME + "other");
        client.onReceivedError(webView, WebViewClient.ERROR_BAD_URL, "bad url", HOME);
        assertNull(shadow.getLastLoadData());
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", HOME);
        assertNotNull(shadow.getLastLoadData());
    }

    @Test
    public void sslErrorsShowTheirMessageAndDoNotProceed() {
        int[] kinds = {SslError.SSL_EXPIRED, SslError.SSL_IDMISMATCH, SslError.SSL_NOTYETVALID,
                SslError.SSL_UNTRUSTED, SslError.SSL_INVALID};
        // Matched to kinds by index. SSL_INVALID has no dedicated resource, so it expects the
        // fixed fallback text.
        String[] messages = {activity.getString(R.string.create_ssl_SSL_EXPIRED),
                activity.getString(R.string.create_ssl_SSL_IDMISMATCH), activity.getString(R.string.create_ssl_SSL_NOTYETVALID),
                activity.getString(R.string.create_ssl_SSL_UNTRUSTED), "SSL Certificate error."};
        SslCertificate certificate = new SslCertificate("portal", "issuer", "2020-01-01", "2030-01-01");
        for (int i = 0; i < kinds.length; i++) {
            // A fresh handler for each kind makes wasProceedCalled reflect only that one error.
            SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
            client.onReceivedSslError(webView, handler, new SslError(kinds[i], certificate, HOME));
            assertEquals(messages[i], message());
            assertFalse(shadowOf(handler).wasProceedCalled());
        }
    }

    @Test
    public void portalLinksStayOthersOpenOutside() {
        // A false return lets the web view load the URL itself, so the portal host stays inside
        // the app. A true return means the URL was handled, here by launching an intent with the
        // same URI.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.transit.example/bustime/map"));
        assertNull(started());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.example/story"));
        assertEquals(Uri.parse("https://news.example/story"), started().getData());
    }

    @Test
    public void specialLinksCloseSplashShowErrorsDialMailAndView() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "loader://close"));
        assertEquals(View.GONE, splash().getVisibility());

        assertTrue(client.shouldOverrideUrlLoading(webView, "error://Route%20not%20found"));
        assertEquals("Route not found", message());
        shadow.loaded.clear();
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList(HOME), shadow.loaded);

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5551234"), dial.getData());
        // The mailto address is passed as a one-element EXTRA_EMAIL array on a send intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@transit.example"));
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@transit.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // A PDF on the portal host is handed to a viewer, even though other portal links stay
        // inside.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://portal.transit.example/maps/route.pdf"));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
    }

    @Test
    public void telAndMailtoWithoutAppShowDialog() {
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. The activity answers with a dialog specific to the scheme.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
        assertEquals(activity.getString(R.string.create_activityNotFound_tel), message());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@transit.example"));
        assertEquals(activity.getString(R.string.create_activityNotFound_mailto), message());
    }

    @Test
    public void shurlChoosesOutsideOrInside() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://portal.transit.example/route?shurl=e&id=4"));
        assertNotNull(started());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.transit.example/route?shurl=I&id=4"));
        assertNull(started());
    }

    @Test
    public void backLoadsHomeAfterSignInElseGoesBackOrAsksPage() {
        // The sign-in host without scope=openid is opened outside; started() here just discards
        // that intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://idp.example/login?state=1"));
        started();
        String signIn = "https://idp.example/login?scope=openid&state=1";
        // The same host carrying scope=openid stays in the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, signIn));
        assertNull(started());
        webView.loadUrl(signIn);
        // Back on the sign-in page loads HOME instead of stepping back through history.
        activity.onBackPressed();
        assertEquals(HOME, shadow.getLastLoadedUrl());

        shadow.setCanGoBack(true);
        webView.loadUrl("https://portal.transit.example/bustime/wireless/stops");
        // On a bustime/wireless page with history available, back calls goBack exactly once.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());

        webView.loadUrl(HOME + "routes");
        // On any other portal page, back is handed to the page through BusTime.triggerBack().
        activity.onBackPressed();
        assertEquals("javascript:BusTime.triggerBack()", shadow.getLastLoadedUrl());
    }

    @Test
    public void bridgeMovesBackAsksCameraAndReportsGrants() {
        js.moveToBack();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        js.requestCameraEnabled();
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The grant checks are evaluated on each call: they turn true after granting without
        // another request or result callback.
        assertFalse(js.isCameraEnabled());
        assertFalse(js.isLocationEnabled());
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, ACCESS_FINE_LOCATION);
        assertTrue(js.isCameraEnabled());
        assertTrue(js.isLocationEnabled());
    }

    @Test
    public void sendToAndroidMovesBackOnlyOnFalse() {
        // Only the string "false" moves the task back; "true" leaves it in front.
        js.sendToAndroid("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        js.sendToAndroid("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void cameraGrantTellsPage() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // A granted camera result is pushed to the page as setAndroidCameraEnabled(true).
        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST_CAMERA, new String[]{CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:BusTime.setAndroidCameraEnabled(true)", shadow.getLastLoadedUrl());
    }

    @Test
    public void resumeReloadsWhenDisconnectedOrAfterFiveMinutes() throws InterruptedException {
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", HOME);
        AlertDialog connectError = dialog();
        shadow.loaded.clear();
        // Resuming after a connection error dismisses the stale dialog and reloads HOME once.
        controller.pause().resume();
        assertFalse(connectError.isShowing());
        assertEquals(Arrays.asList(HOME), shadow.loaded);

        client.onPageFinished(webView, HOME);
        // Pausing after a successful load stores a timestamp, and an immediate resume reloads
        // nothing.
        controller.pause();
        assertTrue(MySharedPrefs.getSharedPrefs(activity).contains(MySharedPrefs.PREF_TIMESTAMP));
        shadow.loaded.clear();
        controller.resume();
        assertEquals(Arrays.asList(), shadow.loaded);

        controller.pause();
        MySharedPrefs.getSharedPrefs(activity).edit()
                .putLong(MySharedPrefs.PREF_TIMESTAMP, System.currentTimeMillis() - 5 * 60 * 1000 - 1000).commit();
        controller.resume();
        assertEquals(Arrays.asList(HOME), shadow.loaded);
        // The reload restarts the splash timer; waiting lets it fire before the test ends.
        waitForSplashTimer();
    }

    @Test
    public void chromeClientGrantsLogsAndDoublesQuota() {
        WebChromeClient chrome = shadow.getWebChromeClient();
        String origin = "https://portal.transit.example";
        List<Object> granted = new ArrayList<>();
        // Records the origin if allowed, or null if refused, so the list shows the decision.
        chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> granted.add(allow ? o : null));
        // The new quota handed back is twice the estimated size: 300 * 2 = 600. It is neither the
        // current quota of 100 nor the total of 1000, and it is a long, hence 600L.
        chrome.onExceededDatabaseQuota(HOME, "db", 100, 300, 1000, granted::add);
        for (String from : new String[]{origin, "https://other.example"}) {
            // The portal origin gets video capture granted; the other origin is denied. Results
            // append in that order.
            chrome.onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(from); }
                @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                @Override public void grant(String[] resources) { granted.add(resources[0]); }
                @Override public void deny() { granted.add("denied"); }
            });
        }
        assertEquals(Arrays.asList(origin, 600L, PermissionRequest.RESOURCE_VIDEO_CAPTURE, "denied"), granted);
        // Returning true means the console message is consumed by the client.
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("hi", "app.js", 3, ConsoleMessage.MessageLevel.LOG)));
    }

    @Test
    public void touchDownNudgesScrollAndRestoresIt() {
        webView.scrollTo(0, 5);
        List<Integer> scrolls = new ArrayList<>();
        webView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scrolls.add(y));
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Starting at y = 5, a touch down scrolls to 6 and then back to 5, producing two change
        // events in that order.
        assertEquals(Arrays.asList(6, 5), scrolls);
    }

    @Test
    public void sharedPrefsStoreAndClear() {
        // After clearing, the timestamp defaults to at least the current time, the alternate host
        // is empty and both "has run" flags are false.
        MySharedPrefs.clearSharedPreferences(activity);
        long now = System.currentTimeMillis();
        assertTrue(MySharedPrefs.getTimestamp(activity) >= now);
        assertEquals("", MySharedPrefs.getAltHost(activity));
        assertFalse(MySharedPrefs.getLocHasRun(activity));
        assertFalse(MySharedPrefs.getCamHasRun(activity));

        MySharedPrefs.setGCMSettings(activity, "token");
        MySharedPrefs.setCamHasRun(activity);
        MySharedPrefs.setPushNotificationPreferences(activity, true);
        SharedPreferences prefs = MySharedPrefs.getSharedPrefs(activity);
        assertEquals("token", prefs.getString(MySharedPrefs.PREF_TOKEN, null));
        // Storing the token also writes a version value that reads back as 7.
        assertEquals(7, prefs.getInt(MySharedPrefs.PREF_VERSION, 0));
        assertTrue(MySharedPrefs.getCamHasRun(activity));
        assertTrue(prefs.getBoolean(MySharedPrefs.PREF_NOTIFICATIONS, false));
    }

    @Test
    public void sharedHostIgnoredWithoutSelfSigned() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://other.example/");
        // A shared text URL on another host is neither stored as the alternate host nor loaded;
        // the activity still opens HOME.
        MainActivity shared = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        assertEquals("", MySharedPrefs.getAltHost(shared));
        assertEquals(HOME, shadowOf((WebView) shared.findViewById(R.id.mainWebView)).getLastLoadedUrl());
    }
}
