/*
 * Launches the app under Robolectric on the component named by the system property component and
 * prints what it shows. It restores the app's files from target/launcher-files, lets the main
 * looper run for about a second, then prints the options menu and the visible text views of the
 * shown fragment. Afterwards it copies the files back, so cached state carries over into the next
 * run.
 */
package de.lorvenix.gba;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorvenix.gba.component.SplashScreen;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app against server_url and prints its menu and screen; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // the app's files (Paper's cache) are kept between runs, as on a device
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File kept = new File("target/launcher-files");
        if (kept.isDirectory()) {
            FileUtils.copyDirectory(kept, files);
        }
        // Without the property, getProperty yields null, and start(null) opens the first
        // component, as in SplashScreenTest.
        SplashScreen screen = PortalTest.start(System.getProperty("component"));
        long end = System.currentTimeMillis() + 1000;
        // The condition turns true after one second of wall time, so this simply runs the main
        // looper for that long in 50 ms steps.
        PortalTest.waitFor(() -> System.currentTimeMillis() > end);
        Menu menu = Shadows.shadowOf(screen).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
        }
        Fragment shown = PortalTest.shown(screen);
        System.out.println("Screen: " + screen.getTitle() + " " + (shown == null ? "(nothing)" : shown.getClass().getSimpleName()));
        if (shown != null) {
            print(shown.getView());
        }
        // Copied back even when nothing was shown, so the next run starts from this run's cache.
        FileUtils.copyDirectory(files, kept);
    }

    private static void print(View view) {
        // Walks the tree depth-first and prints each shown TextView's text with its hint in
        // brackets; a missing hint prints as [null].
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText() + " [" + ((TextView) view).getHint() + "]");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
