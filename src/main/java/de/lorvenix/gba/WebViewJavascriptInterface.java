package de.lorvenix.gba;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.lorvenix.gba.utils.SpecialUrlHandler;

/**
 * Class containing the methods accessible by the js libraries
 */
public class WebViewJavascriptInterface {

	private Activity activity;
	private WebView caller;
	private GbaApplication application;

	public WebViewJavascriptInterface(GbaApplication application,Activity activity,WebView caller) {
		this.activity = activity;
		this.caller = caller;
		this.application = application;
	}

	@JavascriptInterface
	public void openCodeScanner() {
		// registered only until its scan result arrives
		if (!application.getEventBus().isRegistered(this)) {
			application.getEventBus().register(this);
		}
		IntentIntegrator integrator = new IntentIntegrator(activity);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
		integrator.setPrompt("");
		integrator.setBeepEnabled(true);
		SpecialUrlHandler.lastQRActivator = null;
		integrator.initiateScan();
	}

	//Eventhandler for call from activity
	public void onEventMainThread(IntentResult scanResult) {
		application.getEventBus().unregister(this);
		//Call the js function and pass the scan result.
		caller.loadUrl("javascript:onScanResult('" + escapeJs(scanResult.getFormatName()) + "', '" + escapeJs(scanResult.getContents()) + "')");
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal.
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}
}
