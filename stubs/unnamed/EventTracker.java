package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK: each call writes a log line and sends nothing.
 */
public class EventTracker {
    private static final String TAG = "EventTracker";

    public static void trackEvent(Context context, String event) {
        Log.i(TAG, "event " + event);
    }

    public static void pause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void resume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }
}
