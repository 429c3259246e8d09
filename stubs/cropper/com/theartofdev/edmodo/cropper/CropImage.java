// Stand-in for the image cropper library's CropImage: starts CropImageActivity on a picture and
// reads the cropped picture from its answer.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 300;

    static final String EXTRA_ASPECT_RATIO_X = "cropper.aspect_ratio_x";
    static final String EXTRA_ASPECT_RATIO_Y = "cropper.aspect_ratio_y";
    static final String EXTRA_OVAL = "cropper.oval";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The answer CropImageActivity gave, or null when there is none. */
    public static ActivityResult getActivityResult(Intent data) {
        // Unlike the library, which reads a parcelable result extra, this stub builds the result
        // from the answer's data Uri, so an answer with no data gives a result whose getUri() is
        // null.
        return data == null ? null : new ActivityResult(data.getData());
    }

    public static final class ActivityBuilder {

        private final Uri source;
        private int aspectRatioX;
        private int aspectRatioY;
        private CropImageView.CropShape cropShape;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            this.cropShape = cropShape;
            return this;
        }

        /** The fragment gets the cropped picture in onActivityResult, as CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        @SuppressWarnings("deprecation")
        public void start(Context context, Fragment fragment) {
            Intent intent = new Intent(context, CropImageActivity.class)
                    .setData(source)
                    .putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX)
                    .putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY)
                    .putExtra(EXTRA_OVAL, cropShape == CropImageView.CropShape.OVAL);
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {

        private final Uri uri;

        private ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The saved cropped picture. */
        public Uri getUri() {
            return uri;
        }
    }
}
