/*
 * Queues work on the main thread through a Handler bound to the main looper; post never runs the
 * task inline, even when called from the main thread.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

public class MRGSThreadUtil {
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static void invokeInUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }
}
