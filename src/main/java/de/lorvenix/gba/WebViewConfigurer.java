/*
 * Configures a WebView for the hosted web app. configureWebViewWithDefaults looks up the active
 * network and the application, then calls configureWebView with zoom and wide viewport off. When a
 * ProjectSpecification is stored in Paper, configureWebView replaces all cookies with appId,
 * deviceId, optional token and context cookies for the server host and, if set, the trusted server
 * host. It then applies settings and installs a chrome client for geolocation prompts, a client
 * that routes special URLs and serves bundled libraries from assets, and the "App" JavaScript
 * bridge; the network state passed in decides the final cache mode.
 */
package de.lorvenix.gba;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.lorvenix.R;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.utils.SpecialUrlHandler;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Configuration of the WebView
 */
public class WebViewConfigurer {
	
	/**
	 * Matched by URL suffix and opened from assets by this same name, so each entry must equal an
	 * asset file name.
	 */
	static List<String> embeddedAssets = Arrays.asList(
			"jquery.mobile-1.4.5.min.css",
			"jquery.mobile-1.4.5.min.js",
			"jquery.ui.touch-punch.min.js",
			"jquery-2.2.0.min.js");

/**
 * Configuration with default settings 
 */
public static WebSettings configureWebViewWithDefaults(Activity activity,WebViewContainer webViewContainer){
	// getActiveNetworkInfo can return null; configureWebView then treats the device as offline.
	final ConnectivityManager cfmgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	final NetworkInfo activeNetwork = cfmgr.getActiveNetworkInfo();
	final GbaApplication appContext = ((GbaApplication)activity.getApplicationContext());
	// The two false flags turn built-in zoom controls and the wide viewport off.
	configureWebView(activeNetwork,appContext, activity, webViewContainer, false, false);
	return webViewContainer.getWebView().getSettings();
}
	
/**
 * Configures the webview
 */
@SuppressLint("SetJavaScriptEnabled")
public static void configureWebView(NetworkInfo activeNetwork,final GbaApplication appContext,final Activity activity,final WebViewContainer webViewContainer ,final boolean isZoomEnabled, final boolean isWidescreenEnabled) {
	final WebView webView = webViewContainer.getWebView();

	// Without a stored specification no cookie is written or cleared, but all settings below are
	// still applied.
	ProjectSpecification specification =  Paper.book().read(ProjectSpecification.class.getSimpleName(),null);

	if (specification!= null) {
		try {

			// A malformed server URL jumps to the catch before any cookie is cleared or set.
			URL url = new URL(appContext.getServerUrl());
			// expires in 30 minutes.
			Date expirationDate = new Date(System.currentTimeMillis() + 1000 * 60 * 30);

			// The same device id is sent to both the server and the trusted server.
			String deviceId = appContext.getAppDeviceId();
			//set appId cookie
			String appIdCookie = "appId=" + specification.getName() + "; domain=" + url.getHost() + "; path=" + "/";
			// set device id cookie
			String deviceIdCookie = "deviceId=" + deviceId + "; domain=" + url.getHost() + "; path=" + "/";

			// createInstance must run before CookieSyncManager.getInstance() in the sync step
			// below.
			CookieSyncManager.createInstance(webView.getContext());
			CookieManager cookieManager = CookieManager.getInstance();
			// Clears cookies of every host, so cookies from a previous configuration do not
			// survive.
			cookieManager.removeAllCookie();

			String serverUrl = url.toString();
			cookieManager.setCookie(serverUrl, appIdCookie);
			cookieManager.setCookie(serverUrl, deviceIdCookie);

			//Get the device info object from the DB, so that we have the connect token.
			DeviceInfo deviceInfo = Paper.book().read("deviceInfo");
			// The connect token cookie is only added when a device info with a token was stored.
			if (deviceInfo != null && deviceInfo.getConnectToken() != null) {
				String token = "connectToken=" + deviceInfo.getConnectToken() + "; domain=" + url.getHost() + "; path=" + "/";
				cookieManager.setCookie(serverUrl, token);
			}

			if (appContext.getTrustedServer() != null) {
				// A malformed trusted server URL throws here, after the server cookies are set but
				// before the sync.
				URL trustedServer = new URL(appContext.getTrustedServer());
				String trustedDeviceId = "deviceId=" + deviceId + "; domain=" + trustedServer.getHost() + "; path=" + "/";
				cookieManager.setCookie(appContext.getTrustedServer(), trustedDeviceId);

				String trustedAppIdCookie = "appId=" + specification.getName() + "; domain=" + trustedServer.getHost() + "; path=" + "/";
				cookieManager.setCookie(appContext.getTrustedServer(), trustedAppIdCookie);
				if (deviceInfo != null && deviceInfo.getWebToken() != null) {
					// The web token cookie carries the token's value, not the token object.
					String token = "webToken=" + deviceInfo.getWebToken().getTokenValue() + "; domain=" + trustedServer.getHost() + "; path=" + "/";
					cookieManager.setCookie(appContext.getTrustedServer(), token);
				}
			}

			if (webViewContainer.getContextCookies() != null) {
				for (String c : webViewContainer.getContextCookies()) {
					// Context cookies are expected as "name=value"; only domain and path are
					// appended, and only for the server host.
					String customCookie = c + "; domain=" + url.getHost() + "; path=" + "/";
					cookieManager.setCookie(serverUrl, customCookie);
				}
			}

			// Flushes the cookies written above so the first page load sends them.
			CookieSyncManager.getInstance().sync();

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
	}

	webView.getSettings().setLoadWithOverviewMode(true);
	webView.getSettings().setBuiltInZoomControls(isZoomEnabled);
	webView.getSettings().setDisplayZoomControls(false);
	webView.getSettings().setAppCacheEnabled(true);
	webView.getSettings().setAppCachePath(appContext.getCacheDir().getAbsolutePath());
	webView.getSettings().setAllowFileAccess(true);
	webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

	// This choice is replaced at the end of the method, where the cache mode is set again from
	// activeNetwork.
	if (!appContext.weAreOnline()) {
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}

	webView.getSettings().setJavaScriptEnabled(true);
	webView.getSettings().setDomStorageEnabled(true);

	webView.setVerticalScrollBarEnabled(true);
	webView.getSettings().setUseWideViewPort(isWidescreenEnabled); // with the website's layout and content size
	webView.getSettings().setLoadsImagesAutomatically(true);

	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

	webView.getSettings().setDatabaseEnabled(true);

	//block mixed content on Lollipop+
	if ( android.os.Build.VERSION.SDK_INT >= 21){	  
		// An HTTPS page may then not load any HTTP resource.
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
	}

	webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

	//Show geolocation prompt to user for Android geolocation API support
	webView.setWebChromeClient(new WebChromeClient() {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the OK button grants access; the last argument false means the answer
					// is not remembered, so the prompt appears each time.
					callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
				}
			};
			new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.webview_geolocation_prompt, origin))
					.setPositiveButton(android.R.string.ok, answer).setNegativeButton(android.R.string.cancel, answer).show();
		}
	});

	//Enable WebView debugging if on Kitkat+ in a debuggable build
	if (android.os.Build.VERSION.SDK_INT >= 19 && (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
		// This static switch affects every WebView in the process.
		WebView.setWebContentsDebuggingEnabled(true);
	}

	webView.setWebViewClient(new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the global progress indicator whenever any page, including a reloaded one,
			// finishes.
			appContext.showGlobalProgress(false);
		}

		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean overrideUrlLoading = false; 

			// Special URLs never navigate: the handler gets the URL, the current page title and
			// the activity, then the page is reloaded.
			if (SpecialUrlHandler.canHandle(url)) {
				overrideUrlLoading = true;    		 
				SpecialUrlHandler.handle(url,view.getTitle(), activity);
				view.reload();
			}

			return overrideUrlLoading;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest (final WebView view, String url) {

			Log.d("WebView","checking if url is known: " + url);
			try {
				// check if this is a library asset we embedded,
				// if so return the embedded version.
				for (String embeddedVersion : embeddedAssets) {
					// A pure suffix test, so "…/jquery-2.2.0.min.js?v=1" does not match and is
					// fetched from the network.
					if (url.endsWith(embeddedVersion)) {
						Log.d("WebView","using embedded version: " + embeddedVersion);
						String mimeType = "application/javascript";
						// Names ending in "css" are served as text/css, all others as JavaScript.
						if (embeddedVersion.endsWith("css")) {
							mimeType = "text/css";
						}
						return new WebResourceResponse(mimeType, "utf-8", appContext.getAssets().open(embeddedVersion));
					}
				}
			} catch (Exception e) {
				// If the asset cannot be opened, the request falls through to the network.
				Log.e("WebView","problem loading embedded resource",e);
			}
			// Returning null lets the WebView load the URL normally.
			return null;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Shows the offline message for any load error, whatever its cause.
			Toast.makeText(activity, R.string.webview_offline_message, Toast.LENGTH_LONG).show();
		}
	});

	//Add the javascript interface to the web view, enabling two-way the communication with the javascript.
	webView.addJavascriptInterface(new WebViewJavascriptInterface(appContext, activity,webView), "App");

	//If the device is connected, bypass the cache, else load from the cache first.
	if(activeNetwork!=null && activeNetwork.isConnected()) {
		// Connected: the cache is bypassed and the app cache is capped at 8 × 1024 × 1024 =
		// 8,388,608 bytes.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
	} else {
		// No network info or no connection: cached content is used first, the network only when
		// nothing is cached.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}
}

}
