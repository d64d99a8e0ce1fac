// Stand-in for CameraX's Preview use case (not served here). The camera device isn't rebuilt, so the
// preview only keeps the surface it would draw on.
package s;

public final class t0_2 {
    private SurfaceProvider surfaceProvider;

    /** Where the preview is drawn. */
    public interface SurfaceProvider {
    }

    /** Sets the surface provider. */
    public void g0(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    /** The builder. */
    public static final class a_2 {
        public t0_2 c() {
            return new t0_2();
        }
    }
}
