package net.mivorio.dev459376.app948098;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for times and download sizes.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; negative values count as 0.
     */
    public static String formatMillis(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static String formatSeconds(int seconds) {
        return formatMillis(seconds * 1000);
    }

    /**
     * Fills format with the two sizes, such as "1.2 MB" and "4.5 MB".
     */
    public static String formatByteProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count in KiB, so progress bars keep within int range.
     */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
