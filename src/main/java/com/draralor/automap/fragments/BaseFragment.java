/*
 * Base for the app's fragments: each gets a non-cancelable progress dialog, title placement in the
 * toolbar or action bar, and a search field whose text goes to the filter hook. Subclasses
 * override filter and cancelCommand and set mTitle before showTitle. On handsets search is a
 * collapsible menu item; elsewhere configureLandSearch wires a field the subclass supplies.
 */
package com.draralor.automap.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.draralor.automap.R;
import com.draralor.automap.activities.BaseActivity;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.utils.Utils;

public abstract class BaseFragment extends Fragment {

    private static final String LOG_TAG = "BaseFragment";

    /**
     * Created in the constructor, so the null checks in the dialog helpers only matter if a
     * subclass clears it.
     */
    protected ProgressDialogFragment mProgress;

    //region Fields
    MenuItem mSearchItem;
    LinearLayout searchContainer;
    SearchView mSearchView;

    protected String mTitle = "";
    /**
     * Read only in onPrepareOptionsMenu, so a change applies the next time the menu is prepared.
     */
    private boolean showSearchView = true;

    public static final String PROGRESS_DIALOG = "progress_dialog";
    public static final String TITLE = "title";
    //endregion

    //region Constructors
    protected BaseFragment() {
        // setCancelable below can turn cancelling back on; a cancel then reaches cancelCommand, a
        // no-op unless a subclass overrides it.
        mProgress = new ProgressDialogFragment();
        mProgress.setCancelable(false);
        mProgress.setDialogFragmentListener(new DialogFragmentListener() {
            @Override
            public void onCancel() {
                cancelCommand();
            }
        });
    }
    //endregion

    //region LifeCycle
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A clickable root consumes touches, so taps on empty areas don't fall through to views
        // beneath this fragment.
        view.setClickable(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed on every pause, so the dialog never stays up while the fragment is paused.
        dismissProgressDialog();

    }
    //endregion

    //region Cancel

    public void cancelCommand() {

    }
    //endregion

    //region ProgressDialog
    public void showProgressDialog() {
        if (mProgress != null) {
            mProgress.showProgressDialog(getFragmentManager(), PROGRESS_DIALOG);
        }
    }

    public void dismissProgressDialog() {
        if (mProgress != null) {
            mProgress.dismissProgressDialog();
        }
    }

    public void setCancelable(boolean cancelable) {
        if (mProgress != null)
            mProgress.setCancelable(cancelable);
    }
    //endregion

    //region ActionBar
    // shortcut for the action bar
    protected ActionBar getActionBar() {
        // Works only while attached to a BaseActivity; the cast fails for any other host.
        return ((BaseActivity) getActivity()).getSupportActionBar();
    }

    public String makeTag() {
        // Uses the runtime class, so an instance of CarEventsFragment_ gives "CarEventsFragment_",
        // the same as the static makeTag for that class.
        return getClass().getSimpleName();
    }

