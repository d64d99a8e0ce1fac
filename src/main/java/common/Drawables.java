/*
 * Gives the screens' drawable resource ids under the names the code uses. Each constant copies the
 * R.drawable id, so a resource renamed in R only needs its line here changed.
 */
package common;

import br.com.melvotec.R;

/**
 * The screens' images, under the names the code uses.
 */
public final class Drawables {
    /**
     * Buttons come in pairs of a normal and a pressed image, and the constant names can differ
     * from the resource names, as flashOnPressed does from flash_on_pressed.
     */
    public static final int back_normal = R.drawable.back_normal;
    public static final int back_pressed = R.drawable.back_pressed;
    public static final int flashOn = R.drawable.flash_on;
    public static final int flashOnPressed = R.drawable.flash_on_pressed;
    public static final int flashOff = R.drawable.flash_off;
    public static final int flashOffPressed = R.drawable.flash_off_pressed;
    public static final int capture = R.drawable.capture;
    public static final int capturePressed = R.drawable.capture_pressed;
    public static final int cancel = R.drawable.cancel;
    public static final int cancelPressed = R.drawable.cancel_pressed;
    public static final int frame = R.drawable.frame;
    /**
     * The guide images are per photo kind: both sides of the CNH, the profile and the odometer.
     */
    public static final int guideCnhFront = R.drawable.guide_cnh_front;
    public static final int guideCnhBack = R.drawable.guide_cnh_back;
    public static final int guideProfile = R.drawable.guide_profile;
    public static final int guideOdometer = R.drawable.guide_odometer;
    public static final int rotateHint = R.drawable.rotate_hint;
    /**
     * The small icon for notifications.
     */
    public static final int notificationIcon = R.drawable.notification_icon;

    private Drawables() {
    }
}
