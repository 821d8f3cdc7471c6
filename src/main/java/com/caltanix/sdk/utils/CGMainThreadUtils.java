/*
 * Queues work on the main looper through one shared Handler; callers return at once, and tasks run
 * later in the order they were posted.
 */
package com.caltanix.sdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main thread.
 */
public class CGMainThreadUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
