/*
 * Sends mailto:, tel: and geo: links to the platform's apps. canHandle tests the prefix, and
 * handle starts a dial, send-to or view intent that carries the title as its subject.
 */
package de.lorvenix.gba.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class SpecialUrlHandler {

    public static String lastQRActivator;

    public static boolean canHandle(String url) {
        return url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("geo:");
    }

    public static void handle(String url, String title, Activity activity) {
        Intent intent = new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : url.startsWith("mailto:") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        activity.startActivity(intent);
    }
}
