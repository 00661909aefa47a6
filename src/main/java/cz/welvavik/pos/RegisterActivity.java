/*
 * The launcher: shows the register web app at the pinned origin and joins the page to the
 * register, the receipt printer and Google browser sign-in through one JavaScript interface.
 * Page calls carry an id, and every answer comes back as window.welvavik(id, result, error)
 * through evaluateJavascript on the main thread. Each navigation goes through NavigationPolicy.
 */
package cz.welvavik.pos;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegisterActivity extends Activity {
    private NavigationPolicy policy;
    private OfflineRegister register;
    private WebView web;
    private PrinterManager printer;
    private String printerUser;
    /** The sign-in verifier waiting for its return link, and when it was made. */
    private String verifier;
    private long verifierCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        policy = new NavigationPolicy(GoogleBrowserSignIn.ORIGIN + "/",
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        register = new OfflineRegister(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !stays(request.getUrl().toString(), request.hasGesture(),
                        request.isForMainFrame(), request.getMethod(), request.isRedirect());
            }
        });
        web.addJavascriptInterface(new Page(), "WelvavikRegister");
        setContentView(web);
        web.loadUrl(policy.origin() + "/");
        register.wake();
    }

    /**
     * The origin stays in the view. The fixed support, EET and legal targets open in another app;
     * everything else is blocked.
     */
    boolean stays(String url, boolean gesture, boolean mainFrame, String method, boolean redirected) {
        if (policy.allows(url)) return true;
        String current = web.getUrl();
        boolean visible = web.isShown();
        if (policy.opensSupportEmail(current, url, gesture, mainFrame, visible)
                || policy.opensSupportDialer(current, url, gesture, mainFrame, visible, method, redirected)
                || policy.opensOfficialEetPage(current, url, gesture, mainFrame, visible)
                || policy.opensLegalPage(current, url, gesture, mainFrame, visible, method, redirected)) {
            open(url);
        }
        return false;
    }

    private void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** A sign-in return link: its code goes to the page only while the verifier is valid. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!GoogleBrowserSignIn.valid(verifier, verifierCreated, System.currentTimeMillis())) return;
        String code = GoogleBrowserSignIn.returnCode(intent.getDataString(), verifier);
        if (code == null) return;
        JSONObject result = new JSONObject();
        try {
            result.put("code", code).put("verifier", verifier);
        } catch (JSONException ignored) {
        }
        verifier = null;
        answer("google-sign-in", result, null);
    }

    private void answer(String id, JSONObject result, String error) {
        runOnUiThread(() -> web.evaluateJavascript("window.welvavik(" + JSONObject.quote(id) + ","
                + result + "," + (error == null ? "null" : JSONObject.quote(error)) + ")", null));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (printer != null) printer.permissionResult(requestCode, results);
    }

    @Override
    protected void onDestroy() {
        register.close();
        if (printer != null) printer.close();
        super.onDestroy();
    }

    /** What the page calls, on the web view's own thread. */
    final class Page {
        @JavascriptInterface
        public void command(String id, String message) {
            try {
                register.command(new JSONObject(message),
                        CookieManager.getInstance().getCookie(policy.origin()),
                        (result, error) -> answer(id, result, error));
            } catch (JSONException e) {
                answer(id, null, "The register could not complete this action.");
            }
        }

        @JavascriptInterface
        public boolean enrolled() {
            return register.enrolled();
        }

        /** action is describe, configure or print, for the printer of the user the page names. */
        @JavascriptInterface
        public void printer(String id, String userId, String action, String receipt) {
            runOnUiThread(() -> {
                if (!userId.equals(printerUser)) {
                    if (printer != null) printer.close();
                    printer = new PrinterManager(RegisterActivity.this, userId);
                    printerUser = userId;
                }
                try {
                    switch (action) {
                        case "describe": {
                            JSONObject payload = new JSONObject();
                            printer.describe(payload);
                            answer(id, payload, null);
                            break;
                        }
                        case "configure":
                            printer.configure((closed, error) ->
                                    answer(id, closed ? null : new JSONObject(), error));
                            break;
                        case "print":
                            printer.print(receipt, (ok, message) ->
                                    answer(id, ok ? new JSONObject() : null, message));
                            break;
                        default:
                            answer(id, null, "Unknown printer action.");
                    }
                } catch (Exception e) {
                    answer(id, null, e.getMessage());
                }
            });
        }

        @JavascriptInterface
        public void signIn(String lang) {
            runOnUiThread(() -> {
                if (!GoogleBrowserSignIn.supported(policy.origin(), getPackageName())) return;
                verifier = GoogleBrowserSignIn.newVerifier();
                verifierCreated = System.currentTimeMillis();
                open(GoogleBrowserSignIn.browserUrl(verifier, lang));
            });
        }
    }
}
