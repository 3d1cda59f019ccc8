/*
 * Stand-in for the image cropper library's activity: crops the picture at the request's Uri to
 * the centre of the aspect ratio, scales it to the requested size, writes it in the requested
 * format and returns the new file's Uri.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the source picture with no screen at all, taking the largest centred region of the
 * requested aspect ratio, while the library's activity lets the user move and resize the crop
 * window before saving.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        try {
            Bitmap picture;
            try (InputStream in = getContentResolver().openInputStream((Uri) request.getParcelableExtra("source"))) {
                picture = BitmapFactory.decodeStream(in);
            }
            if (picture == null) {
                throw new IllegalArgumentException("The picture can't be read");
            }
            int aspectX = request.getIntExtra("aspectX", 0), aspectY = request.getIntExtra("aspectY", 0);
            int width = picture.getWidth(), height = picture.getHeight();
            if (aspectX > 0 && aspectY > 0) {
                width = Math.min(width, height * aspectX / aspectY);
                height = width * aspectY / aspectX;
            }
            Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
            int requestedWidth = request.getIntExtra("width", 0), requestedHeight = request.getIntExtra("height", 0);
            if (requestedWidth > 0 && requestedHeight > 0) {
                cropped = Bitmap.createScaledBitmap(cropped, requestedWidth, requestedHeight, true);
            }
            Bitmap.CompressFormat format = (Bitmap.CompressFormat) request.getSerializableExtra("format");
            if (format == null) {
                format = Bitmap.CompressFormat.JPEG;
            }
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + "." + format.name().toLowerCase());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(format, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra("uri", Uri.fromFile(file)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra("error", e));
        }
        finish();
    }
}
