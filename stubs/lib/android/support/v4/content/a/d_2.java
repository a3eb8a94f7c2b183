package android.support.v4.content.a;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

/**
 * Bridge for the shrunk name of the support library's ResourcesCompat.
 */
public class d_2 {

    /**
     * The drawable with the given id, styled by the theme (which may be null).
     */
    public static Drawable a(Resources resources, int id, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(resources, id, theme);
    }
}
