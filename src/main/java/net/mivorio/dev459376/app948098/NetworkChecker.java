package net.mivorio.dev459376.app948098;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers network questions for code that holds no Context. init, called as the first screen is
 * created, hands it the application context; before that no network is reported.
 */
public final class NetworkChecker
{
    private static volatile Context appContext;

    public static void init(final Context context)
    {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager getConnectivityManager()
    {
        final Context context = appContext;
        return context != null ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /**
     * True when there is an active network that can be used.
     */
    public static boolean isAvailable()
    {
        final ConnectivityManager cm = getConnectivityManager();
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isAvailable();
    }

    /**
     * True when connected through a network that is not metered, such as Wi-Fi, where queued
     * downloads may start on their own.
     */
    public static boolean isConnected()
    {
        final ConnectivityManager cm = getConnectivityManager();
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && !cm.isActiveNetworkMetered();
    }
}
