/*
 * Tests push handling by broadcasting the messaging receive intent and reading the posted
 * notifications. Pushes for another app, or sent while push messages are refused, are dropped. A
 * command goes on the event bus without a notification. A message notifies and opens its
 * component, and a hidden message notifies only when the app is not in front.
 */
package de.lorvenix.gba;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import de.lorvenix.gba.component.HelpFragment;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.push.PushCommand;

import io.paperdb.Paper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends PortalTest {

    /**
     * extras alternate key and value, so an odd count would index past the end; every push names
     * component help1.
     */
    private List<Notification> push(String appId, String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("appId", appId).putExtra("componentId", "help1");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        // Idling runs the receiver on the main looper before the notifications are read.
        shadowOf(getMainLooper()).idle();
        // Returns every notification shown so far in the test, not just the one from this push.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void otherAppsAndRefusedPushesAreDropped() {
        assertTrue(push("other_app", "message", "Hallo").isEmpty());
        // This stored flag refuses pushes even for the matching app.
        Paper.book().write("push_messages_accepted", false);
        assertTrue(push("vfr_garching", "message", "Hallo").isEmpty());
    }

    @Test
    public void commandGoesOnTheBus() {
        Received received = new Received();
        app.getEventBus().register(received);
        // The command key is present with an empty value, and the message text becomes the
        // command, as the next assertion shows.
        assertTrue(push("vfr_garching", "message", "reload", "command", "").isEmpty());
        assertEquals("reload", ((PushCommand) received.events.get(0)).getCommand());
        assertEquals("help1", ((PushCommand) received.events.get(0)).getComponentId());
    }

    @Test
    public void messageNotifiesAndOpensItsComponent() throws Exception {
        Notification notification = push("vfr_garching", "message", "Neue Hilfe", "sound", "").get(0);
        assertEquals("Neue Hilfe", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults);
        // The content intent, started on SplashScreen, has to land on the help component named in
        // the push.
        assertTrue(shown(startWith(shadowOf(notification.contentIntent).getSavedIntent())) instanceof HelpFragment);
    }

    @Test
    public void hiddenMessageShowsOnlyWhileTheAppIsNotInFront() {
        // setup leaves the activity resumed, so the app counts as in front until pause and stop.
        ActivityController<SplashScreen> screen = Robolectric.buildActivity(SplashScreen.class).setup();
        assertTrue(push("vfr_garching", "message", "Hallo", "hideInAppMsg", "hide").isEmpty());
        screen.pause().stop();
        assertEquals(1, push("vfr_garching", "message", "Hallo", "hideInAppMsg", "hide").size());
    }
}