    public void showTitle() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            Log.e(LOG_TAG, "showTitle while no activity");
            return;
        }

        View toolbar = activity.findViewById(R.id.toolbar);
        ActionBar actionBar = activity.getSupportActionBar();

        // Tablet layout with MainActivity: the title goes into the title view inside the toolbar,
        // not the action bar.
        if(!Utils.inHandsetMode() && activity instanceof MainActivity) {

            // When the main toolbar is not visible, the title goes into toolbar_follow_mode
            // instead.
            if(toolbar != null && toolbar.getVisibility() != View.VISIBLE) {
                toolbar = activity.findViewById(R.id.toolbar_follow_mode);
            }

            if(toolbar != null) {
                View actionBarTitleContainer = toolbar.findViewById(R.id.actionBarTitleContainer);

                if(actionBarTitleContainer != null) {
                    actionBarTitleContainer.setVisibility(View.VISIBLE);
                    TextView actionBarTitle = actionBarTitleContainer.findViewById(R.id.actionBarTitle);
                    if(actionBarTitle != null) {
                        actionBarTitle.setText(mTitle);
                    }
                }
            }
        } else {
            if (actionBar != null) {
                // Hidden main toolbar: the title goes into the follow-mode toolbar's container as
                // above, but the layout must contain those views, since none is checked.
                if(toolbar.getVisibility() != View.VISIBLE) {
                    toolbar = activity.findViewById(R.id.toolbar_follow_mode);
                    View actionBarTitleContainer = toolbar.findViewById(R.id.actionBarTitleContainer);
                    actionBarTitleContainer.setVisibility(View.VISIBLE);

                    TextView actionBarTitle = actionBarTitleContainer.findViewById(R.id.actionBarTitle);
                    actionBarTitle.setText(mTitle);
                }else {

                    // Visible toolbar: plain action bar title with the up arrow, custom view
                    // turned off.
                    Log.d(LOG_TAG, "showTitle - setDisplayShowHomeEnabled");
                    actionBar.setDisplayShowCustomEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setTitle(mTitle);

                }

                View toolbarContent = toolbar.findViewById(R.id.toolbarContent);
                if(toolbarContent != null) {
                    toolbarContent.setVisibility(View.GONE);
                }
            } else {
                Log.e(LOG_TAG, "actionBar is null");
            }

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is built only when attached and in handset mode; other layouts use
        // configureLandSearch.
        if(getActivity() == null)
            return ;

        if(!Utils.inHandsetMode())
            return ;

        inflater.inflate(R.menu.searchview_in_menu, menu);

        mSearchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) mSearchItem.getActionView();

        mSearchView.setMaxWidth(4000);
        // Not iconified, so an expanded item shows the text field directly.
        mSearchView.setIconifiedByDefault(false);
        View plate = mSearchView.findViewById(R.id.search_plate);
        plate.setBackgroundResource(R.drawable.textfield_searchview);

        // Submit and each keystroke both reach filter; returning false keeps the SearchView's
        // default handling.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                BaseFragment.this.filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                BaseFragment.this.filter(newText);
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // Clearing the text fires onQueryTextChange, so filter receives an empty query.
                mSearchView.setQuery("", false);

                return true;
            }

            // Closes the navigation menu first, which requires a MainActivity host; true lets the
            // item expand.
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                ((MainActivity) getActivity()).getNavigationHelper().closeMenu();
                return true;
            }
        });

        mSearchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }



    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Only hides the item; nothing here makes it visible again.
        if(!showSearchView) {
            MenuItem searchItem = menu.findItem(R.id.action_search);
            if (searchItem != null) {
                searchItem.setVisible(false);
            }
        }
    }

    public void showSearchView(boolean show){
        showSearchView = show;
    }

    public void filter(String query) {

    }

    /**
     * Wires a search field for non-handset layouts: transparent plate, given hint, same filter
     * routing as the menu search.
     */
    void configureLandSearch(SearchView searchView, String hint) {
        View plate = searchView.findViewById(R.id.search_plate);
        plate.setBackgroundResource(android.R.color.transparent);
        searchView.setQueryHint(hint);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                BaseFragment.this.filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                BaseFragment.this.filter(newText);
                return false;
            }
        });
    }

    public void cleanLandSearch() {
        // Does nothing until a subclass sets searchContainer; clearing the text sends filter an
        // empty query.
        if(searchContainer != null) {
            SearchView search = searchContainer.findViewById(R.id.mLandSearchView);
            search.setQuery("", true);
        }
    }

    public static String makeTag(Class clazz) {
        return clazz.getSimpleName();
    }

    public static boolean addedFromPopup(String tag) {
        // Compares against the underscore subclasses' names, which is what their instances report
        // as tags; tag must be non-null.
        return tag.equals(makeTag(CarFragment_.class)) || tag.equals(makeTag(LayersObjectsFragment_.class));
    }

    //endregion
}
