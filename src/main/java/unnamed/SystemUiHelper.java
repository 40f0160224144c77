package unnamed;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Window set-up around the transparent system bars that EQActivity draws behind.
 */
public class SystemUiHelper {
    /** Keeps the content clear of the status and navigation bars that it is laid out under. */
    public static void setupSystemUi(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.getChildAt(0).setFitsSystemWindows(true);
    }

    /** Hides the status bar for the full-screen visualizer. */
    public static void enterFullScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
