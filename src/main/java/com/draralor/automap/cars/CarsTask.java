/*
 * Builds the map's car markers on a background thread for CarsRenderer.render. It sums the tagged
 * counts of the selected groups and publishes them, asks the listener to install a new cluster,
 * then creates a marker for each store car that passes the group, active-state and tag filters.
 * setClusters and createMarker run on the background thread; updateCarCounts and onPost run on the
 * UI thread.
 */
package com.draralor.automap.cars;

import android.os.AsyncTask;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

public class CarsTask extends AsyncTask<ICarTask,Integer,Void>{
    private static final String LOG_TAG = CarsTask.class.getSimpleName();
    private ICarTask listener;
    private CarsRenderer mCarsRenderer;

    public CarsTask(CarsRenderer carsRenderer){
        mCarsRenderer=carsRenderer;
    }

    @Override
    protected Void doInBackground(ICarTask ... params) {
        // The listener is the first argument given to execute.
        listener=params[0];
        List<Group> groups= StoreManager.getInstance().getStore(Stores.GROUPS).getAll();
        List<Long> selectedGroups=new ArrayList<>();
        int active=0;
        int inactive=0;
        int total=0;
        for(Group group: groups){
            if (group.isSelected()){
                selectedGroups.add(group.getId());
                active+=group.getActiveTagged();
                inactive+=group.getInactiveTagged();
                total+=group.getTotalTagged();
            }
        }

        // The counts reach the fragment before any marker is built.
        publishProgress(active,inactive,total);

        List<Car> carsToDraw = new ArrayList<>();
        List<Car> allCars= ((Cars) StoreManager.getInstance().getStore(Stores.CARS)).getAll();
        // Must precede the loop, since createMarker adds each marker to the renderer's current
        // cluster.
        listener.setClusters();
        for (Car car: allCars){
            if(isCarToDraw(car,selectedGroups)){
                carsToDraw.add(car);
                mCarsRenderer.createMarker(car);
            }
        }
        return null;
    }

    /**
     * A car is drawn when its group is selected, its state is not -1, it is active (1) unless
     * inactive cars are shown, and its tags pass. State 0 with the preference off is hidden; with
     * it on, it is drawn when its group is selected.
     */
    private boolean isCarToDraw(Car car,List<Long> selectedGroups) {
        boolean enableToTags=true;
        // A null tag list means no tag filter; an empty one lets no car through.
        if(mCarsRenderer.getCarsTagIds()!=null){
            enableToTags=Cars.isCarTagSelected(car,mCarsRenderer.getCarsTagIds());
        }
        boolean showOfflineCars=Prefs.getShowInactiveCars();
        return (selectedGroups.contains(car.getGroupId()))&&(car.getActiveState()!=-1)
                &&((showOfflineCars)||car.getActiveState()==1) && enableToTags;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The values are active, inactive and total, in the order published.
        listener.updateCarCounts(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // A redraw's clear cancels this task under the same lock, so a superseded cluster is never added.
        synchronized (mCarsRenderer) {
            if (!isCancelled()) listener.onPost();
        }
    }
}
