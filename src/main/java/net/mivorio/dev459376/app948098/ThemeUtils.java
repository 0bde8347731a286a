/*
 * Reads values of the current theme.
 */
package net.mivorio.dev459376.app948098;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public class ThemeUtils {

    /**
     * The resource id the theme attribute refers to, or 0 when the theme does not set it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A theme built from the style, on top of the context's theme.
     */
    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
