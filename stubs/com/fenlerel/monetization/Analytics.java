package com.fenlerel.monetization;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's analytics library: it logs each event's name and sends nothing.
 */
public class Analytics {
    public static void logEvent(Context context, String event) {
        Log.i("Analytics", event);
    }
}
