// Stand-in for Play services vision's CameraSource (not served here): runs the camera preview and hands each
// NV21 frame to the detector. Only the back camera is offered.
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final Detector detector;
    private final float fps;
    private final boolean autoFocus;
    private final int requestedWidth;
    private final int requestedHeight;
    private Camera camera;

    private CameraSource(Builder builder) {
        detector = builder.detector;
        fps = builder.fps;
        autoFocus = builder.autoFocus;
        requestedWidth = builder.width;
        requestedHeight = builder.height;
    }

    /**
     * Opens the camera with the supported preview size nearest the requested one and starts the
     * preview on the holder's surface.
     */
    @SuppressWarnings("deprecation")
    public CameraSource start(SurfaceHolder holder) throws IOException {
        // A second start opens the camera again in this stub, while Vision's CameraSource returns
        // at once if it is already started.
        camera = Camera.open();
        final Camera.Parameters parameters = camera.getParameters();
        final List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        final Camera.Size best = sizes == null || sizes.isEmpty() ? null : Collections.min(sizes,
                Comparator.comparingInt(size -> Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight)));
        final int width = best == null ? requestedWidth : best.width;
        final int height = best == null ? requestedHeight : best.height;
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFrameRate((int) fps);
        if (autoFocus && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        camera.setParameters(parameters);

        // Frames are decoded on the thread that runs the preview callback here, while Vision's
        // CameraSource runs detection on its own thread and drops frames while it is busy.
        camera.setPreviewCallback((data, cam) -> detector.receiveFrame(data, width, height));
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        return this;
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Stops the camera and releases the detector. */
    public void release() {
        stop();
        detector.release();
    }

    public static class Builder {
        private final Detector detector;
        private float fps = 30f;
        private boolean autoFocus;
        private int width = 1024;
        private int height = 768;

        public Builder(Context context, Detector detector) {
            this.detector = detector;
        }

        /** Only CAMERA_FACING_BACK is offered. */
        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            this.fps = fps;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocus) {
            this.autoFocus = autoFocus;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
