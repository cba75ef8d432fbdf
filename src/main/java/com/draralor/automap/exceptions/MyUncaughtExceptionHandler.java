/*
 * Reports an OutOfMemoryError to Crashlytics, prints the stack trace, then hands over to the
 * earlier default handler.
 */
package com.draralor.automap.exceptions;

import com.crashlytics.android.Crashlytics;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Exact class match, so subclasses are not logged.
        if(e.getClass().equals(OutOfMemoryError.class)) {
            Crashlytics.logException(e);
        }

        e.printStackTrace();

        defaultUEH.uncaughtException(thread, e);
    }

}
