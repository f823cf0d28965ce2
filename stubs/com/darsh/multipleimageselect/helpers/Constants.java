// Stand-in for the MultipleImageSelect library (com.darsh.multipleimageselect.helpers.Constants): the extra
// names and request code of the image picker, as the app uses them.
package com.darsh.multipleimageselect.helpers;

public final class Constants {
    /** Request code a caller may use when starting AlbumSelectActivity. */
    public static final int REQUEST_CODE = 2000;
    /** Int extra: the most images the user may pick. */
    public static final String INTENT_EXTRA_LIMIT = "limit";
    /** Result extra: the picked images, an ArrayList of models.Image. */
    public static final String INTENT_EXTRA_IMAGES = "images";

    private Constants() {
    }
}
