// Stand-in for the image cropper library's CropImageActivity: shows the centre of the picture cut
// to the asked aspect ratio and, on "Recortar", saves it to the cache and answers with its Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bitmap picture = null;
        try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
            picture = BitmapFactory.decodeStream(in);
        } catch (IOException ignored) {
        }
        // A picture that cannot be read ends the activity without an answer (RESULT_CANCELED).
        if (picture == null) {
            finish();
            return;
        }
        cropped = cutCentre(picture, intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0),
                intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0));

        ImageView preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setImageBitmap(cropped);
        if (intent.getBooleanExtra(CropImage.EXTRA_OVAL, false)) {
            preview.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            preview.setClipToOutline(true);
        }

        Button buttonCrop = new Button(this);
        buttonCrop.setId(android.R.id.button1);
        buttonCrop.setText("Recortar");
        buttonCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndAnswer();
            }
        });

        FrameLayout root = new FrameLayout(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(buttonCrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    /** The largest centred part of the picture with the ratio x:y; the whole picture without one. */
    private static Bitmap cutCentre(Bitmap picture, int x, int y) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        if (x <= 0 || y <= 0) {
            return picture;
        }
        // The stub cuts the centre at once with a fixed window, while the library lets the user
        // move and resize the crop window before cropping.
        if ((long) width * y > (long) height * x) {
            width = (int) ((long) height * x / y);
        } else {
            height = (int) ((long) width * y / x);
        }
        return Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
                (picture.getHeight() - height) / 2, width, height);
    }

    private void saveAndAnswer() {
        File file = new File(getCacheDir(), "recorte_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            finish();
            return;
        }
        // The cropped picture's Uri travels as the intent's data, where this stub's
        // CropImage.getActivityResult looks for it; the library puts a parcelable result in an
        // extra instead.
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }
}
