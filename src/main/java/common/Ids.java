/*
 * View ids the screens pass to findViewById, each copied from the R.id value of the same name.
 */
package common;

import br.com.melvotec.R;

/**
 * The views that the screens look up.
 */
public final class Ids {
    /**
     * The SurfaceView that the barcode screens preview the camera on; the tests find the scanner's
     * surface through this id.
     */
    public static final int preview = R.id.preview;
    public static final int frame = R.id.frame;
    public static final int back = R.id.back;
    /**
     * The barcode screen's flash button, which toggles the torch once write-settings access is
     * granted.
     */
    public static final int flash = R.id.flash;
    /**
     * BarcodeOneActivity's WebView, which draws the page over the scanner.
     */
    public static final int webView = R.id.webView;
    public static final int previewView = R.id.previewView;
    public static final int guideImage = R.id.guideImage;
    public static final int cancelButton = R.id.cancelButton;
    public static final int captureButton = R.id.captureButton;
    public static final int flashButton = R.id.flashButton;
    public static final int loadingView = R.id.loadingView;
    public static final int hintLayout = R.id.hintLayout;
    public static final int hintImage = R.id.hintImage;

    private Ids() {
    }
}
