/*
 * Tests the help screen against the stub portal. The screen shows the PIN from the device info and
 * the build string. Its mail to support carries app, PIN and device ID in the subject. An admin
 * signs in through a dialog whose credentials later requests use. The device info is cached until
 * a reload is asked for.
 */
package de.lorvenix.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.lorvenix.R;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.portal.dto.DeviceInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HelpFragmentTest extends PortalTest {

    @Test
    public void helpShowsVersionAndPinAndMailsSupport() throws Exception {
        SplashScreen screen = start("help1");
        TextView pin = screen.findViewById(R.id.helpcomponent_pin);
        // The PIN comes from the deviceInfo answer after an asynchronous load, so the view is
        // polled until it is filled.
        waitFor(() -> pin.length() > 0);
        assertEquals("4711", pin.getText().toString());
        assertEquals("App-Version 1.0 " + Build.getBuildInfo(), ((TextView) screen.findViewById(R.id.helpcomponent_revision)).getText().toString());
        // The stub's device record has adminDevice false, and the admin-mode view is expected to
        // stay gone.
        assertEquals(View.GONE, screen.findViewById(R.id.helpcomponent_admin_mode).getVisibility());
        screen.findViewById(R.id.helpcomponet_email_button).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("* App: VFR Garching * PIN: 4711 * d1 *"));
        assertTrue(app.getState().isActivityStarted());
    }

    @Test
    public void mailBeforeTheDeviceInfoCarriesTheDeviceId() throws Exception {
        // Without a deviceInfo answer the portal replies 404, so the subject must fall back to an
        // empty PIN and the app's own device ID.
        answers.remove("deviceInfo");
        SplashScreen screen = start("help1");
        screen.findViewById(R.id.helpcomponet_email_button).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT).contains("* PIN:  * " + app.getAppDeviceId() + " *"));
    }

    @Test
    public void adminLoginIsRefusedThenAccepted() throws Exception {
        SplashScreen screen = start("help1");
        // Wrong credentials match neither accepted header, so the portal answers 401 and the app
        // must keep its app user.
        login(screen, "admin-secret-wrong");
        assertEquals("Anmeldung fehlgeschlagen", ShadowToast.getTextOfLatestToast());
        assertEquals("gba-app", app.getAppUser());
        login(screen, "admin-secret");
        assertEquals("Anmeldung erfolgreich", ShadowToast.getTextOfLatestToast());
        assertTrue(app.getState().isAdminMode());
        // Cleared so that requests.get(0) is the device-info reload sent after the sign-in, which
        // has to carry the admin credentials.
        requests.clear();
        app.getEventBus().post(new LoadComponentEvent(DeviceInfo.class, null, true));
        waitFor(() -> !requests.isEmpty());
        assertEquals(ADMIN_AUTH, requests.get(0).auth());
    }

    private static void login(SplashScreen screen, String password) throws Exception {
        // Counted before the click, so the wait ends on the toast that this sign-in produces and
        // not on an earlier one.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.helpcomponet_admin_switch).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.admin_sign_in_dialog_username)).setText("admin");
        ((EditText) dialog.findViewById(R.id.admin_sign_in_dialog_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void deviceInfoIsCachedUntilAReload() throws Exception {
        Received received = new Received();
        app.getEventBus().register(received);
        for (boolean reload : new boolean[] {false, false, true}) {
            int posted = received.events.size();
            app.getEventBus().post(new LoadComponentEvent(DeviceInfo.class, null, reload));
            // Received also catches the LoadComponentEvent itself, so each load adds two events,
            // and the DeviceInfo sits at posted + 1.
            waitFor(() -> received.events.size() > posted + 1);
            assertTrue(received.events.get(posted + 1) instanceof DeviceInfo);
        }
        // The first load fetches, the second is served from the cache and the reload fetches
        // again, so three posts make two requests.
        assertEquals(2, requests.size());
    }
}
