// Stand-in for the support library's ResourcesCompat (obfuscated android.support.v4.content.a.b_2).
package android.support.v4.content.a;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class b_2 {
    /** getDrawable */
    public static Drawable a(Resources resources, int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }
}
