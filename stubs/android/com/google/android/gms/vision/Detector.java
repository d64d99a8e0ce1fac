// Stand-in for Play services vision's Detector (not served here): finds items in camera frames and hands
// them to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector {
    private Processor processor;

    public interface Processor {
        void receiveDetections(Detections detections);

        void release();
    }

    /**
     * Only the items are kept in this stub, while Vision's Detections also carries the frame
     * metadata and whether the detector is operational.
     */
    public static class Detections {
        private final SparseArray<?> items;

        public Detections(SparseArray<?> items) {
            this.items = items;
        }

        public SparseArray<?> getDetectedItems() {
            return items;
        }
    }

    public void setProcessor(Processor processor) {
        this.processor = processor;
    }

    /** Releases the processor too. */
    public void release() {
        if (processor != null)
            processor.release();
        processor = null;
    }

    /** Looks for items in an NV21 frame and hands what it finds to the processor. */
    void receiveFrame(byte[] nv21, int width, int height) {
        final SparseArray<?> items = detect(nv21, width, height);
        if (processor != null)
            processor.receiveDetections(new Detections(items));
    }

    protected abstract SparseArray<?> detect(byte[] nv21, int width, int height);
}
