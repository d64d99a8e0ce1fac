// Stand-in for Play services vision's Barcode (not served here).
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int CODE_39 = 2;
    public static final int QR_CODE = 256;

    /**
     * Only the display value is kept here, while Vision's Barcode also has the raw value, the
     * format and the corner points.
     */
    public final String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
