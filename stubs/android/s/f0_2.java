// Stand-in for CameraX's ImageCaptureException (not served here).
package s;

public class f0_2 extends Exception {

    public f0_2(String message, Throwable cause) {
        super(message, cause);
    }
}
