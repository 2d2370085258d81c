package de.lorvenix.gba.component.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.WebViewConfigurer;
import de.lorvenix.gba.component.WebViewContainer;

import java.util.List;

public class MapLinkActivity extends Activity implements WebViewContainer {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
		WebViewConfigurer.configureWebViewWithDefaults(this, this);
		webView.loadUrl(getIntent().getStringExtra("link"));
	}

	@Override
	public WebView getWebView() {
		return webView;
	}

	@Override
	public List<String> getContextCookies() {
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			((GbaApplication) getApplication()).getEventBus().post(IntentIntegrator.parseActivityResult(requestCode, resultCode, data));
		}
	}
}
