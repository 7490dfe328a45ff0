// Small stand-in replacement for the android-image-cropper library (not served by Maven Central),
// written from the app's calls. Only the members the app uses.
package com.theartofdev.edmodo.cropper;

/** Holds the guidelines option the app passes to the crop builder. */
public final class CropImageView {

    private CropImageView() {
    }

    /** When to draw guidelines over the crop area (this stand-in records the choice only). */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
