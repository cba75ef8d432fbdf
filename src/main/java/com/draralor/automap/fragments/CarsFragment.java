/*
 * Shows the list of cars, with search and a switch for inactive cars. onActivityCreated sets the
 * title, shows the inline search container outside handset mode and starts getCars. getCars reads
 * all cars from the store on a background thread, filters them by selected group, active state and
 * the activity's tag ids, then fills the list and wires up the switch. In handset mode, search
 * uses the action-bar item instead, and onCreateOptionsMenu and onConfigurationChanged carry the
 * query between the two search views when the mode changes. When opened with setForSearchOnly, the
 * search item expands at once, collapsing it removes the fragment, and the fragment slides out
 * downward. Toggling the switch saves the preference, reloads the list in place and asks the
 * activity to refresh the map.
 */
package com.draralor.automap.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuItemCompat;

import com.draralor.automap.R;
import com.draralor.automap.adapters.CarsArrayAdapter;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.Groups;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CarsFragment
        extends BaseFragment
{
    private static final String LOG_TAG = CarsFragment.class.getSimpleName();

    ListView carsListView;

    SwitchCompat showInactive;
    LinearLayout searchContainer;

    SearchView mLandSearchView;

    private FragmentsCallbacks mCallbacks;
    /**
     * setCars and reloadCars replace this list rather than changing it; reloadCars also passes the
     * new list to the existing adapter.
     */
    private List<Car> cars = new ArrayList<>();
    private CarsArrayAdapter mCarsArrayAdapter;
    /**
     * Set through setForSearchOnly. It is cleared when the exit animation ends, or when the layout
     * leaves handset mode while search is open.
     */
    private boolean forSearchOnly = false;

    public static CarsFragment newInstance()
    {
        // Creates the CarsFragment_ subclass rather than this class itself.
        return new CarsFragment_();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The options menu provides the action-bar search item used in handset mode.
        setHasOptionsMenu(true);

        try
        {
            mCallbacks = (FragmentsCallbacks) activity;
        } catch (ClassCastException cce)
        {
            // The cast is rethrown with the activity's name so a wrong host is easy to identify.
            throw new ClassCastException(activity.toString() + " must implement FragmentsCallbacks");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        super.onCreateOptionsMenu(menu, menuInflater);
        if (getActivity() == null)
        {
            return;
        }
        // Outside handset mode, search lives in searchContainer, so the action-bar item is left as
        // the superclass set it up.
        if (!Utils.inHandsetMode())
        {
            return;
        }

        mSearchView.setQueryHint(getString(R.string.search_hint_cars));
        // Copy state from other fragments
        // or when orientation change it's already stored.
        SearchView search = searchContainer.findViewById(R.id.mLandSearchView);
        // The inline search view keeps its text while hidden, so a query typed before a rotation
        // is carried over to the action-bar search here.
        String query = search.getQuery().toString();

        if (!query.isEmpty())
        {
            mSearchItem.expandActionView(); // first!
            mSearchView.setQuery(query, true); // second!
        }

        if (forSearchOnly)
        {
            // In search-only mode, collapsing the search clears the query and removes this
            // fragment, so leaving the search closes the whole screen.
            MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener()
            {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item)
                {
                    return true; // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item)
                {
                    mSearchView.setQuery("", true);
                    mCallbacks.getNavigationHelper().removeFragment();

                    return true; // Return true to collapse action view
                }
            });

            // Expands right away so the search is ready as soon as the screen appears.
            mSearchItem.expandActionView();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mTitle = getString(R.string.fragment_cars);
        showTitle();

        // On the wide layout the inline search is shown and given the cars hint.
        if (!Utils.inHandsetMode())
        {
            searchContainer.setVisibility(View.VISIBLE);
            configureLandSearch(searchContainer.findViewById(R.id.mLandSearchView), getString(R.string.search_hint_cars));
        }

        getCars();
    }

    private void initShowInactiveSwitcher()
    {
        showInactive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean active)
            {
             showInactive(active);
            }
        });

        // Setting the saved value after the listener is attached fires showInactive only when it
        // differs from the switch's current state. That runs reloadCars, which needs the adapter
        // that setCars has already created.
        showInactive.setChecked(Prefs.getShowInactiveCars());
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        boolean handSetMode = Utils.inHandsetMode();
        // The mode is re-read because a configuration change can switch between the handset and
        // wide layouts.
        setHasOptionsMenu(handSetMode);
        if (handSetMode)
        {
            // Rebuilding the menu runs onCreateOptionsMenu again, which copies the inline query
            // into the action-bar search.
            getActivity().invalidateOptionsMenu();
            searchContainer.setVisibility(View.GONE);
        } else
        {
            searchContainer.setVisibility(View.VISIBLE);

            if (mSearchView != null)
            {
                final SearchView landSearchView = searchContainer.findViewById(R.id.mLandSearchView);

                // The query is read here, before the action item is collapsed further down.
                final String actionQuery = mSearchView.getQuery().toString();

                if (!getString(R.string.search_hint_cars).equals(landSearchView.getQueryHint()))
                {
                    configureLandSearch(landSearchView, getString(R.string.search_hint_cars));
                }
                // Setting the query is deferred with post until after the now visible inline
                // search view has been processed.
                landSearchView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        landSearchView.setQuery(actionQuery, true);
                    }
                });

                if (forSearchOnly)
                {
                    // The search-only listener is removed before collapsing; otherwise the
                    // collapse would clear the query and remove the fragment.
                    MenuItemCompat.setOnActionExpandListener(mSearchItem, null);
                    forSearchOnly = false;
                }

                mSearchItem.collapseActionView();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The dialog is closed on both resume and pause, so one left open by an interrupted load
        // does not stay on screen.
        dismissProgressDialog();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        dismissProgressDialog();
    }

    // PRIVATE METHODS

    private void getCars()
    {
        new AsyncTask<Void, Void, List<Car>>()
        {
            @Override
            protected void onPreExecute()
            {
                // The dialog is shown only while the cars store is not ready yet; a ready store is
                // read without it.
                if (!StoreManager.getInstance().isStoreReady(Stores.CARS))
                {
                    showProgressDialog();
                }
            }

            @Override
            protected List<Car> doInBackground(Void... params)
            {
                List<Car> carList = StoreManager.getInstance().<Cars>getStore(Stores.CARS).getAll();
                carList = filterCarByActive(carList);
                // Tag filtering is applied after the group and active-state filter, to the already
                // reduced list.
                carList = filterCarsByTag(carList);

                return carList;
            }

            @Override
            protected void onPostExecute(List<Car> carList)
            {
                // The user left before the cars came: there is no list to fill.
                if (getView() == null)
                {
                    return;
                }
                setCars(carList);
                dismissProgressDialog();

                // Wired only after setCars, so a toggle that fires right away finds
                // mCarsArrayAdapter already set.
                initShowInactiveSwitcher();
            }

        }.execute();
    }

    private void setCars(List<Car> carList)
    {
        cars = carList;

        mCarsArrayAdapter = new CarsArrayAdapter(getActivity(), cars);
        carsListView.setAdapter(mCarsArrayAdapter);

        carsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The car id is read from the tapped row's tag, which has to be a Long.
                mCallbacks.showFoundCar((Long)view.getTag());

                if (Utils.inHandsetMode())
                {
                    mSearchItem.collapseActionView();

                    // In search-only mode, the collapse above has already removed the fragment
                    // through its listener, so it is removed here only in the other case.
                    if (!forSearchOnly)
                    {
                        mCallbacks.getNavigationHelper().removeFragment();
                    }
                }
                else
                {
                    // On the wide layout the fragment stays open, and clearing the inline query
                    // with submit resets the search.
                    mLandSearchView.setQuery("", true);
                }
            }
        });

        if (cars.size() == 0)
        {
            // The list is only hidden here; reloadCars makes it visible again when cars come back.
            carsListView.setVisibility(View.GONE);
        }
    }

    /**
     * A car is kept only if its state is not -1, its group is among the selected groups, and
     * either its state is 1 or inactive cars are enabled. For example, a car with state 0 in a
     * selected group is shown only when the preference is on.
     */
    private List<Car> filterCarByActive(List<Car> allCars)
    {
        List<Long> activeGroupIds = ((Groups) StoreManager.getInstance().<Groups>getStore(Stores.GROUPS)).getSelectedGroupsId();

        List<Car> filteredCars = new ArrayList<>();

        for (Car car : allCars)
        {
            if(car.getActiveState() == -1){
                continue;
            }

            if (!activeGroupIds.contains(car.getGroupId()))
            {
                continue;
            }

            if (car.getActiveState() == 1 || Prefs.getShowInactiveCars())
            {
                filteredCars.add(car);
            }
        }

        return filteredCars;
    }

    private List<Car> filterCarsByTag(List<Car> cars)
    {
        // The list passed in is returned as is, so any tag filtering has to happen on it in place.
        Cars.filterCarsByTag(mCallbacks.getCarsTagIds(), cars);

        return cars;
    }

    /**
     * Runs synchronously on the calling thread and reuses the existing adapter, unlike getCars,
     * which builds a new one.
     */
    private void reloadCars(){
        List<Car> carList = StoreManager.getInstance().<Cars>getStore(Stores.CARS).getAll();
        carList = filterCarByActive(carList);
        carList = filterCarsByTag(carList);
        cars = carList;
        mCarsArrayAdapter.setCarList(cars);

        carsListView.setVisibility(cars.size() == 0 ? View.GONE : View.VISIBLE);

        boolean isFiltered = false;
        if (cars.size() > 0)
        {
            // Chooses the search view that is active in the current mode, so a query in use is
            // applied again to the new list.
            SearchView search = Utils.inHandsetMode() ? mSearchView : mLandSearchView;

            if (search.getQuery() != null)
            {
                String query = search.getQuery().toString();

                if (!query.isEmpty())
                {
                    filter(query);
                    isFiltered = true;
                }
            }
        }

        // When a non-empty query was applied again, filter refreshes the adapter; otherwise it is
        // notified directly here.
        if (!isFiltered)
        {
            mCarsArrayAdapter.notifyDataSetChanged();
        }
    }

    public void setForSearchOnly()
    {
        forSearchOnly = true;
    }

    public boolean isForSearchOnly()
    {
        return forSearchOnly;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim)
    {
        // Only the exit of a search-only fragment gets the slide-down animation; all other
        // transitions use the superclass default.
        if (forSearchOnly && !enter)
        {
            final Animator animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_to_bottom);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                    if (getActivity() != null)
                    {
                        Utils.hideSoftKeyboard(getActivity());
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    if (getActivity() != null) {
                        // After the slide finishes, the main container is hidden, the menu is
                        // rebuilt and search-only mode ends, but only if the fragment is still
                        // attached.
                        getActivity().findViewById(R.id.mainContainer).setVisibility(View.GONE);
                        getActivity().invalidateOptionsMenu();

                        forSearchOnly = false;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            return animator;
        }

        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void filter(String query)
    {
        // Can be called before the cars have loaded; the query is then ignored because no adapter
        // exists yet.
        if(mCarsArrayAdapter != null)
        {
            mCarsArrayAdapter.getFilter().filter(query);
        }
    }

    public void showInactive(boolean showInactive){

        // The preference is saved first because filterCarByActive reads it during reloadCars.
        Prefs.setShowInactiveCars(showInactive);
        reloadCars();
        mCallbacks.updateMap();


    }
}
