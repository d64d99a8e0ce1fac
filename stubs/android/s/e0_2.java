// Stand-in for CameraX's ImageCapture use case (not served here). The camera device isn't rebuilt: a bound
// capture writes a plain solid JPEG frame of the target size.
package s;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class e0_2 {
    private final Size targetSize;
    private p_2 camera;
    private int flashMode = 2;

    private e0_2(Size targetSize) {
        this.targetSize = targetSize;
    }

    /** Binds this use case to the camera that the selector picks; null unbinds it. */
    public void bind(p_2 selector) {
        camera = selector;
    }

    /** The flash mode: 1 on, 2 off (the default). With flash on, the frame is lighter. */
    public void q0(int flashMode) {
        this.flashMode = flashMode;
    }

    /**
     * Takes a picture into the options' file; the callback runs on the executor.
     */
    public void s0(g_2 options, Executor executor, f_2 callback) {
        if (camera == null) {
            executor.execute(() -> callback.a(new f0_2("Not bound to a valid Camera", null)));
            return;
        }

        final Bitmap frame = Bitmap.createBitmap(targetSize.getWidth(), targetSize.getHeight(), Bitmap.Config.ARGB_8888);
        frame.eraseColor(flashMode == 1 ? Color.LTGRAY : camera.lensFacing == 0 ? Color.DKGRAY : Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(options.file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
            executor.execute(() -> callback.b(new h_2()));
        } catch (IOException e) {
            executor.execute(() -> callback.a(new f0_2(e.getMessage(), e)));
        }
    }

    /** The builder. */
    public static final class b_2 {
        private Size targetSize = new Size(640, 480);

        /** The capture mode; the solid frame is the same in each. */
        public b_2 f(int captureMode) {
            return this;
        }

        /** The target resolution. */
        public b_2 n(Size targetSize) {
            this.targetSize = targetSize;
            return this;
        }

        public e0_2 c() {
            return new e0_2(targetSize);
        }
    }

    /** Where the picture is saved. */
    public static final class g_2 {
        final File file;

        private g_2(File file) {
            this.file = file;
        }

        /** The builder. */
        public static final class a_2 {
            private final File file;

            public a_2(File file) {
                this.file = file;
            }

            public g_2 a() {
                return new g_2(file);
            }
        }
    }

    /** The outcome of a capture: a(error) or b(saved). */
    public interface f_2 {
        void a(f0_2 exception);

        void b(h_2 output);
    }

    /** A saved picture. */
    public static final class h_2 {
    }
}
