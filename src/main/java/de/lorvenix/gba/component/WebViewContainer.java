package de.lorvenix.gba.component;

import android.webkit.WebView;

import java.util.List;

/**
 * a screen holding a WebView that WebViewCofigurer sets up
 */
public interface WebViewContainer {

	WebView getWebView();

	List<String> getContextCookies();
}
