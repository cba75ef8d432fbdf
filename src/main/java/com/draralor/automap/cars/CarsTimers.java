package com.draralor.automap.cars;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.CarsActiveChecker;
import com.draralor.automap.utils.Prefs;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Класс реализует логику работы с объектами на карте. Таймеры срабатывания, сохранение изменённых
 * объектов и обновление счётчиков.
 */
public class CarsTimers {

    private static final String LOG_TAG = "CarsTimers";
    private Timer mCarUpdateTimer;
    private Cars mCarStore;
    private MapFragment mMapFragment;

    /**
     * Starts a fresh Timer on each call; the first run is immediate, then it repeats every
     * Prefs.getCarsUpdateTime() seconds (e.g. 5 becomes 5000 ms). The earlier timer is not
     * cancelled here, so call cancelTimers() first.
     */
    public synchronized void go(MapFragment mapFragment) {
        mMapFragment = mapFragment;
        mCarStore = (Cars) StoreManager.getInstance().getStore(Stores.CARS);

        long carsUpdateTime = Prefs.getCarsUpdateTime();

        mCarUpdateTimer = new Timer();

        mCarUpdateTimer.schedule(new CarUpdateTimerTask(), 0, carsUpdateTime * 1000);
    }

    public synchronized void cancelTimers() {
        // Stops the counter tasks queued under the "carsCounterTask" id, which CarsTimers_ uses
        // for updateCarsCounts().
        BackgroundExecutor.cancelAll("carsCounterTask", true);

        if (mCarUpdateTimer != null) {
            // A cancelled Timer cannot be rescheduled, so go() must make a new one after this.
            mCarUpdateTimer.cancel();
            mCarUpdateTimer.purge();
        }
    }

    /**
     * Сохраняет изменённые данные объектов на карте.
     *
     * @param updatedCars Объекты, изменённые в приложении.
     */
    public void saveUpdatedCars(ConcurrentHashMap<Long, Car> updatedCars) {

        if (updatedCars != null) {

            for (Map.Entry<Long, Car> entry
                    : updatedCars.entrySet()) {
                mCarStore.setCar(entry.getValue());
                // Only the entry just saved is removed; one put while the loop runs waits for the
                // next run.
                updatedCars.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Обновление подсчётов всех необходимых объектов.
     */
    public void updateCarsCounts() {
        CarsActiveChecker.check();
        mMapFragment.getCarsStatistics().setCountCarsGroups();
        mMapFragment.getCarsStatistics().setCountCarsOrgs();
        mMapFragment.getCarsStatistics().countOfCars();
    }

    /**
     * Runs on the Timer thread: saves the changes first, then recounts them.
     */
    class CarUpdateTimerTask extends TimerTask{
        @Override
        public void run() {
            saveUpdatedCars(mMapFragment.getCarsRenderer().getUpdatedCars());
            updateCarsCounts();
        }
    }
}
