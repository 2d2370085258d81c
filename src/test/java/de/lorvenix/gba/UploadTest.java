/*
 * Tests the upload component against the stub portal, with native graphics so that JPEGs really
 * encode and decode. It checks the configured labels and views, the order in which a missing
 * image, title, contact and comment are reported, and the POST's query, credentials and raw image
 * bytes. It also checks how gallery and camera pictures are scaled into the file whose path is
 * stored in Paper under the component ID.
 */
package de.lorvenix.gba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import de.lorvenix.R;
import de.lorvenix.gba.component.ResourceUploadFragment;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.event.UploadImageResult;

import io.paperdb.Paper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest extends PortalTest {

    private SplashScreen uploadScreen() throws Exception {
        // start(null) shows the first component, upload1, and the configured camera label shows
        // that its settings have been applied.
        SplashScreen screen = start(null);
        TextView label = screen.findViewById(R.id.resource_upload_label_camera);
        waitFor(() -> label.getText().toString().equals("Foto aufnehmen"));
        return screen;
    }

    /**
     * A blank JPEG of the given size at quality 90, used as picked, captured or uploaded image.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Stands in for a pick: the app reads the image path from the Paper key named after the
     * component, upload1.
     */
    private File imageInPlace(byte[] bytes) throws Exception {
        File image = new File(app.getFilesDir(), "picked.jpg");
        Files.write(image.toPath(), bytes);
        Paper.book().write("upload1", image.getPath());
        return image;
    }

    private static String clickUpload(SplashScreen screen) throws Exception {
        screen.findViewById(R.id.uploadImageButton).performClick();
        // Reads the latest toast, which is an older one when the click shows none.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void configRestylesTheScreen() throws Exception {
        SplashScreen screen = uploadScreen();
        assertEquals("Bild aus der Galerie", ((TextView) screen.findViewById(R.id.resource_upload_label_gallery)).getText().toString());
        assertEquals("Was ist zu sehen?", ((EditText) screen.findViewById(R.id.uploadImageTitle)).getHint().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.resource_upload_gps).getVisibility());
        // Item 2 is the help entry that WebViewTest opens, expected to be visible for this
        // component.
        assertTrue(shadowOf(screen).getOptionsMenu().getItem(2).isVisible());
        assertEquals(View.GONE, screen.findViewById(R.id.global_progress).getVisibility());
    }

    @Test
    public void uploadChecksTheFieldsInOrderThenSends() throws Exception {
        // With an answer for the upload path, the POST gets 200.
        answers.put("upload/upload1", "{}");
        // Granted so that the GPS toggle can ask for a position later.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashScreen screen = uploadScreen();
        assertEquals("Bitte wählen Sie ein Bild aus.", clickUpload(screen));
        byte[] bytes = jpeg(40, 30);
        File image = imageInPlace(bytes);
        assertEquals("Bitte geben Sie einen Titel ein.", clickUpload(screen));
        ((EditText) screen.findViewById(R.id.uploadImageTitle)).setText("Turm & Halle");
        assertEquals("Bitte geben Sie einen Kontakt ein.", clickUpload(screen));
        ((EditText) screen.findViewById(R.id.uploadImageContact)).setText("a@b.example");
        assertEquals("Bitte geben Sie einen Kommentar ein.", clickUpload(screen));
        ((EditText) screen.findViewById(R.id.uploadImageComment)).setText("Nordseite");
        screen.findViewById(R.id.resource_upload_gps).performClick();
        // With GPS on and no fix yet, this click opens a MaterialDialog and sends nothing.
        clickUpload(screen);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.25);
        location.setLongitude(11.5);
        // A fix ends the wait for a position; the next click then sends.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        waitFor(() -> "Position bestimmt".equals(ShadowToast.getTextOfLatestToast()));
        clickUpload(screen);
        // The button stays disabled while the request runs and is enabled again after success.
        assertFalse(screen.findViewById(R.id.uploadImageButton).isEnabled());
        waitFor(() -> "Danke, Ihr Bild ist angekommen.".equals(ShadowToast.getTextOfLatestToast()));
        Request upload = requests.stream().filter(r -> r.method().equals("POST")).findFirst().get();
        // Query values are percent-encoded, the space as %20 and the ampersand as %26, while the @
        // stays; 48.25 and 11.5 come from the simulated fix.
        assertEquals("/upload/upload1?title=Turm%20%26%20Halle&contact=a@b.example&comment=Nordseite&lat=48.25&lng=11.5", upload.uri());
        assertEquals(APP_AUTH, upload.auth());
        assertArrayEquals(bytes, upload.body());
        // A successful upload deletes the picked file.
        assertFalse(image.exists());
        assertTrue(screen.findViewById(R.id.uploadImageButton).isEnabled());
    }

    @Test
    public void failedUploadPostsNoResult() throws Exception {
        Received received = new Received();
        app.getEventBus().register(received);
        // Without the component answer the settings fetch gets 404, and since upload/upload1 has
        // no answer either, the POST that follows fails too.
        answers.remove("component/upload1");
        SplashScreen screen = start(null);
        imageInPlace(jpeg(40, 30));
        // All three fields are filled, so the click gets past the checks and sends.
        for (int field : new int[] {R.id.uploadImageTitle, R.id.uploadImageContact, R.id.uploadImageComment}) {
            ((EditText) screen.findViewById(field)).setText("x");
        }
        clickUpload(screen);
        // Never true, so this runs the looper through the whole wait and lets the failed upload
        // finish.
        waitFor(() -> false);
        assertEquals("POST", requests.get(2).method());
        assertTrue(received.events.stream().noneMatch(event -> event instanceof UploadImageResult));
    }

    @Test
    public void galleryPickIsScaledIntoTheComponentsFile() throws Exception {
        // Granted up front, so the gallery click goes straight to the picker without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashScreen screen = uploadScreen();
        screen.findViewById(R.id.resource_upload_gallery_button).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] bytes = jpeg(2400, 1200);
        // The content resolver serves the 2400x1200 JPEG for the picked URI.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertScaled(new File(Paper.book().<String>read("upload1")));
    }

    @Test
    public void cameraAsksForPermissionThenRescalesInPlace() throws Exception {
        SplashScreen screen = uploadScreen();
        screen.findViewById(R.id.resource_upload_camera_button).performClick();
        // Without camera permission the click first requests it with the fragment's request code.
        assertEquals(ResourceUploadFragment.CAMERA_PERMISSION, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both results are 0, which is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(ResourceUploadFragment.CAMERA_PERMISSION, new String[2], new int[] {0, 0});
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        File shot = new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        // The camera writes straight into the file whose path is already stored for the component.
        assertEquals(shot.getPath(), Paper.book().read("upload1"));
        Files.write(shot.toPath(), jpeg(2400, 1200));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        assertScaled(shot);
    }

    // within the component's 1024x768, the aspect ratio kept, a JPEG
    private static void assertScaled(File file) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // Within 1024x768 the width factor 1024/2400 is smaller than 768/1200, so 2400x1200
        // shrinks to 1024x512.
        assertEquals(1024, options.outWidth);
        assertEquals(512, options.outHeight);
        assertEquals("image/jpeg", options.outMimeType);
    }
}
