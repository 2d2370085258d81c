package de.lorvenix.gba.push;

import android.app.PendingIntent;

import de.lorvenix.gba.GbaApplication;

public interface NotificationUtil {

    void showNotification(GbaApplication application, String message, boolean sound, PendingIntent intent);
}
