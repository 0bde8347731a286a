/*
 * Looks up the screens named in the activity class array (R.array.activity_000_classes) and the
 * resources named after them.
 */
package net.mivorio.dev459376.app948098;

import android.content.Context;

public class ResourceNames {

    /**
     * Position of the context's class in the activity class array, or -1.
     */
    public static int getParentIndex(Context context) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        String className = context.getClass().getSimpleName();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Simple class name at the index of the activity class array, or "" for an index outside it.
     */
    public static String getClassName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < names.length ? names[index] : "";
    }

    /**
     * Title of the screen at the index, from its &lt;Class&gt;_activity_title string; the class
     * name when it has none.
     */
    public static String getStyleName(Context context, int index) {
        String className = getClassName(context, index);
        int id = context.getResources().getIdentifier(className + "_activity_title", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : className;
    }
}
