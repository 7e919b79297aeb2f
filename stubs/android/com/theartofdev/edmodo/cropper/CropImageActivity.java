// Stand-in for Android-Image-Cropper's crop screen: with no crop UI, it crops the picked image
// at once, centred, to the asked aspect ratio, saves it as a JPEG in the cache dir and returns
// its file Uri (or the error, with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {
    private static final int MAX_SIDE = 2048;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Intent result = new Intent();
        try {
            Bitmap image = decode((Uri) in.getParcelableExtra(CropImage.EXTRA_SOURCE));
            int ax = in.getIntExtra(CropImage.EXTRA_ASPECT_X, 0), ay = in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
            if (in.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false) && ax > 0 && ay > 0) {
                image = centerCrop(image, ax, ay);
            }
            File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream os = new FileOutputStream(out)) {
                image.compress(Bitmap.CompressFormat.JPEG, in.getIntExtra(CropImage.EXTRA_QUALITY, 90), os);
            }
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(out));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    /** Decodes the image, subsampled so that no side exceeds MAX_SIDE. */
    private Bitmap decode(Uri source) throws IOException {
        if (source == null) throw new IOException("No image to crop");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream is = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(is, null, options);
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream is = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(is, null, options);
        }
        if (bitmap == null) throw new IOException("Cannot decode image " + source);
        return bitmap;
    }

    /** The largest centred part of image whose width:height is ax:ay. */
    static Bitmap centerCrop(Bitmap image, int ax, int ay) {
        int w = image.getWidth(), h = image.getHeight();
        int cw = w, ch = h;
        if ((long) w * ay > (long) h * ax) cw = Math.max(1, Math.round((float) h * ax / ay));
        else ch = Math.max(1, Math.round((float) w * ay / ax));
        return Bitmap.createBitmap(image, (w - cw) / 2, (h - ch) / 2, cw, ch);
    }
}
