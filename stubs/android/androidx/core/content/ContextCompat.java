// Stand-in for AndroidX Core's ContextCompat: hands on to the platform's calls.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

import java.util.concurrent.Executor;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * The executor that runs tasks on the main thread.
     */
    public static Executor f(Context context) {
        // Needs API 28 here, while ContextCompat falls back to a main-thread Handler on older
        // levels.
        return context.getMainExecutor();
    }
}
