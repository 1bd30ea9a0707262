/*
 * Uncaught-exception handler that records the crash. On its first call only, it also calls
 * MConfigSingleton.bypassCachedRemoteFile and then passes the exception to the handler it
 * replaced. Any error raised inside is caught and printed, so the handler itself does not throw.
 */
package com.landaria.global;

import android.content.Context;

import com.landaria.helpers.HAnalytics;
import com.landaria.ui.config.managers.MConfigSingleton;
import com.landaria.utils.UString;
import java.lang.Thread.UncaughtExceptionHandler;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = UString.makeTag(GlobalExceptionHandler.class);

    private Context mCtx;
    private UncaughtExceptionHandler mDefaultExceptionHandler;
    private volatile boolean mCrashing = false;

    public GlobalExceptionHandler(Context ctx, UncaughtExceptionHandler defaultExceptionHandler) {
        mCtx = ctx;
        mDefaultExceptionHandler = defaultExceptionHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Printing and Crashlytics logging happen before the mCrashing check, so every exception
        // that reaches here is recorded, even on repeat calls.
        throwable.printStackTrace();
        HAnalytics.instance().safeLogException(throwable);

        try{
            // mCrashing is only ever set to true, so a second uncaught exception skips the rest of
            // this block, for instance one thrown while the default handler runs.
            if(mCrashing) return;
            mCrashing = true;

            MConfigSingleton.bypassCachedRemoteFile(mCtx, true);

            // Call the original handler
            if (mDefaultExceptionHandler != null) {
                mDefaultExceptionHandler.uncaughtException(thread, throwable);
            }
        }
        catch (Throwable anotherError) {
            anotherError.printStackTrace();
            try {
                System.out.println("Unexpected error in MyExceptionHandler!" + anotherError);
            } catch (Throwable printError) {
                printError.printStackTrace();
            }
        }
    }
}
