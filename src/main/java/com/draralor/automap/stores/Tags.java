package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.Tag;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.HashMap;
import java.util.List;

/**
 * Store of tags that also counts how many active and inactive cars carry each tag; like
 * GroupsLayers, it is not marked ready when loading fails, so the next request loads it again.
 */
public class Tags extends Store<Tag> {

    HashMap<Long, Tag> mTagsMap;
    private boolean hasFetchError = false;


    protected Tags(Context context) {
        super(context);
    }

    @Override
    public void fetch() {

        try {
            hasFetchError = false;
            Token token = TokenManager.getToken();
            List<Tag> tags =  Api.getService().getTags(token.getValue());
            mTagsMap = new HashMap<>();
            for (Tag tag : tags) {
                mTagsMap.put(tag.getId(),tag);
            }
            // Blocks until the cars store is ready, so CARS must not depend on this store.
            Store<Car> carsStore = StoreManager.getInstance().getStore(Stores.CARS);
            List<Car> cars = carsStore.getAll();
            for (Car car : cars) {
                if(car.getActiveState()==1) {
                    for (Long tagId : car.getTagsIds()) {
                        // A car tag id absent from the tag list has no tag to count.
                        if (mTagsMap.containsKey(tagId)) mTagsMap.get(tagId).taggedActiveCars ++;
                    }
                } else if(car.getActiveState()==0){
                    for (Long tagId : car.getTagsIds()) {
                        if (mTagsMap.containsKey(tagId)) mTagsMap.get(tagId).taggedUnactiveCars ++;
                    }
                }
            }
            clear();
            addAll(tags);

        } catch (Exception e) {
            hasFetchError = true;
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void complete() {
        // Waiters are released by super.complete(); a failed load is then set back to not ready.
        super.complete();
        if (hasFetchError) {
            setReady(false);
        }
    }




    @Override
    public Tag getById(Long id){
        // Returns null until the store is ready, even when the map is filled.
        return getReady()?mTagsMap.get(id):null;
    }

}
