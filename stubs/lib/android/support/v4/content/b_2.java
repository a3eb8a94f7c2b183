package android.support.v4.content;

import android.content.Context;

/**
 * Bridge for the shrunk name of the support library's ContextCompat.
 */
public class b_2 {

    /**
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the given permission.
     */
    public static int b(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
