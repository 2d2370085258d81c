/*
 * Handles incoming push broadcasts, dropping any whose "appId" extra differs from the
 * application's id or arriving while the stored "push_messages_accepted" flag is false (it
 * defaults to true when never written). A broadcast with a "command" extra becomes a PushCommand
 * posted on the application event bus. Any other becomes a notification that opens SplashScreen,
 * unless the sender asked to hide it.
 */
package de.lorvenix.gba.push;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;

import io.paperdb.Paper;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GbaApplication appContext = (GbaApplication) context.getApplicationContext();
        String appId = intent.getStringExtra("appId");
        // The id is compared from the application side, so a broadcast without an "appId" extra
        // gives false and is ignored.
        if (appContext.getAppId().equals(appId)) {
            boolean enabled = Paper.book().read("push_messages_accepted", true);
            if (enabled) {
                String msg = intent.getStringExtra("message");
                String componentId = intent.getStringExtra("componentId");
                String sound = intent.getStringExtra("sound");
                String hideInAppMsg  = intent.getStringExtra("hideInAppMsg");
                if (intent.hasExtra("command")) {
                    PushCommand cmd = new PushCommand();
                    // In command mode the "message" extra carries the command text, not text for
                    // the user.
                    cmd.setCommand(msg);
                    cmd.setComponentId(componentId);
                    appContext.getEventBus().post(cmd);
                } else {
                    // A notification marked "hide" is still shown while the application state
                    // reports a restart.
                    if (!("hide".equals(hideInAppMsg))
                            || appContext.getState().isRestart()) {
                        Intent i = new Intent(context, SplashScreen.class);
                        if (componentId != null) {
                            i.putExtra("componentId", componentId);
                        }
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share
                        // one PendingIntent, so its componentId extra is replaced by the latest
                        // one.
                        PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationUtil util = new NotificationUtilImpl16();
                        // Only whether a "sound" extra is present matters; its value is never
                        // read.
                        util.showNotification(appContext, msg, sound != null, pIntent);
                        setResultCode(Activity.RESULT_OK);
                    }
                }
            }
        }
    }

}
