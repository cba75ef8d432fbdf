/*
 * Computes car counts from the car store and writes them onto the Organization and Group objects
 * held in their stores. State 1 counts as active and 0 as inactive; other states count only toward
 * totals. countOfCars sums the tagged counts of selected groups and shows them on the map
 * fragment, so setCountCarsGroups must run first for those sums to be current.
 */
package com.draralor.automap.cars;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.Groups;
import com.draralor.automap.stores.Organizations;
import com.draralor.automap.stores.StoreManager;

import java.util.List;

public class CarsStatistics {
    private static final String LOG_TAG = CarsStatistics.class.getSimpleName();
    private Cars mCarStore;
    private MapFragment mMapFragment;

    public CarsStatistics(MapFragment mapFragment){
        mCarStore = (Cars) StoreManager.getInstance().getStore(Stores.CARS);
        mMapFragment = mapFragment;
    }



    /**
     * Organization totals include every car of the organization, whatever its active state.
     */
    public void setCountCarsOrgs(){
        Organizations orgsStore = (Organizations) StoreManager.getInstance().getStore(Stores.ORGANIZATIONS);


        List<Organization> allOrgs = orgsStore.getAll();
        for(Organization organization: allOrgs){
            List<Car> orgCars = mCarStore.getCarsByOrgId(organization.getId());
            int total = orgCars.size();
            int active=0;
            for(Car car: orgCars){
                if(car.getActiveState() == 1) active++;
            }
            organization.setActive(active);
            organization.setTotal(total);
        }

    }

    /**
     * Keeps both unfiltered and tag-filtered counts. Cars with states 1, 1, 0, -1, 0, where the
     * second and fourth are disabled by tags, give active 2, inactive 2, total 5, activeTagged 1,
     * inactiveTagged 2 and totalTagged 3.
     */
    public void setCountCarsGroups(){
        Groups groups=(Groups)StoreManager.getInstance().getStore(Stores.GROUPS);
        List<Group> groupList= groups.getAll();
        for (Group group:groupList){
            List<Car> cars=mCarStore.getCarsByGroupId(group.getId());
            int allCount=cars.size();
            int activeCount=0;
            int inactiveCount=0;
            int activeTaggedCount=0;
            int inactiveTaggedCount=0;
            // Starts at the full count and drops by one for each car disabled by tags.
            int totalTaggedCount=allCount;
            for (Car car:cars){
                int activeState=car.getActiveState();
                if(activeState==1) activeCount++;
                else if(activeState==0) inactiveCount++;
                if(!car.isEnabledByTags()){
                    totalTaggedCount--;
                    continue;
                }
                if(activeState==1) activeTaggedCount++;
                else if(activeState==0) inactiveTaggedCount++;
            }
            group.setActive(activeCount);
            group.setInactive(inactiveCount);
            group.setTotal(allCount);
            group.setActiveTagged(activeTaggedCount);
            group.setInactiveTagged(inactiveTaggedCount);
            group.setTotalTagged(totalTaggedCount);
        }
    }

    /**
     * The same sums CarsTask publishes at the start of a render.
     */
    public void countOfCars(){
        Groups groups=(Groups) StoreManager.getInstance().getStore(Stores.GROUPS);
        int active=0;
        int inactive=0;
        int total=0;
        for(Group group:groups.getAll()){
            if(group.isSelected()){
                active+=group.getActiveTagged();
                inactive+=group.getInactiveTagged();
                total+=group.getTotalTagged();
            }
        }
        mMapFragment.setNumberOfCars(active,inactive,total);
    }


}
