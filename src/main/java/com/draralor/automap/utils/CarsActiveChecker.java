/*
 * Sets each car in the cars store to active (1) or inactive (0) by comparing the time since its
 * last update with the Prefs.getStayActive() window. Cars with no last update keep their current
 * state. Getting the store through getStore can block until it has loaded.
 */
package com.draralor.automap.utils;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;

public class CarsActiveChecker {


    public static void check(){
        Store<Car> carStore = StoreManager.getInstance().getStore(Stores.CARS);
        if(carStore!=null&&!carStore.isEmpty()){
            for (Car car : carStore.getAll()) {
                if(isCarActive(car)){
                    car.setActiveState(1);
                } else if (isCarInactive(car)) {
                    car.setActiveState(0);
                }
            }
        }
    }

    /**
     * An age exactly equal to the window still counts as active; for example, window 60000 and age
     * 60000 give true.
     */
    public static Boolean isCarActive(Car car){
        return car!=null&&car.getLastUpdate()!=null
                &&(System.currentTimeMillis()-car.getLastUpdate())<=Prefs.getStayActive();
    }

    private static boolean isCarInactive(Car car){
    return car.getLastUpdate()!=null&&(System.currentTimeMillis()-car.getLastUpdate())>Prefs.getStayActive();
    }
}
