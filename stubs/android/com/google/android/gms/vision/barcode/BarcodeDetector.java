// Stand-in for Play services vision's BarcodeDetector (not served here): decodes the frame's Y plane with
// ZXing, limited to the formats asked for (0 means all).
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector {
    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        final List<BarcodeFormat> possible = new ArrayList<>();
        if ((formats & Barcode.CODE_39) != 0)
            possible.add(BarcodeFormat.CODE_39);
        if ((formats & Barcode.QR_CODE) != 0)
            possible.add(BarcodeFormat.QR_CODE);
        // Format bits other than these two are dropped, so a mask that names only other formats
        // leaves no hint, and ZXing then tries every format it reads, where Vision would look only
        // for those asked for.
        if (!possible.isEmpty())
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        reader.setHints(hints);
    }

    @Override
    protected SparseArray<Barcode> detect(byte[] nv21, int width, int height) {
        final SparseArray<Barcode> items = new SparseArray<>();
        try {
            final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
            final Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // At most one barcode per frame is found, always keyed 0, unlike Vision, which returns
            // every barcode in the frame.
            items.append(0, new Barcode(result.getText()));
        } catch (ReaderException notFound) {
            // No barcode in this frame.
        } finally {
            reader.reset();
        }
        return items;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
