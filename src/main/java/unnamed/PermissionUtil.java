/*
 * Thin static wrappers over the platform's runtime permission calls on Context and Activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Runtime permission calls on the platform's own API (API 23 and above).
 */
public class PermissionUtil {
    public static int checkPermission(Context context, String permission) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The answer comes back to the activity's onRequestPermissionsResult with the same
        // requestCode.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
