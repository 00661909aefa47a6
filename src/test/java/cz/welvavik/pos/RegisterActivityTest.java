/*
 * Robolectric tests that drive RegisterActivity through its web view the way the loaded page
 * would. start() builds a fresh activity for every test, takes the WebView as the first child of
 * the content frame and fetches the object it exposes to script as RegisterActivity.Page. Tests
 * call Page methods directly and then read back the last JavaScript the activity evaluated, a
 * window callback carrying the command id, a result object and an error. refuses() asks the
 * WebViewClient about a navigation, and each started intent is read from the activity's shadow.
 */
package cz.welvavik.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * The controller stays in a field so stop() can destroy the activity and tests can deliver new
     * intents to the same instance.
     */
    ActivityController<RegisterActivity> controller;
    RegisterActivity activity;
    ShadowWebView web;
    RegisterActivity.Page page;

    @Before
    public void start() {
        // setup() runs create, start and resume, so the web view exists and has begun its first
        // load before any test body runs.
        controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        activity = controller.get();
        // This relies on the WebView being child 0 of the content frame. Any wrapper layout would
        // make this cast fail.
        web = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        page = (RegisterActivity.Page) web.getJavascriptInterface("WelvavikRegister");
    }

    @After
    public void stop() {
        controller.destroy();
    }

    /** Whether the web view refuses a user's tap on url in the main frame. */
    boolean refuses(String url) {
        // The dynamic proxy answers every other method with true, so the request counts as a
        // main-frame request with a user gesture. A method whose return type is not boolean would
        // throw ClassCastException when called on it.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getUrl": return Uri.parse(url);
                        case "getMethod": return "GET";
                        case "isRedirect": return false;
                        default: return true;
                    }
                });
        WebViewClient client = web.getWebViewClient();
        // The view argument is null, so this works only while the client decides from the request
        // alone.
        return client.shouldOverrideUrlLoading(null, request);
    }

    @Test
    public void startsOnTheRegisterOrigin() {
        assertEquals("https://register.tillpoint.example/", web.getLastLoadedUrl());
    }

    @Test
    public void navigationStaysHandsOffOrBlocks() {
        // A link inside the register origin is left to the web view, and no activity is started
        // for it.
        assertFalse(refuses("https://register.tillpoint.example/sales?day=today"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // getNextStartedActivity consumes each intent, so every assertion below checks exactly one
        // navigation. A mail link is handed to another app with its data intact.
        assertTrue(refuses("mailto:sales@tillpoint.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:sales@tillpoint.example", mail.getDataString());
        // A page on the site's main host is opened outside the app with ACTION_VIEW. An unknown
        // host is refused and nothing is launched.
        assertTrue(refuses("https://tillpoint.example/vi/privacy/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(refuses("https://elsewhere.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageCommandComesBackThroughThePageCallback() throws Exception {
        assertFalse(page.enrolled());
        // The id "7" comes back as the callback's first argument. Host.until waits for the
        // callback to be evaluated, and the error slot is null on success.
        page.command("7", "{\"type\":\"status\"}");
        Host.until(() -> web.getLastEvaluatedJavascript() != null);
        assertEquals("window.welvavik(\"7\",{\"enrolled\":false},null)", web.getLastEvaluatedJavascript());
    }

    @Test
    public void googleSignInRoundTrip() {
        page.signIn("cs");
        String opened = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(opened.startsWith("https://register.tillpoint.example/android/google-sign-in?lang=cs#"));
        // Everything after '#' in the opened address is the state value that the completion intent
        // must echo back.
        String state = opened.substring(opened.indexOf('#') + 1);
        String code = "c0de".repeat(10) + "abc";
        // Sending the code as the state is a mismatch. That completion is dropped, and no script
        // is evaluated.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("tillpoint-register://google-complete#code=" + code + "&state=" + code)));
        assertNull(web.getLastEvaluatedJavascript());
        // With the matching state, the code is forwarded to the page together with a verifier
        // under the fixed id "google-sign-in".
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("tillpoint-register://google-complete#code=" + code + "&state=" + state)));
        assertTrue(web.getLastEvaluatedJavascript().startsWith(
                "window.welvavik(\"google-sign-in\",{\"code\":\"" + code + "\",\"verifier\":"));
    }

    @Test
    public void bluetoothPermissionResultReachesPrinterSetup() {
        page.printer("9", "cashier-1", "configure", null);
        // Picking item 1 of the printer dialog is what triggers the nearby-devices permission
        // request checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("android.permission.BLUETOOTH_CONNECT",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered with request code 0x1006. The pending printer command then
        // answers its id "9" with an empty result and an error message.
        activity.onRequestPermissionsResult(0x1006, new String[]{"android.permission.BLUETOOTH_CONNECT"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(web.getLastEvaluatedJavascript().startsWith(
                "window.welvavik(\"9\",{},\"Nearby devices permission was denied."));
    }
}
