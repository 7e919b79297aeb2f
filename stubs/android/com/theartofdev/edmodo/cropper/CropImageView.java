// Stand-in for Android-Image-Cropper's CropImageView, holding only the option enums the app sets
// (the stand-in crop screen has no view).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {}

    public enum CropShape { RECTANGLE }

    public enum Guidelines { ON }
}
