// Stand-in for the image cropper library's CropImageView, here only the holder of the crop
// window shapes.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
