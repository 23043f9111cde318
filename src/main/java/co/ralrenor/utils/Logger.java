/*
 * Static helpers that write to Android's log under one fixed tag at verbose, error and warning
 * level; debug takes its arguments but writes nothing.
 */
package co.ralrenor.utils;

import android.util.Log;

import io.reactivex.annotations.NonNull;

public class Logger {
    private final static String TAG = "RalreNor";

    public static void debug(@NonNull String className, @NonNull String message) {
    }

    public static void log(@NonNull String message) {
        Log.v(TAG, message);
    }

    public static void error(@NonNull String message) {
        Log.e(TAG, message);
    }

    public static void warning(@NonNull String message) {
        Log.w(TAG, message);
    }
}
