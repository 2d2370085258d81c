/*
 * Tests the help page opened from the upload screen's menu. The WebView loads the component's help
 * URL, and cookies with app ID, device ID and a token are set for the portal and a second host.
 * Mixed content is refused and geolocation is granted through a dialog. Bundled jQuery files are
 * served from assets, mailto links start an activity, and the JavaScript bridge opens a code
 * scanner and hands its result back to the page.
 */
package de.lorvenix.gba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.component.map.MapLinkActivity;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.portal.dto.DeviceInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebViewTest extends PortalTest {

    @Test
    public void helpItemOpensThePageWithCookiesAssetsLinksAndTheCodeScanner() throws Exception {
        // Loading the device info first makes its connect and web tokens available for the
        // cookies.
        app.getEventBus().post(new LoadComponentEvent(DeviceInfo.class));
        SplashScreen screen = start(null);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The help item turns visible only after the component settings arrive.
        waitFor(() -> menu.getItem(2).isVisible());
        ((MenuBuilder) menu).performItemAction(menu.getItem(2), 0);
        Intent link = shadowOf(screen).getNextStartedActivityForResult().intent;
        MapLinkActivity page = Robolectric.buildActivity(MapLinkActivity.class, link).setup().get();
        assertEquals("http://localhost:8088/help/upload1.html", shadowOf(page.getWebView()).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie("http://localhost:8088/");
        assertTrue(cookies, cookies.contains("appId=VFR Garching") && cookies.contains("deviceId=" + app.getAppDeviceId()) && cookies.contains("connectToken=ct"));
        // The second host on port 8089 gets the web token instead of the connect token.
        cookies = CookieManager.getInstance().getCookie("http://127.0.0.1:8089/");
        assertTrue(cookies, cookies.contains("appId=VFR Garching") && cookies.contains("deviceId=" + app.getAppDeviceId()) && cookies.contains("webToken=wt"));
        WebView webView = page.getWebView();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        boolean[] allowed = {false};
        // The callback records true only for allow without retain, and the wait ends once the
        // dialog's positive button grants it.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://x", (origin, allow, retain) -> allowed[0] = allow && !retain);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> allowed[0]);
        assertTrue(allowed[0]);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Known jQuery files are answered from the assets by file name whatever the host, with a
        // matching MIME type; other URLs get null and load normally.
        WebResourceResponse js = client.shouldInterceptRequest(webView, "http://localhost:8088/js/jquery-2.2.0.min.js");
        assertEquals("application/javascript", js.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("target/assets/jquery-2.2.0.min.js")), js.getData().readAllBytes());
        assertEquals("text/css", client.shouldInterceptRequest(webView, "http://x/jquery.mobile-1.4.5.min.css").getMimeType());
        assertNull(client.shouldInterceptRequest(webView, "http://localhost:8088/help/upload1.html"));
        // true means the WebView does not load the mailto link, and a send-to activity starts
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@app-helpdesk.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(page).getNextStartedActivity().getAction());
        ((WebViewJavascriptInterface) shadowOf(webView).getJavascriptInterface("App")).openCodeScanner();
        Intent scan = shadowOf(page).getNextStartedActivityForResult().intent;
        // The apostrophe in the result is escaped with a backslash before it goes into the
        // javascript: URL.
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "it's").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("javascript:onScanResult('QR_CODE', 'it\\'s')", shadowOf(webView).getLastLoadedUrl());
        // After delivering the result, the bridge is expected to be off the event bus.
        assertFalse(app.getEventBus().isRegistered(shadowOf(webView).getJavascriptInterface("App")));
    }
}
