package de.lorvenix.gba.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;

public class NotificationUtilImpl16 implements NotificationUtil {

    private static final int NOTIFICATION_ID = 1;

    @Override
    public void showNotification(GbaApplication application, String message, boolean sound, PendingIntent intent) {
        Notification.Builder builder = new Notification.Builder(application)
                .setSmallIcon(R.drawable.ic_info_outline_white_48dp)
                .setContentTitle(application.getAppName())
                .setContentText(message)
                .setContentIntent(intent)
                .setAutoCancel(true);
        if (sound) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
