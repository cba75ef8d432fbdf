/*
 * Subclass of CarsTimers that runs the count refresh on a background task with id
 * "carsCounterTask", the same id that cancelTimers cancels, so each timer tick queues work instead
 * of counting on the timer thread. Instances come only from getInstance_; rebind swaps the stored
 * context.
 */
package com.draralor.automap.cars;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;

public final class CarsTimers_ extends CarsTimers {
    private Context context_;

    private CarsTimers_(Context context) {
        context_ = context;
        init_();
    }

    public static CarsTimers_ getInstance_(Context context) {
        return new CarsTimers_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void updateCarsCounts() {
        BackgroundExecutor.execute(
                new BackgroundExecutor.Task("carsCounterTask", 0, "") {
                    @Override
                    public void execute() {
                        try {
                            CarsTimers_.super.updateCarsCounts();
                        } catch (Throwable e) {
                            // A failure inside the background count is handed to the default
                            // uncaught handler rather than lost with the worker thread.
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }
                }
        );
    }

    private void init_() {
    }
}
