/*
 * Hosts a web portal in a WebView and keeps a splash overlay up until the portal's home page has
 * loaded. Navigation is routed by url: portal pages and recognised sign-in flows stay in the
 * WebView, while phone, mail, PDF and other foreign urls go to other apps through intents. The
 * host comes from getHost, which in self-signed mode may use an alternate host that was shared as
 * plain text and stored in MySharedPrefs. The connected flag and a pause timestamp decide whether
 * onResume reloads home. Pages call back through the "androidjs" bridge, and the activity calls
 * BusTime functions in the page through javascript urls.
 */
package com.garnovex.bustime;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class MainActivity extends Activity {

    private final String TAG = this.getClass().getSimpleName();

    final String TRUE = Boolean.toString(true);
    /**
     * The string "false". checkIfCallbackFalse compares against it without regard to case to
     * decide whether the page asked to leave.
     */
    final String FALSE = Boolean.toString(false);

    /**
     * Values of the shurl query parameter. shouldOverrideUrlLoading upper-cases the parameter
     * before comparing, so shurl=e also matches EXTERNAL and sends the link to an outside app.
     */
    final String INTERNAL = "I";
    final String EXTERNAL = "E";

    /**
     * Request code passed to requestPermissions in onCreate. onRequestPermissionsResult acts only
     * on the camera code below.
     */
    final int MY_PERMISSIONS_REQUEST_LOCATION = 101;
    final int MY_PERMISSIONS_REQUEST_CAMERA = 102;
    private BTWebView mWebView;
    private final String HOSTURL =  "https://portal.transit.example/home/";
    private final String MESSAGE = "";
    private final String URL = HOSTURL;

    /**
     * Set true when a page from the host finishes loading. It is cleared by connection errors, the
     * Tomcat title check, both connect-dialog buttons, and onStop while a connect dialog exists.
     * onResume reloads home whenever it is false.
     */
    private boolean connected = false;

    /**
     * Splash overlay. loaderOpen and the Retry button show it; loaderClose hides it.
     */
    private ViewGroup mSplash;
    /**
     * Non-null from the moment a connect-error dialog is created until onResume clears it. While
     * it is showing, the generic error dialog is suppressed, and while it exists, onStop clears
     * connected.
     */
    private AlertDialog connectAlertDialog = null;

    /**
     * %06X prints the value as at least six upper-case hex digits, so 0x415680 gives "#415680".
     */
    String clrStr = String.format("#%06X", MainApplication.backgroundcolor);
    /**
     * Page loaded into the WebView in place of the unreachable home page, painted in the app's
     * background colour.
     */
    private String connect_error =
            "<html><body style=\"background-color: " + clrStr + ";\" >\n" +
                    "<center><H2 style=\"color: white;\" ></H2></center>\n" +
                    "</body></html>";

    /**
     * Static cache of the self-signed host. Once it is set, getHost does not read the preference
     * again for the life of the process, so a host stored later by setAltURL is not picked up
     * until then.
     */
    private static String AltHOST;
    /**
     * Non-empty while the WebView is inside a foreign sign-in flow. It is set when such a url is
     * let through, and cleared when navigation or Back reaches the host url again.
     */
    private String oauthDomain = "";

    /**
     * Builds the whole screen in a fixed order. The shared host is stored first, then the layout
     * is set so the splash can be found, then cookies, WebView settings and the JS bridge are set
     * up, location permission is requested, both clients are attached, and finally home is loaded.
     * The first load goes through onPageFinished, which sets connected and closes the splash.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logit(TAG, "*** onCreate ***");

        // Runs before anything calls getHost, so in a fresh process a host shared on this launch
        // is already stored when the clients and the first loadUrl read it.
        if (MainApplication.ALLOW_SELF_SIGNED) setAltURL();

        setContentView(R.layout.activity_main);

        // setContentView must come first, because loaderOpen looks up the splash views in the
        // layout.
        loaderOpen();

        // Cookie syncing starts here; onPause stops it and onResume starts it again.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);

        mWebView = findViewById(R.id.mainWebView);

        final WebSettings webSettings = mWebView.getSettings();

        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);

        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setVerticalScrollBarEnabled(true);

        // Exposes IJavascriptHandler to page scripts as window.androidjs. Its methods run on a
        // WebView background thread, not the UI thread.
        mWebView.addJavascriptInterface(new IJavascriptHandler(), "androidjs");
        logit("USER-AGENT", mWebView.getSettings().getUserAgentString());

        // check for Location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // Ask on the first run, afterwards only when a rationale should be shown
            boolean locHasRun = MySharedPrefs.getLocHasRun(mWebView.getContext());
            logit("LOCATION", "NOT_GRANTED " + locHasRun);
            // && binds tighter than ||, so this reads !locHasRun || (locHasRun && rationale). On
            // the first launch it always asks; after that it asks only when Android wants a
            // rationale shown.
            if (!locHasRun || locHasRun && ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                // The has-run flag is stored whether or not the user grants the permission.
                MySharedPrefs.setLocHasRun(mWebView.getContext());
            }
        } else {
            logit("LOCATION", "GRANTED");
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                logit("WVC - onReceivedError", String.format("ErrorCode %d: %s %s", errorCode, description, Uri.encode(failingUrl)));
                // These three codes mean the server could not be reached. Only a failure of the
                // exact home url swaps in the error page and the connect dialog; failures of other
                // urls skip this block.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT || 
                    errorCode == WebViewClient.ERROR_CONNECT) {
                        if (failingUrl.equals(getHostURL())) {
                            logit("WVC - onReceivedError", String.format("ErrorCode %d: %s %s", errorCode, description, Uri.encode(failingUrl)));
                            mWebView.loadData(connect_error, "text/html", null);
                            createConnectErrorDialog(getResources().getString(R.string.connect_error_title),
                                    getResources().getString(R.string.connect_error_msg));
                            connected = false;
                        }
                }
                // WebViewClient's error codes are negative; a shown connect-error dialog is not covered
                if (errorCode < 0 && (connectAlertDialog == null || !connectAlertDialog.isShowing())) {
                   // For example, ERROR_HOST_LOOKUP on the home url leaves the connect dialog
                   // showing, so this generic dialog is skipped. The same code on another url
                   // shows "code - description" with a Reload button.
                   createErrorDialog(getResources().getString(R.string.error_title),
                        errorCode + " - " + description);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Each named error picks its own message. SSL_DATE_INVALID, SSL_INVALID and any
                // other code share a generic message. Every branch ends in createSslErrorDialog,
                // which decides whether to proceed.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_EXPIRED: {
                        final String message = getResources().getString(R.string.create_ssl_SSL_EXPIRED);
                        createSslErrorDialog(getResources().getString(R.string.create_ssl_error_title), message, handler, error);
                    }
                    break;
                    case SslError.SSL_IDMISMATCH: {
                        final String message = getResources().getString(R.string.create_ssl_SSL_IDMISMATCH);
                        createSslErrorDialog(getResources().getString(R.string.create_ssl_error_title), message, handler, error);
                    }
                    break;
                    case SslError.SSL_NOTYETVALID: {
                        final String message = getResources().getString(R.string.create_ssl_SSL_NOTYETVALID);
                        createSslErrorDialog(getResources().getString(R.string.create_ssl_error_title), message, handler, error);
                    }
                    break;
                    case SslError.SSL_UNTRUSTED: {
                        final String message = getResources().getString(R.string.create_ssl_SSL_UNTRUSTED);
                        createSslErrorDialog(getResources().getString(R.string.create_ssl_error_title), message, handler, error);
                    }
                    break;
                    case SslError.SSL_DATE_INVALID:
                    case SslError.SSL_INVALID:
                    case SslError.SSL_MAX_ERROR:
                    default: {
                        final String message = "SSL Certificate error.";
                        createSslErrorDialog(getResources().getString(R.string.create_ssl_error_title), message, handler, error);
                    }
                    break;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                logit("WVC - onPageStarted", "Page " + Uri.encode(url) + " has started loading");
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                logit("WVC - onPageFinished", "Page " + Uri.encode(url) + " has finished loading");
                String hosturl = getHostURL().replace("http:", "https:");
                String domain = getHostURL().replace("http:", "").replace("https:", "");
                if (domain.indexOf(":") > 0) {
                    domain = domain.substring(0, domain.indexOf(":"));
                }
                if (url.equals(getHostURL()) || url.equals(hosturl) || url.contains(domain)) {
                    connected = true;
                }
                // Set web page environment for communicating to javascript
                setWebviewType();

                setMobile(url);

                setCameraEnabled();

                // Waits three seconds off the UI thread and then checks the title on the UI
                // thread, since the WebView may only be touched there. A loaded page whose title
                // contains both "apache tomcat" and "error report" is treated as a failed
                // connection and replaced with connect_error.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    logit("WVC - onPageFinished", "view.getTitle()" + Uri.encode(view.getTitle()));
                                    String text = view.getTitle() == null ? "" : view.getTitle();
                                    if (connected && text.toLowerCase().contains("apache tomcat") &&
                                            text.toLowerCase().contains("error report")) {
                                        mWebView.loadData(connect_error, "text/html", null);
                                        createConnectErrorDialog(getResources().getString(R.string.connect_error_title),
                                                getResources().getString(R.string.connect_error_msg));
                                        connected = false;
                                    }
                                    closeLoader(url);
                                }
                            });
                        } catch (Exception e) {
                            Log.e("WVC - onPageFinished", "Error in startup thread",  e);
                        }
                    }
                }).start();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                logit("WVC - onLoadResource", Uri.encode(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                logit("WVC-OverrideUrlLoading", Uri.encode(url));
                String hosturl = "https://portal.transit.example/";
                String domain = "https://portal.transit.example/".replace("http://", "").replace("https://", "");

                if (MainApplication.ALLOW_SELF_SIGNED && !getHost().isEmpty()) {
                    domain = getHost().replace("http://", "").replace("https://", "");
                    if (domain.indexOf("/") > 0) {
                        domain = domain.substring(0, domain.indexOf("/"));
                    }
                    hosturl = getHost();
                    if (hosturl.contains("://") && hosturl.indexOf("/", hosturl.indexOf("://") + 3) > 0) {
                        hosturl = hosturl.substring(0, hosturl.indexOf("/", hosturl.indexOf("://") + 3) + 1);
                    }
                }

                String shurl = "";
                // The parameter is read from wherever "shurl=" appears once the url has a "?". It
                // is upper-cased, then cut at the next "&". For example, "...?shurl=e&x=1" yields
                // "E".
                if (url.contains("?") && url.contains("shurl=")) {
                    shurl = url.substring(url.indexOf("shurl=") + "shurl=".length()).toUpperCase();
                    if (shurl.indexOf("&") > -1) {
                        shurl = shurl.substring(0, shurl.indexOf("&"));
                    }
                }

                String mimetype = "";
                try {
                    // getMimeTypeFromExtension returns null for an unknown extension, and the next
                    // line turns that into "".
                    mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                } catch (Exception e) {
                    logit(TAG, "shouldOverrideUrlLoading bad mimetype for " + Uri.encode(url));
                }
                mimetype = mimetype == null ? "" : mimetype;

                logit(TAG, "shouldOverrideUrlLoading domain " + Uri.encode(url) + "  mimetype = " + mimetype);

                // Reaching the host again ends any sign-in flow, so later foreign links open
                // outside the app again.
                if (!oauthDomain.isEmpty() && url.startsWith(hosturl)) {
                    logit(TAG, "shouldOverrideUrlLoading clearing oauthDomain " + oauthDomain);
                    oauthDomain = "";
                }

                if (url.contains("loader://close")) {
                    loaderClose();
                    return true;
                } else if (url.contains("error://")) {
                    createErrorDialog(getResources().getString(R.string.error_title),
                            url.substring(url.indexOf("error://") + "error://".length()).replaceAll("%20", " "));
                    return true;
                } else if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        createActivityNotFoundExceptionDialog(getResources().getString(R.string.error_title),
                                getResources().getString(R.string.create_activityNotFound_tel));
                    }
                    return true;
                } else if (url.startsWith("mailto:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").
                                putExtra(android.content.Intent.EXTRA_EMAIL,  new String[] {url.substring(7)});
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        createActivityNotFoundExceptionDialog(getResources().getString(R.string.error_title),
                                getResources().getString(R.string.create_activityNotFound_mailto));
                    }
                    return true;
                } else if (shurl.isEmpty() && mimetype.equals("application/pdf")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else if (url.toLowerCase().startsWith("http") && url.contains(domain) && !shurl.isEmpty()) {
                    if (EXTERNAL.equals(shurl)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                    return false;
                }

                // Portal pages always stay in the WebView.
                if (url.startsWith(hosturl)) {
                    return false;
                }
                if (!url.startsWith(hosturl)) {
                    // Sign-in pages stay inside the WebView, other foreign links open externally
                    if (!oauthDomain.isEmpty() ||
                            url.toLowerCase().contains("/oauth") ||
                            url.toLowerCase().contains(".apple.com/auth/authorize") ||
                            url.toLowerCase().contains("signin.agency.example") ||
                            (url.contains("/login") && url.contains("scope=") && url.contains("state="))) {
                        logit(TAG, "shouldOverrideUrlLoading direct internal oauthDomain = " + oauthDomain + " domain = " + domain);
                        // Any non-empty value marks the flow. The stored text is the host domain
                        // computed above, not the sign-in site's. While it is set, every foreign
                        // url stays in the WebView.
                        oauthDomain = domain;
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                }
                return false;
            }

            // Tells the page it runs on mobile, but only when the home url has loaded.
            private void setMobile(String url) {
                logit(TAG, "setMobile " + Uri.encode(url));
                if (url.equals(getHostURL())) {
                    mWebView.loadUrl("javascript:BusTime.setMobile()");
                }
            }

            // Sets the page global WebviewType so page scripts can tell they are running inside
            // the app.
            private void setWebviewType() {
                logit(TAG, "setWebviewType ");
                mWebView.evaluateJavascript("javascript:WebviewType = 'WebView';", null);
            }

            private void closeLoader(String url) {
                logit(TAG, "closeLoader");
                if (url.equals(getHostURL())) {
                    loaderClose();
                }
            }
        });

        // Enable Chrome debugging
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Remote Chrome inspection is turned on only in debuggable builds.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                logit("WCC-GeolocPermShwPrmpt", origin);
                // Grants geolocation to any origin, with retain false, so WebView asks again next
                // time instead of remembering.
                callback.invoke(origin, true, false);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true suppresses WebView's own console logging, so messages appear only
                // through logit.
                logit("WCC - onConsoleMessage", consoleMessage.message() + " -- From line " +
                        consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                return true;
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
                                                long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                logit("WCC-onExceededDBQuota", Uri.encode(url));
                // Offers twice the estimated size, so a 5 MB estimate gets a 10 MB quota.
                quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
            }

            // Grants the resources that the portal's own pages ask for; other origins are denied
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                logit("onPermissionRequest", "request.grant(request.getResources()");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri origin = request.getOrigin();
                    if (getHost().startsWith(origin.getScheme() + "://" + origin.getAuthority() + "/")) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }
        });

        // First load of home. Its onPageFinished sets connected and hides the splash.
        mWebView.loadUrl(getHostURL());

        CookieManager.getInstance().getCookie(getHostURL());
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Reports the current camera grant to the page. It runs after every page finish and again
     * after a camera grant.
     */
    private void setCameraEnabled() {
        String call = "javascript:BusTime.setAndroidCameraEnabled(false)";
        if (ContextCompat.checkSelfPermission(mWebView.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            call = "javascript:BusTime.setAndroidCameraEnabled(true)";
        }
        mWebView.loadUrl(call);
    }

    /**
     * Only the camera code is handled. A grant re-reports the state to the page; a denial or a
     * cancelled request, which gives empty arrays, is only logged.
     */
    @ Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setCameraEnabled();
                    logit(TAG, "*** setCameraEnabled *** true");
                } else {
                    logit(TAG, "*** setCameraEnabled *** false");
                }
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        logit(TAG, "*** onStart *** connected = " + connected);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With a connect dialog present, clearing connected forces onResume to reload home after
        // the user returns.
        if (connectAlertDialog != null) connected = false;
        logit(TAG, "*** onStop *** connected = " + connected);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        logit(TAG, "*** onRestart *** connected = " + connected);
    }

    @Override
    protected void onResume() {
        super.onResume();
        logit(TAG, "*** onResume *** connected = " + connected
                + " connectAlertDialog " + (connectAlertDialog != null));
        CookieSyncManager.getInstance().startSync();
        // A stale connect dialog is dropped because a reload follows: onStop has already cleared
        // connected if the app was stopped.
        if (connectAlertDialog != null) {
            connectAlertDialog.dismiss();
            connectAlertDialog = null;
        }
        // Reloads home when not connected or when more than five minutes (300000 ms) have passed
        // since the timestamp written in onPause. For example, a return after six minutes (360000
        // ms) reloads even while connected.
        if (!connected || System.currentTimeMillis() - MySharedPrefs.getTimestamp(this) > 5 * 60 * 1000) {
            mWebView.loadUrl(getHostURL());
        }
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        logit(TAG, "*** onPause *** connected = " + connected);
        CookieSyncManager.getInstance().stopSync();
        MySharedPrefs.setTimestamp(this);
        mWebView.onPause();
    }

    @Override
    public void onDestroy() {
        logit(TAG, "*** onDestroy ***");
        super.onDestroy();
    }

    /**
     * Back has three outcomes. Inside a sign-in flow it loads home and ends the flow; on a
     * "/bustime/wireless" page it steps back through WebView history; otherwise it asks the page
     * to handle Back through BusTime.triggerBack. The host prefix is worked out the same way as in
     * shouldOverrideUrlLoading.
     */
    @Override
    public void onBackPressed() {
        logit(TAG, "*** onBackPressed ***");
        String url = mWebView.getUrl();
        String hosturl = "https://portal.transit.example/";
        if (MainApplication.ALLOW_SELF_SIGNED && !getHost().isEmpty()) {
            hosturl = getHost().replace("http://", "").replace("https://", "");
            if (hosturl.indexOf("/") > 0) {
                hosturl.substring(0, hosturl.indexOf("/"));
            }
            hosturl = getHost();
            if (hosturl.contains("://") && hosturl.indexOf("/", hosturl.indexOf("://") + 3) > 0) {
                hosturl = hosturl.substring(0, hosturl.indexOf("/", hosturl.indexOf("://") + 3) + 1);
            }
        }

        // Being on a host page already means no sign-in flow is active.
        if (url != null && url.startsWith(hosturl)) {
            oauthDomain = "";
        }

        if (!oauthDomain.isEmpty()) {
            mWebView.loadUrl(hosturl + "home/");
            oauthDomain = "";
        } else if (url != null && url.contains("/bustime/wireless")) {
            mWebView.goBack();
        } else {
            mWebView.loadUrl("javascript:BusTime.triggerBack()");
        }
    }

    /**
     * Moves the task to the background instead of finishing the activity, so the WebView and its
     * page are kept.
     */
    private void onBackPress() {
        super.moveTaskToBack(true);
    }

    private void loaderOpen() {
        logit(TAG, "loaderOpen");
        mSplash = findViewById(R.id.splash);
        if (mSplash != null) {
            // Opaque colour: the alpha byte is FF.
            mSplash.setBackgroundColor(0xFF415680);
            mSplash.setVisibility(View.VISIBLE);
            // Raises the splash above the WebView in the layout.
            mSplash.bringToFront();
            logit(TAG, "loaderOpen mSplash visibility " + mSplash.getVisibility());
            ImageView mSplashImage = findViewById(R.id.splashImage);
            logit(TAG, "loaderOpen mSplashImage visibility " + mSplashImage.getVisibility());
        } else {
            Log.e(TAG, "loaderOpen mSplash not found");
        }
    }

    private void loaderClose() {
        logit(TAG, "loaderClose");
        if (mSplash != null) mSplash.setVisibility(View.GONE);
    }

    /**
     * Generic error dialog. Its Reload button loads home again.
     */
    private void createErrorDialog(String title, String message) {
        logit(TAG, "createErrorDialog \"" + title + "\"");
        AlertDialog alertDialog = new AlertDialog.Builder(this).
                setTitle(title).
                setMessage(message).
                setNeutralButton(getResources().getString(R.string.reload_btntxt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mWebView.loadUrl(getHostURL());
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    private void createSslErrorDialog(String title, String message, final SslErrorHandler handler, SslError error) {
        logit(TAG, "createSslErrorDialog \"" + title + "\"");
        // Self-signed mode accepts only an untrusted (self-signed) certificate of the configured host
        if (MainApplication.ALLOW_SELF_SIGNED && error.getPrimaryError() == SslError.SSL_UNTRUSTED &&
                Uri.parse(error.getUrl()).getAuthority().equals(Uri.parse(getHost()).getAuthority())) {
            handler.proceed();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .create()
                    .show();
        }
    }

    /**
     * Non-cancelable dialog kept in connectAlertDialog. Cancel sends the app to the background;
     * Retry shows the splash again and reloads through getURL.
     */
    private void createConnectErrorDialog(String title, String message) {
        logit(TAG, "createConnectErrorDialog \"" + title + "\"");
        connectAlertDialog = new AlertDialog.Builder(this).
                setTitle(title).
                setMessage(message).
                setCancelable(false).
                setPositiveButton(getResources().getString(R.string.cancel_btntxt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which){
                        dialog.dismiss();
                        connected = false;
                        onBackPress();
                    }
                }).
                setNeutralButton(getResources().getString(R.string.retry_btntxt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which){
                        if (mSplash != null) {
                            mSplash.setBackgroundColor(0xFF415680);
                            mSplash.setVisibility(View.VISIBLE);
                        }
                        connected = false;
                        mWebView.loadUrl(getURL());
                        dialog.dismiss();
                    }
                }).create();
        connectAlertDialog.show();
    }

    private void createActivityNotFoundExceptionDialog(String title, String message) {
        logit(TAG, "createActivityNotFoundExceptionDialog \"" + title + "\"");
        AlertDialog alertDialog = new AlertDialog.Builder(this).
                setTitle(title).
                setMessage(message).
                setNeutralButton(getResources().getString(R.string.ok_btntxt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Methods that page scripts call as androidjs.*.
     */
    final class IJavascriptHandler {
        @JavascriptInterface
        public void sendToAndroid(String value) {
            // "false", in any case, sends the app to the background; any other value is only
            // logged.
            checkIfCallbackFalse(value);
        }

        @JavascriptInterface
        public void moveToBack() {
            logit(TAG, "moveToBack()");
            checkIfCallbackFalse("false");
        }

        @JavascriptInterface
        public void requestCameraEnabled() {
            if (ContextCompat.checkSelfPermission(mWebView.getContext(), Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                boolean camHasRun = MySharedPrefs.getCamHasRun(mWebView.getContext());
                logit("CAMERA", "NOT_GRANTED " + camHasRun);
                if (!camHasRun || camHasRun && ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                            Manifest.permission.CAMERA)) {
                    // Ask on the first run, afterwards only when a rationale should be shown
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                    MySharedPrefs.setCamHasRun(mWebView.getContext());
                }
            } else {
                logit("CAMERA", "GRANTED");
            }
        }

        @JavascriptInterface
        public boolean isCameraEnabled() {
            // Lets the page poll the grant directly instead of waiting for
            // setAndroidCameraEnabled.
            return ContextCompat.checkSelfPermission(mWebView.getContext(), Manifest.permission.CAMERA)
                 == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public boolean isLocationEnabled() {
            return ContextCompat.checkSelfPermission(mWebView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                 == PackageManager.PERMISSION_GRANTED;
        }
    }

    private final void checkIfCallbackFalse(String value) {
        logit(TAG, String.format("onReceivedValue(%s)", value));

        // if you want to move back to the previous screen, return FALSE
        if (!value.equalsIgnoreCase(FALSE) && !value.equals(FALSE)) return;

        // The bridge calls this off the UI thread, so moving the task is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBackPress();
            }
        });
    }

    /**
     * Called only in self-signed mode, from onCreate.
     */
    private void setAltURL() {
        logit(TAG, "*** setAltURL ***");

        // An alternate host url may be shared as plain text from another app; only an http(s) url is taken
        ShareCompat.IntentReader intentReader = ShareCompat.IntentReader.from(this);
        if (intentReader.isShareIntent()) {
            String sharedText = null;
            String type = intentReader.getType();
            if (type != null && type.equalsIgnoreCase("text/plain")) {
                // String.valueOf turns missing text into "null", which isNetworkUrl rejects, so
                // nothing is stored.
                sharedText = String.valueOf(intentReader.getText()).trim();
                logit(TAG, "*** setAltURL " + sharedText + " ***");
                if (URLUtil.isNetworkUrl(sharedText)) MySharedPrefs.setAltHost(this, sharedText);
            }
        }
    }

    /**
     * Outside self-signed mode this always returns the default host. In self-signed mode it
     * returns the cached AltHOST, or the stored alternate host when one exists, or the default.
     */
    private String getHost() {
        if (MainApplication.ALLOW_SELF_SIGNED) {
            if (AltHOST != null) return AltHOST;
            String answer = MySharedPrefs.getAltHost(this);
            if (!answer.isEmpty()) {
                AltHOST = answer;
                return AltHOST;
            } else {
               // Caches the default so later calls skip the preference read; the line below
               // returns the same string.
               AltHOST = "https://portal.transit.example/";
            }
        }
        return "https://portal.transit.example/";
    }

    private String getHostURL() {
        return getHost() + "home/";
    }

    private String getURL() {
        return MESSAGE + getHostURL();
    }

    // Instrumentation
    private void logit(String tag, String message) {
        // The message is Uri.encode'd, so "*** onCreate ***" is logged as "***%20onCreate%20***".
        Log.i(tag, Uri.encode(message));
    }
}
