package de.lorvenix.gba.component;

import android.webkit.WebView;

import java.util.List;

/**
 * a screen holding a WebView that WebViewCofigurer sets up
 */
public interface WebViewContainer {

	WebView getWebView();

	/**
	 * cookies of the screen's context, set for the server beside the device's
	 */
	List<String> getContextCookies();
}
