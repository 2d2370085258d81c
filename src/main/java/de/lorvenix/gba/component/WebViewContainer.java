package de.lorvenix.gba.component;

import android.webkit.WebView;

import java.util.List;

public interface WebViewContainer {

	WebView getWebView();

	List<String> getContextCookies();
}
