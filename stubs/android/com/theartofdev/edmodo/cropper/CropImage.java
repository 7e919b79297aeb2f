// Stand-in for Android-Image-Cropper's CropImage: starts the stand-in crop screen
// (CropImageActivity) and reads back its result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "cropper.source";
    static final String EXTRA_ASPECT_X = "cropper.aspectX";
    static final String EXTRA_ASPECT_Y = "cropper.aspectY";
    static final String EXTRA_FIX_ASPECT = "cropper.fixAspect";
    static final String EXTRA_QUALITY = "cropper.quality";
    static final String EXTRA_RESULT_URI = "cropper.resultUri";
    static final String EXTRA_ERROR = "cropper.error";

    private CropImage() {}

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop screen's result in data, or null when there is none. */
    @SuppressWarnings("deprecation")
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        Uri uri = data.getParcelableExtra(EXTRA_RESULT_URI);
        Exception error = (Exception) data.getSerializableExtra(EXTRA_ERROR);
        return uri == null && error == null ? null : new ActivityResult(uri, error);
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        ActivityBuilder(Uri source) {
            intent.putExtra(EXTRA_SOURCE, source);
        }

        /** The output's width to height ratio; it also fixes the ratio. */
        public ActivityBuilder setAspectRatio(int x, int y) {
            intent.putExtra(EXTRA_ASPECT_X, x).putExtra(EXTRA_ASPECT_Y, y).putExtra(EXTRA_FIX_ASPECT, true);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fix) {
            intent.putExtra(EXTRA_FIX_ASPECT, fix);
            return this;
        }

        /** JPEG quality, 0 to 100. */
        public ActivityBuilder setOutputCompressQuality(int quality) {
            intent.putExtra(EXTRA_QUALITY, quality);
            return this;
        }

        /** Only a rectangle is cropped here. */
        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            return this;
        }

        /** Guidelines belong to a crop view, which this crop screen does not show. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(intent).setClass(activity, CropImageActivity.class),
                    CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() { return uri; }
        public Exception getError() { return error; }
    }
}
