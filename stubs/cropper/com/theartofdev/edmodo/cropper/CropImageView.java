// Stand-in for the image cropper library's CropImageView, here only the holder of the crop
// window shape the app asks for.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /**
     * Only OVAL here; the library also has RECTANGLE.
     */
    public enum CropShape {
        OVAL
    }
}
