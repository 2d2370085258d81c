/*
 * Tests the splash screen's use of the portal. Starting with no component lists the components in
 * the menu and shows the first. A second start while offline reuses the cached specification.
 * Metadata loads carry the app credentials and the device ID, and a missing answer still yields a
 * metadata object without a name.
 */
package de.lorvenix.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.webkit.WebSettings;

import de.lorvenix.gba.component.HelpFragment;
import de.lorvenix.gba.component.ResourceUploadFragment;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.component.map.MapLinkActivity;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.portal.dto.ProjectMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenTest extends PortalTest {

    @Test
    public void startListsComponentsAndShowsTheFirst() throws Exception {
        SplashScreen screen = start(null);
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertEquals("Bild senden", menu.getItem(0).getTitle());
        assertEquals("Hilfe", menu.getItem(1).getTitle());
        assertTrue(shown(screen) instanceof ResourceUploadFragment);
    }

    @Test
    public void offlineTheCachedSpecificationIsUsed() throws Exception {
        start(null);
        // With no active network the next start counts as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashScreen screen = start("help1");
        assertEquals("Hilfe", shadowOf(screen).getOptionsMenu().getItem(1).getTitle());
        assertTrue(shown(screen) instanceof HelpFragment);
        // Only the first start fetched the configuration; the offline start took it from the
        // cache.
        assertEquals(1, requests.stream().filter(r -> r.uri().startsWith("/configureV2/")).count());
        // Offline the map page's WebView is expected to prefer cached content.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, Robolectric.buildActivity(MapLinkActivity.class).setup().get().getWebView().getSettings().getCacheMode());
    }

    @Test
    public void metadataIsPostedAndRequestsCarryCredentials() throws Exception {
        Received received = new Received();
        app.getEventBus().register(received);
        app.getEventBus().post(new LoadComponentEvent(ProjectMetadata.class));
        // events.get(0) is the posted LoadComponentEvent itself and get(1) the metadata from the
        // answer.
        waitFor(() -> received.events.size() > 1);
        assertEquals("VFR Garching", ((ProjectMetadata) received.events.get(1)).getName());
        assertEquals(APP_AUTH, requests.get(0).auth());
        assertEquals(app.getAppDeviceId(), requests.get(0).device());
        // Without this answer the portal returns 404, and the app is still expected to post
        // metadata, whose name is null.
        answers.remove("currentApp");
        app.getEventBus().post(new LoadComponentEvent(ProjectMetadata.class));
        waitFor(() -> received.events.size() > 3);
        assertNull(((ProjectMetadata) received.events.get(3)).getName());
    }
}
