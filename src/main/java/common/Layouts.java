/*
 * Layout resource ids of the two barcode screens and the camera screen.
 */
package common;

import br.com.melvotec.R;

/**
 * The screens' layouts.
 */
public final class Layouts {
    public static final int barcode = R.layout.barcode;
    public static final int barcodeOne = R.layout.barcode_one;
    public static final int activityCamera = R.layout.activity_camera;

    private Layouts() {
    }
}
