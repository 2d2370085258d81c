package de.lorvenix.gba.utils;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import io.paperdb.Paper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraHelper {

    public interface StreamProvider {
        InputStream getInputStream() throws Exception;
    }

    /**
     * a new JPEG file in the pictures folder, kept in Paper as the component's image
     */
    public static File createImageFile(String componentRef) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "upload_" + System.currentTimeMillis() + ".jpg");
        Paper.book().write(componentRef, file.getAbsolutePath());
        return file;
    }

    public static Intent createGalleryIntent(String componentRef) {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static Intent createCameraIntent(String componentRef, File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // given as ClipData too, so that the file's Uri is handed on as it is
        intent.setClipData(ClipData.newRawUri("", Uri.fromFile(file)));
        return intent;
    }

    public static Bitmap decodeSampledBitmapFromStream(StreamProvider provider, int maxWidth, int maxHeight) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = provider.getInputStream()) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth || options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = provider.getInputStream()) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    public static void compressToFile(Bitmap bitmap, File file, int quality) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    public static void processCameraResult(final File file, int maxWidth, int maxHeight, int quality) throws Exception {
        Bitmap bitmap = decodeSampledBitmapFromStream(new StreamProvider() {
            @Override
            public InputStream getInputStream() throws Exception {
                return new FileInputStream(file);
            }
        }, maxWidth, maxHeight);
        compressToFile(bitmap, file, quality);
    }
}
