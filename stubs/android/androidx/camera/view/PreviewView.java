// Stand-in for CameraX's PreviewView (not served here): a view that a layout inflates and that gives the
// preview its surface.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import s.t0_2;

public class PreviewView extends FrameLayout implements t0_2.SurfaceProvider {

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Nothing is ever drawn in this stub, unlike CameraX's PreviewView, which shows the camera
     * frames.
     */
    public t0_2.SurfaceProvider getSurfaceProvider() {
        return this;
    }
}
