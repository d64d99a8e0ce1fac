// Stand-in for CameraX's ProcessCameraProvider (not served here): binds use cases to the selected camera.
package androidx.camera.lifecycle;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import j3.a_2;
import s.e0_2;
import s.p_2;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider instance = new ProcessCameraProvider();

    private final List<e0_2> boundCaptures = new ArrayList<>();

    /** A future of the provider, already done. */
    public static a_2<ProcessCameraProvider> getInstance(Context context) {
        final a_2<ProcessCameraProvider> future = new a_2<>();
        future.complete(instance);
        return future;
    }

    /** Unbinds all use cases. */
    public synchronized void o() {
        for (e0_2 capture : boundCaptures)
            capture.bind(null);
        boundCaptures.clear();
    }

    /**
     * Binds the use cases to the camera that the selector picks. A preview has nothing to bind
     * here; a capture takes pictures from that camera.
     */
    public synchronized void bindToLifecycle(Activity owner, p_2 selector, Object... useCases) {
        // The owner is ignored here, unlike CameraX, which ties the bound use cases to the owner's
        // lifecycle.
        for (Object useCase : useCases) {
            if (useCase instanceof e0_2) {
                ((e0_2) useCase).bind(selector);
                boundCaptures.add((e0_2) useCase);
            }
        }
    }
}
