/*
 * Builds and drives the app's side navigation around a map that is always present, and keeps a
 * stack of content fragments shown beside or over it. The constructor places a container frame for
 * those fragments, and setupNavigation then builds the profile header and drawer. On handsets that
 * is a sliding drawer; otherwise it is a full drawer cross-faded with an icon-only mini drawer.
 * navigateToFragment, setFragment and removeFragment change the FragmentManager back stack, whose
 * entry names are fragment tags, and then refresh titles, toolbar icons and container visibility.
 * changeOrientation tears down and rebuilds the layout and navigation while keeping the map
 * fragment and its view state.
 */
package com.draralor.automap.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.draralor.automap.Metrics;
import com.draralor.automap.R;
import com.draralor.automap.User;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.activities.ProfileActivity_;
import com.draralor.automap.graphics.AdvancedPanelSlideListener;
import com.draralor.automap.graphics.MainSlidingPaneLayout;
import com.draralor.automap.network.NetworkUtil;
import com.draralor.automap.profile.CustomPrimaryDrawerItem;
import com.draralor.automap.profile.CustomProfileDrawerItem;
import com.draralor.automap.profile.CustomProfileSettingDrawerItem;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.Utils;
import com.mikepenz.crossfader.Crossfader;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.MiniDrawer;
import com.mikepenz.materialdrawer.interfaces.ICrossfader;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialize.util.UIUtils;

import java.io.File;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;

public class NavigationHelper {
    private static final String LOG_TAG = "NavigationHelper";

    /**
     * Owning activity, used to look up views and resources and to set the toolbar as action bar.
     */
    private MainActivity mActivity;
    /**
     * Fragments behind the drawer items, in drawer order. Index 0 is the map, index 1 is the cars
     * list, and index 2 triggers an extra renderer refresh in fragmentSpecialSetups.
     */
    private BaseFragment[] mFragments;
    /**
     * Its back stack is the only record of which content fragments are open: each entry is named
     * by the tag of the fragment it added.
     */
    private FragmentManager mFragmentManager;

    private Drawer mDrawer;
    /**
     * Icon-only drawer. It stays null in handset mode, and several methods test for null to tell
     * the two layouts apart.
     */
    private MiniDrawer mMiniDrawer;
    private AccountHeader mAccountHeader;
    /**
     * Drawer item of the profile currently in use. createAccountHeader sets it and re-selects it
     * whenever another profile is clicked.
     */
    private IProfile mCurProfile;
    /**
     * Holds the full drawer and the mini drawer. Like mMiniDrawer, it is created only outside
     * handset mode.
     */
    private Crossfader<MainSlidingPaneLayout> mCrossfader;

    /**
     * Set by changeOrientation to whether the map was following a car when the rotation started.
     */
    private boolean rotationInFollowMode = false;

    /**
     * Toggle button next to the mini drawer, found by createCrossfader. setupToolbar switches its
     * icon between menu and back arrow.
     */
    private ImageView mLandToggle;

    private Toolbar mToolbar;
    /**
     * Fragment container used in handset mode and in tablet portrait.
     */
    private ViewGroup mMainContainer;
    /**
     * Fragment container used in tablet landscape, inside the expanded drawer.
     */
    private ViewGroup mLeftsideContainer;

    private MapFragment mMapFragment;

    /**
     * Creates the frame with id container that every content fragment is added to. It goes into
     * the main container on handsets and into the left-side container otherwise, and
     * tabletToLandscape/tabletToPortrait later move this same frame between the two.
     */
    public NavigationHelper(MainActivity activity) {
        mActivity = activity;
        mFragmentManager = mActivity.getFragmentManager();
        mMainContainer = mActivity.findViewById(R.id.mainContainer);
        mLeftsideContainer = mActivity.findViewById(R.id.leftsideContainer);
        FrameLayout frameLayout = new FrameLayout(mActivity);
        frameLayout.setId(R.id.container);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (Utils.inHandsetMode())
            mMainContainer.addView(frameLayout);
        else
            mLeftsideContainer.addView(frameLayout);
    }

    /**
     * Must run before initFragments and before any navigation call, because it sets mFragments,
     * mMapFragment and the drawer objects the other methods use. The header is built first because
     * the drawer builder attaches it. On tablets the full drawer is built as a plain view with
     * buildView and handed to the mini drawer and crossfader. crossFade is called once right away,
     * so the layout begins in the other of its two states.
     */
    public void setupNavigation(BaseFragment fragments[], Toolbar toolbar) {
        mFragments = fragments;
        mMapFragment = (MapFragment) mFragments[0];
        mToolbar = toolbar;
        mAccountHeader = createAccountHeader();
        DrawerBuilder drawerBuilder = createDrawerBuilder();
        if (Utils.inHandsetMode()) {
            mDrawer = drawerBuilder.build();
            // Zero elevation removes the shadow the drawer layout would otherwise cast over the
            // map.
            mDrawer.getDrawerLayout().setDrawerElevation(0);
        } else {
            mDrawer = drawerBuilder.buildView();
            mMiniDrawer = new MiniDrawer().withDrawer(mDrawer);
            mMiniDrawer.withEnableSelectedMiniDrawerItemBackground(true);
            mCrossfader = createCrossfader();
            mCrossfader.crossFade();
            mMiniDrawer.withCrossFader(new CrossfadeWrapper(mCrossfader));
        }
    }

    /**
     * Re-applies the UI for a back stack that already holds entries, as after the activity is
     * recreated. With an empty stack it does nothing.
     */
    public void initFragments() {
        String tag = getLastFragmentTag();
        if (!tag.isEmpty()) {
            if (!Utils.inHandsetMode()) {
                mLeftsideContainer.setVisibility(View.VISIBLE);
                mCrossfader.getCrossFadeSlidingPaneLayout().removeFlingDetection();
            } else
                mMainContainer.setVisibility(View.VISIBLE);
            setupAddedFragment();

            // Every entry except the top one is hidden in one transaction, so only the topmost
            // fragment is visible.
            if (mFragmentManager.getBackStackEntryCount() > 1) {
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                for (int i = 0; i < mFragmentManager.getBackStackEntryCount()-1; i++) {
                    String backStackTag = mFragmentManager.getBackStackEntryAt(i).getName();
                    Fragment fragment = mFragmentManager.findFragmentByTag(backStackTag);
                    ft.hide(fragment);
                }
                ft.commit();
            }
            // The drawer selection comes from the bottom entry, because drawer navigation always
            // starts a fresh stack. When the top is a popup fragment, pos stays 0 and the map item
            // is selected. Example: if the bottom entry's tag matches mFragments[3], pos is 3 and
            // drawer position 4 is selected.
            int pos = 0;
            if (!addedFromPopup(tag)) {
                String backStackTag = mFragmentManager.getBackStackEntryAt(0).getName();
                for (int i = 0; i < mFragments.length; i++) {
                    if (backStackTag.equals(mFragments[i].makeTag())) {
                        pos = i;
                        break;
                    }
                }
            }
            int id = mDrawer.getDrawerItems().get(pos).getIdentifier();
            if (!Utils.inHandsetMode())
                mMiniDrawer.setSelection(id);
            // Drawer positions are one higher than mFragments indexes; the same offset is undone
            // in the item click listener with position-1.
            mDrawer.setSelectionAtPosition(pos+1, false);
        }
    }

    /**
     * Builds the compact account header. It has one item per stored profile, tagged with its
     * ProfileInfo, followed by two setting items: add user and delete user. Those two items carry
     * no tag, and askRemoveProfile relies on that.
     */
    private AccountHeader createAccountHeader() {
        final List<ProfileInfo> profileInfos = ProfilePrefs.getProfiles();
        ProfilePrefs.getProfiles().remove(ProfilePrefs.getCurrentProfile());
        // Two extra slots hold the add and delete items. Example: with 3 profiles the array has 5
        // items, and the settings sit at indexes 3 and 4.
        IProfile[] profiles = new IProfile[profileInfos.size() + 2];
        // Shared by all profile items, so any item's remove action asks about the profile stored
        // in that item's tag.
        CustomProfileDrawerItem.OnRemoveListener onRemoveListener = new CustomProfileDrawerItem.OnRemoveListener() {
            @Override
            public void onRemove(IDrawerItem onClickedDrawerItem) {
                askRemoveProfile(onClickedDrawerItem, profileInfos);
            }
        };
        int counter = 0;
        for(ProfileInfo profileInfo : profileInfos) {
            profiles[counter] = new CustomProfileDrawerItem(onRemoveListener)
                    .withName(profileInfo.getLogin())
                    .withNameShown(true)
                    .withEmail(profileInfo.getServer())
                    .withSelectedColor(Color.parseColor("#4E555B"))
                    .withTextColor(Color.WHITE)
                    .withTag(profileInfo)
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                        @Override
                        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                            // Clicking the current profile does nothing. For any other profile,
                            // the header is set back to mCurProfile and the switch is left to
                            // User.changeProfile.
                            if (drawerItem != mCurProfile) {
                                mAccountHeader.setActiveProfile(mCurProfile);
                                User.getInstance().changeProfile((ProfileInfo) drawerItem.getTag(), mActivity);
                            }
                            return true;
                        }
                    });
            // The item whose ProfileInfo equals the stored current profile becomes mCurProfile. If
            // none matches, the field keeps its earlier value.
            if (profileInfo.equals(ProfilePrefs.getCurrentProfile()))
                mCurProfile = profiles[counter];
            counter++;
        }
        profiles[counter] = new CustomProfileSettingDrawerItem()
                .withName(mActivity.getResources().getString(R.string.profile_add_user))
                .withIcon(R.drawable.ico_adduser)
                .withSelectedColor(Color.parseColor("#4E555B"))
                .withTextColor(Color.WHITE)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // The drawer background is reset before it closes, because it was darkened
                        // while the profile list was open.
                        changeDrawerBackground(false);
                        mDrawer.closeDrawer();

                        ProfileActivity_.intent(mActivity).start();
                        return true;
                    }
                });
        profiles[counter + 1] = new CustomProfileSettingDrawerItem()
                .withName(mActivity.getResources().getString(R.string.profile_del_user))
                .withIcon(R.drawable.ico_delprofile)
                .withSelectedColor(Color.parseColor("#4E555B"))
                .withTextColor(Color.WHITE)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        changeDrawerBackground(false);
                        // This item has no tag, so askRemoveProfile receives a null ProfileInfo
                        // and asks about the current profile.
                        askRemoveProfile(drawerItem, profileInfos);
                        return true;
                    }
                });
        AccountHeaderBuilder accountHeaderBuilder = new AccountHeaderBuilder()
                .withActivity(mActivity)
                .withCompactStyle(true)
                .withAccountHeader(R.layout.custom_profile_header)
                .withTranslucentStatusBar(false)
                .addProfiles(profiles)
                .withProfileImagesVisible(false)
                .withSelectionSecondLineShown(true)
                .withCurrentProfileHiddenInList(true)
                .withOnAccountHeaderSelectionViewClickListener(new AccountHeader.OnAccountHeaderSelectionViewClickListener() {
                    @Override
                    public boolean onClick(View view, IProfile profile) {
                        // The header has not toggled its list yet at this point, so the negated
                        // flag is the state the list is about to enter; the background is darkened
                        // while the list shows.
                        boolean listShown = !mAccountHeader.isSelectionListShown();
                        changeDrawerBackground(listShown);
                        return false;
                    }
                })
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean currentProfile) {
                        // Keeps the mini drawer in step with the header. In handset mode there is
                        // no mini drawer.
                        if (mMiniDrawer != null)
                            mMiniDrawer.onProfileClick();
                        return true;
                    }
                });
        // Sizing the header to the action bar height lines it up with the toolbar next to it.
        accountHeaderBuilder.withHeightPx(UIUtils.getActionBarHeight(mActivity));
        AccountHeader accountHeader = accountHeaderBuilder.build();
        accountHeader.setActiveProfile(mCurProfile);
        return accountHeader;
    }

    /**
     * Builds the drawer. It has one primary item per fragment in mFragments, titled from the
     * navigation_drawer array, with the icon at the same index in images. Clicking an item
     * navigates to the matching fragment.
     */
    private DrawerBuilder createDrawerBuilder() {
        Integer images[] = {
                R.drawable.ic__map,
                R.drawable.ic__list,
                R.drawable.ic__organizations,
                R.drawable.ic__reports,
                R.drawable.ic__layers,
                R.drawable.ic__label,
                R.drawable.ic_info_outline_white
        };
        String titles[] = mActivity.getResources().getStringArray(R.array.navigation_drawer);
        // Fixed at 7 to match the images array. Only the first mFragments.length slots are filled.
        IDrawerItem[] drawerItems = new IDrawerItem[7];
        for(int i=0; i<mFragments.length; i++) {
            drawerItems[i] = new CustomPrimaryDrawerItem().withName(titles[i]).withIcon(images[i])
                    .withSelectedColor(Color.parseColor("#4E555B"))
                    .withSelectedTextColor(Color.WHITE)
                    .withTextColor(Color.WHITE);
        }
        DrawerBuilder drawerBuilder = new DrawerBuilder()
                .withActivity(mActivity)
                .withAccountHeader(mAccountHeader)
                .withSliderBackgroundColorRes(R.color.action_bar_color)
                .addDrawerItems(drawerItems)
                .withTranslucentStatusBar(false)
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View v) {

                    }

                    @Override
                    public void onDrawerClosed(View v) {
                        // If the drawer closes while the profile list is expanded, the list is
                        // collapsed and the background reset, so the drawer reopens on the menu
                        // items.
                        if (mAccountHeader.isSelectionListShown()) {
                            changeDrawerBackground(false);
                            mAccountHeader.toggleSelectionList(mActivity);
                        }
                    }

                    @Override
                    public void onDrawerSlide(View v, float slideOffset) {

                    }
                })
                .withDrawerWidthRes(R.dimen.sliding_pane_width)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View v, int position, IDrawerItem drawerItem) {
                        // In handset mode a click event without a view is reported as unhandled
                        // and does not navigate.
                        if (v == null && Utils.inHandsetMode())
                            return false;
                        Utils.hideSoftKeyboard(mActivity);
                        // Drawer position minus one gives the mFragments index. Example: drawer
                        // position 3 opens mFragments[2].
                        navigateToFragment(position-1);
                        mDrawer.closeDrawer();
                        // In handset mode this always returns true. On tablets the mini drawer's
                        // result is returned, so its selection is updated as well.
                        return mMiniDrawer == null || mMiniDrawer.onItemClick(drawerItem);
                    }
                });
        return drawerBuilder;
    }

    /**
     * Chooses the navigation icon for the current state. In follow-car mode, unless the
     * layers-objects fragment is on top, the home icon and the follow-mode toolbar icon are
     * removed. On handsets the menu icon shows at the root and the back arrow shows deeper in the
     * stack or over a popup fragment. On tablets the toolbar icon is cleared and the side toggle
     * shows menu or back instead.
     */
    private void setupToolbar() {
        if (mMapFragment.isFollowCarMode() && !getLastFragmentTag().equals(BaseFragment.makeTag(LayersObjectsFragment_.class))) {
            if (mActivity.getSupportActionBar() != null)
                mActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
            Toolbar toolbar = mActivity.findViewById(R.id.toolbar_follow_mode);
            if (toolbar != null)
                toolbar.setNavigationIcon(null);
        } else {
            if (Utils.inHandsetMode()) {
                // A single entry added from the drawer still counts as the root here, so the menu
                // icon shows; only a second entry or a popup fragment switches to the arrow.
                if (mFragmentManager.getBackStackEntryCount() <= 1
                        && !addedFromPopup(getLastFragmentTag())) {
                    mToolbar.setNavigationIcon(R.drawable.ic_menu);
                } else {
                    mToolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
                }
                // The toolbar is set again so the action bar picks up the new navigation icon.
                mActivity.setSupportActionBar(mToolbar);
            } else {
                mToolbar.setNavigationIcon(null);
                if (getLastFragmentTag().isEmpty())
                    mLandToggle.setImageResource(R.drawable.ic_menu);
                else
                    mLandToggle.setImageResource(R.drawable.ic_arrow_left_white_24dp);
            }
        }
    }

    /**
     * Needs mMiniDrawer and mDrawer already set. The first pane is the full drawer plus the
     * left-side fragment container, and the second pane is the mini drawer.
     */
    private Crossfader<MainSlidingPaneLayout> createCrossfader() {
        View miniDrawerSlider = mMiniDrawer.build(mActivity);
        miniDrawerSlider.setBackgroundResource(R.color.action_bar_color);
        Crossfader<MainSlidingPaneLayout> result = new Crossfader<>();
        result.withBaseLayout(R.layout.crossfader)
                .withContent(mActivity.findViewById(R.id.mainRoot))
                .withFirst(createOpenedDrawerLayout(mDrawer.getSlider()), mActivity.getResources().getDimensionPixelSize(R.dimen.sliding_pane_width))
                .withSecond(miniDrawerSlider, mActivity.getResources().getDimensionPixelSize(R.dimen.sliding_pane_icons_width))
                .withPanelSlideListener(new AdvancedPanelSlideListener() {
                    @Override
                    public void beforePanelOpening() {
                        // Opening the full pane empties the fragment stack first, removing entries
                        // from the top until getLastFragmentTag returns "".
                        String tag = getLastFragmentTag();
                        while (!tag.isEmpty()) {
                            removeFragment();
                            tag = getLastFragmentTag();
                        }
                    }

                    @Override
                    public void onPanelClosed(View panel) {
                        // Closing the pane collapses an open profile list, as onDrawerClosed does
                        // on handsets.
                        if (mAccountHeader.isSelectionListShown()) {
                            changeDrawerBackground(false);
                            mAccountHeader.toggleSelectionList(mActivity);
                        }
                    }

                    @Override
                    public void beforePanelClosing() { }

                    @Override
                    public void onPanelOpened(View panel) { }

                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {
                    }
                })
                .build();
        // The toggle is part of the crossfader layout, a sibling of the mini drawer view, so it is
        // looked up through that view's parent.
        mLandToggle = ((View) result.getSecond().getParent()).findViewById(R.id.toggle);
        mLandToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no fragment open, the toggle switches the panes. Otherwise it acts as back
                // and pops one fragment.
                if (getLastFragmentTag().isEmpty()) {
                    result.crossFade();
                } else {
                    removeFragment();
                }
            }
        });
        return result;
    }

    /**
     * true gives the darker background used while the profile list is open; false restores the
     * normal drawer colour.
     */
    private void changeDrawerBackground(boolean show) {
        mDrawer.getSlider().setBackgroundResource((show) ? R.color.navigation_bg : R.color.action_bar_color);
    }

    /**
     * Wraps the drawer content in a frame as wide as the sliding pane. A container with id
     * leftsideContainer is stacked on top of it, offset left by the icon column width and 60px
     * down, so fragments shown there leave the mini drawer's icon column uncovered.
     */
    private ViewGroup createOpenedDrawerLayout(RelativeLayout drawerContent) {
        FrameLayout frameLayout = new FrameLayout(mActivity);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                mActivity.getResources().getDimensionPixelSize(R.dimen.sliding_pane_width),
                FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(frameParams);
        FrameLayout layoutContainer = new FrameLayout(mActivity);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                mActivity.getResources().getDimensionPixelSize(R.dimen.sliding_pane_container_width),
                FrameLayout.LayoutParams.MATCH_PARENT);
        containerParams.setMargins(mActivity.getResources().getDimensionPixelSize(R.dimen.sliding_pane_icons_width), 60, 0, 0);
        layoutContainer.setLayoutParams(containerParams);
        layoutContainer.setId(R.id.leftsideContainer);
        frameLayout.addView(drawerContent);
        frameLayout.addView(layoutContainer);
        return frameLayout;
    }

    /**
     * Opens the fragment at the given mFragments index. If it is already on top, only the handset
     * drawer closes. If it is already lower in a non-empty stack, entries are popped down to it.
     * Index 0, the map, clears the whole stack. Any other index starts a fresh stack through
     * setFragment.
     */
    public void navigateToFragment(final int position) {
        // Class.toString gives "class " plus the qualified name, and its last dot segment is the
        // simple name. Example: "class com.draralor.automap.fragments.CarsFragment" yields
        // "CarsFragment".
        String classNames[] = mFragments[position].getClass().toString().split("\\.");
        Metrics.Methods.sendMetric("OnClick Menu", "Item", classNames[classNames.length-1]);

        String tag = mFragments[position].makeTag();
        if (getLastFragmentTag().equals(tag)) {
            if (Utils.inHandsetMode())
                mDrawer.closeDrawer();
            return;
        }

        // This only applies when the fragment is already managed and something is on the stack.
        // That branch returns early, so fragmentSpecialSetups is not run for it.
        boolean popAllFragments = mFragmentManager.findFragmentByTag(tag) != null
                && !getLastFragmentTag().isEmpty();
        if (popAllFragments) {
            while (!getLastFragmentTag().equals(tag))
                removeFragment();
            return;
        } else {
            String topStackTag = getLastFragmentTag();
            if (!topStackTag.isEmpty()) {
                // The fragment being replaced has its search state cleared first.
                BaseFragment topStackFragment = (BaseFragment) mFragmentManager.findFragmentByTag(topStackTag);
                topStackFragment.cleanLandSearch();
            }
            if (position == 0) {
                if (Utils.inHandsetMode()) {
                    // On handsets an animated cars search is removed with its own slide animation,
                    // and the main container is left visible. Otherwise the container is hidden
                    // first so the clearing happens off screen.
                    if (animateFragment(getLastFragmentTag())) {
                        removeFragment();
                    } else {
                        mMainContainer.setVisibility(View.GONE);
                        while (mFragmentManager.getBackStackEntryCount() > 0)
                            removeFragment();
                        setupToolbar();
                    }
                }
                // This runs on every layout and empties whatever the handset branch left, so the
                // map is shown alone.
                while (!getLastFragmentTag().isEmpty())
                    removeFragment();
                mDrawer.closeDrawer();
            } else {
                setFragment(mFragments[position], true);
            }
        }
        fragmentSpecialSetups(position);
    }

    /**
     * Adds a fragment to the container and records it on the back stack. With addToStack set,
     * every fragment already open is removed first, so the new one becomes the only entry.
     * Otherwise it goes on top and the previous top is hidden, and removeFragment shows that one
     * again later.
     */
    public void setFragment(BaseFragment fragment, boolean addToStack) {
        closeMenu();
        if (!Utils.inHandsetMode()) {
            mLeftsideContainer.setVisibility(View.VISIBLE);
            // Fling detection stays off while a fragment is open, so swipes inside the fragment do
            // not slide the panes; setupShownFragment turns it back on when the stack empties.
            mCrossfader.getCrossFadeSlidingPaneLayout().removeFlingDetection();
        } else
            mMainContainer.setVisibility(View.VISIBLE);

        //Prevents showing same fragment twice in a row
        if (getLastFragmentTag().equals(fragment.makeTag()) && !BaseFragment.addedFromPopup(fragment.makeTag()))
            return;

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // Only the cars fragment in search-only mode slides in from the bottom and back out.
        if (animateFragment(fragment.makeTag())) {
            ft.setCustomAnimations(R.animator.slide_from_bottom, R.animator.slide_to_bottom);
        }

        if (addToStack) {
            String tag = getLastFragmentTag();
            // The removals are queued in ft, but each back stack entry is popped right away. This
            // keeps getLastFragmentTag moving down the stack until it returns "".
            while (!tag.isEmpty()) {
                ft.remove(mFragmentManager.findFragmentByTag(tag));
                mFragmentManager.popBackStackImmediate();
                tag = getLastFragmentTag();
            }
            ft.add(R.id.container, fragment, fragment.makeTag());
        } else {
            ft.add(R.id.container, fragment, fragment.makeTag());
            if (mFragmentManager.findFragmentByTag(getLastFragmentTag()) != null)
                ft.hide(mFragmentManager.findFragmentByTag(getLastFragmentTag()));
        }

        ft.commit();
        // The back stack entry is committed separately from the add. Popping it therefore undoes
        // only that empty transaction, which is why removeFragment removes the fragment itself
        // before popping.
        addToBackStack(fragment);

        // Shows the new fragment, sets its title and toolbar, and rebuilds the options menu.
        setupAddedFragment();
    }

    /**
     * Pops the top fragment. It commits the fragment's removal, runs the pending transactions so
     * the removal takes effect, pops the matching back stack entry, and then shows whatever is now
     * on top, or the map. In handset mode with nothing on the stack it only hides the left-side
     * container.
     */
    public void removeFragment() {
        boolean handsetMode = Utils.inHandsetMode();
        if (mFragmentManager.getBackStackEntryCount() == 0 && handsetMode) {
            mLeftsideContainer.setVisibility(View.GONE);
            return;
        }
        String tag = getLastFragmentTag();
        Log.d(LOG_TAG, "removeFragment: getLastFragmentTag() = " + tag);
        BaseFragment fragment = (BaseFragment) mFragmentManager.findFragmentByTag(tag);
        fragment.cleanLandSearch();
        // An animated search fragment also hides the soft keyboard, and it passes true so the
        // handset main container stays visible while the slide-out animation runs.
        boolean isAnimated = animateFragment(fragment.makeTag());
        if (isAnimated) {
            Utils.hideSoftKeyboard(mActivity);
            mFragmentManager.beginTransaction().remove(fragment).commit();
            mFragmentManager.executePendingTransactions();
            mFragmentManager.popBackStackImmediate();
            setupShownFragment(true);
        } else {
            mFragmentManager.beginTransaction().remove(fragment).commit();
            mFragmentManager.executePendingTransactions();
            mFragmentManager.popBackStackImmediate();
            setupShownFragment(false);
            if (handsetMode)
                mActivity.invalidateOptionsMenu();
        }
        setupToolbar();
    }

    /**
     * True only for the cars fragment's tag, and only while that fragment is in search-only mode.
     */
    private boolean animateFragment(String tag) {
        CarsFragment carsFragment = (CarsFragment) mFragments[1];
        return tag.equals(carsFragment.makeTag()) && carsFragment.isForSearchOnly();
    }

    /**
     * Pending transactions are run first so the new entry and fragment are in place. Without that,
     * getLastFragmentTag and findFragmentByTag would still return the previous state.
     */
    private void setupAddedFragment() {
        mFragmentManager.executePendingTransactions();
        String tag = getLastFragmentTag();
        BaseFragment fragment = (BaseFragment) mFragmentManager.findFragmentByTag(tag);
        mFragmentManager.beginTransaction().show(fragment).commit();
        fragment.showTitle();
        setupToolbar();
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Updates the UI after a pop. With an empty stack it returns to the map: drawer position 1 is
     * selected, the fragment title is hidden, and the map's title is shown. On tablets fling
     * detection is turned back on. Otherwise the new top fragment, which may have been hidden, is
     * shown and given its title.
     */
    private void setupShownFragment(boolean keepMainContainerVisibility) {
        int backStackCount = mFragmentManager.getBackStackEntryCount();
        mDrawer.closeDrawer();
        if (backStackCount == 0) {
            mLeftsideContainer.setVisibility(View.GONE);
            hideFragmentTitle();
            mDrawer.setSelectionAtPosition(1);
            if (Utils.inHandsetMode()) {
                // Callers pass true during an animated removal, so the handset main container is
                // not hidden before the slide-out ends.
                if (!keepMainContainerVisibility)
                    mMainContainer.setVisibility(View.GONE);
                mMapFragment.showTitle();
            } else {
                mCrossfader.getCrossFadeSlidingPaneLayout().setFlingDetection();
            }
        } else {
            String lastTag = getLastFragmentTag();
            BaseFragment lastFragment = (BaseFragment) mFragmentManager.findFragmentByTag(lastTag);
            mFragmentManager.beginTransaction().show(lastFragment).commit();
            mFragmentManager.executePendingTransactions();
            lastFragment.showTitle();
            setupToolbar();
        }
    }

    /**
     * Drawer index 2 marks the map's cars renderer so its organization data is refreshed.
     */
    private void fragmentSpecialSetups(int index) {
        if (index == 2)
            mMapFragment.getCarsRenderer().setOrgIsDirty(true);
    }

    /**
     * Moves the fragment frame from the main container into the left-side container. The top
     * fragment's title is posted so it is set after the new layout; in follow-car mode it is not
     * set. An open fragment stays visible: the main container is hidden and the left-side one
     * shown in its place.
     */
    private void tabletToLandscape() {
        View fragmentContainer = mMainContainer.findViewById(R.id.container);
        mMainContainer.removeView(fragmentContainer);
        mLeftsideContainer.removeAllViews();
        mLeftsideContainer.addView(fragmentContainer);
        final BaseFragment fragment = (BaseFragment) mFragmentManager.findFragmentByTag(getLastFragmentTag());
        if (fragment != null && !mMapFragment.isFollowCarMode()) {
            mMainContainer.post(new Runnable() {
                @Override
                public void run() {
                    fragment.showTitle();
                }
            });
        }
        if (mMainContainer.getVisibility() == View.VISIBLE) {
            mMainContainer.setVisibility(View.GONE);
            mLeftsideContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the fragment frame back into the main container, which becomes visible only if the
     * left-side container was showing a fragment.
     */
    private void tabletToPortrait() {
        View fragmentContainer = mLeftsideContainer.findViewById(R.id.container);
        mLeftsideContainer.removeView(fragmentContainer);
        mMainContainer.removeAllViews();
        mMainContainer.addView(fragmentContainer);
        if (mLeftsideContainer.getVisibility() == View.VISIBLE)
            mMainContainer.setVisibility(View.VISIBLE);
        mLeftsideContainer.setVisibility(View.GONE);
    }

    /**
     * Hides the title area of whichever toolbar is in use. That is the follow-mode toolbar while
     * the main toolbar is not visible, and the main toolbar otherwise.
     */
    public void hideFragmentTitle() {
        View title = null;
        if (mToolbar.getVisibility() != View.VISIBLE) {
            Toolbar toolbar = mActivity.findViewById(R.id.toolbar_follow_mode);
            if (toolbar != null)
                title = toolbar.findViewById(R.id.actionBarTitleContainer);
        } else
            title = mToolbar.findViewById(R.id.actionBarTitleContainer);
        if (title != null)
            title.setVisibility(View.GONE);
    }

    /**
     * On tablets, the crossfaded state of the crossfader counts as the open menu, as isMenuOpened
     * shows. Closing and opening each toggle it only when it is in the other state, so repeated
     * calls do nothing.
     */
    public void closeMenu() {
        if (mMiniDrawer == null)
            mDrawer.closeDrawer();
        else if (mMiniDrawer.getCrossFader().isCrossfaded())
            mMiniDrawer.getCrossFader().crossfade();
    }

    public void openMenu() {
        if (mMiniDrawer == null)
            mDrawer.openDrawer();
        else if (!mMiniDrawer.getCrossFader().isCrossfaded())
            mMiniDrawer.getCrossFader().crossfade();
    }

    public boolean isMenuOpened() {
        if (mMiniDrawer == null)
            return mDrawer.isDrawerOpen();
        return mMiniDrawer.getCrossFader().isCrossfaded();
    }

    /**
     * Returns "" when the back stack is empty, otherwise the name of the top entry, which is the
     * tag of the fragment on top. Many methods use "" to mean that only the map is showing.
     */
    public String getLastFragmentTag() {
        int backStackCount = mFragmentManager.getBackStackEntryCount();
        String lastTag = "";
        if (backStackCount > 0)
            lastTag = mFragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
        return lastTag;
    }

    /**
     * The entry is named after the fragment's tag, which lets getLastFragmentTag and
     * findFragmentByTag find it.
     */
    private void addToBackStack(BaseFragment fragment) {
        mFragmentManager.beginTransaction().addToBackStack(fragment.makeTag()).commit();
    }

    /**
     * Makes room for the map while it follows a car. On handsets the fragment container is hidden
     * and the drawer locked closed. On tablets the drawer closes, sliding is disabled and the
     * content margin is set to zero, so the map spans the width otherwise kept for the icon
     * column.
     */
    public void enableFollowCarMode() {
        if (Utils.inHandsetMode()) {
            mMainContainer.setVisibility(View.GONE);
            mDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawer.closeDrawer();
            mCrossfader.getCrossFadeSlidingPaneLayout().removeFlingDetection();
            LinearLayout layout = mCrossfader.getCrossFadeSlidingPaneLayout().findViewById(R.id.content);
            SlidingPaneLayout.LayoutParams lp = (SlidingPaneLayout.LayoutParams) layout.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            layout.setLayoutParams(lp);
        }
    }

    /**
     * Reverses enableFollowCarMode. On tablets the left margin is restored to the icon column
     * width, the main toolbar is restored, and the layers-objects fragment gets its title back if
     * it is on top.
     */
    public void disableFollowCarMode() {
        if (Utils.inHandsetMode()) {
            mDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mCrossfader.getCrossFadeSlidingPaneLayout().setFlingDetection();
            LinearLayout layout = mCrossfader.getCrossFadeSlidingPaneLayout().findViewById(R.id.content);
            SlidingPaneLayout.LayoutParams lp = (SlidingPaneLayout.LayoutParams) layout.getLayoutParams();
            lp.setMargins(mActivity.getResources().getDimensionPixelSize(R.dimen.sliding_pane_icons_width), 0, 0, 0);
            layout.setLayoutParams(lp);
            mActivity.setSupportActionBar(mToolbar);
            if (mActivity.getSupportActionBar() != null) {
                mActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
            if (getLastFragmentTag().equals(BaseFragment.makeTag(LayersObjectsFragment_.class))) {
                BaseFragment fragment = (BaseFragment) mFragmentManager.findFragmentByTag(getLastFragmentTag());
                fragment.showTitle();
            }
        }
        setupToolbar();
    }

    /**
     * On tablets the map always counts as visible. On handsets it counts as visible only while the
     * fragment container over it is not showing.
     */
    public boolean isMapVisible() {
        return !(Utils.inHandsetMode()) || (mMainContainer.getVisibility() != View.VISIBLE);
    }

    /**
     * Rebuilds the screen for a new orientation. The map center, zoom, layers flag, follow state
     * and followed path are captured first, and then the map fragment is detached. The root view
     * is re-parented and the fragment frame moved. The drawer, mini drawer and crossfader are
     * rebuilt with the old selection restored, and the map is re-added and restored after its next
     * layout.
     */
    public void changeOrientation() {
        final boolean landOriented = Utils.isLandscape();

        final IGeoPoint geoPoint = mMapFragment.mapView.getMapCenter();
        final int zoom = mMapFragment.mapView.getZoomLevel();
        final boolean hasLayers = mMapFragment.getLayersEnabled();
        rotationInFollowMode = mMapFragment.isFollowCarMode();
        final Polyline pathPolyline = mMapFragment.getCarsRenderer().getPolyline();
        // The path start is only needed, and only read, when a car is being followed; otherwise
        // null means the path is not restored.
        final GeoPoint startPoint = (rotationInFollowMode) ?
                mMapFragment.getCarsRenderer().getStartPathFollowedCarMarker().getPosition() :
                null;

        if (rotationInFollowMode) {
            String linkedFragmentTag = getLastFragmentTag();
            // In follow mode the layers-objects fragment is removed along with its back stack
            // entry, rather than carried through the rotation.
            if (linkedFragmentTag.equals(BaseFragment.makeTag(LayersObjectsFragment_.class))) {
                Fragment fragment = mFragmentManager.findFragmentByTag(linkedFragmentTag);
                hideFragmentTitle();
                mMainContainer.setVisibility(View.GONE);
                mLeftsideContainer.setVisibility(View.GONE);
                // commitAllowingStateLoss lets these transactions commit even if the activity has
                // already saved its state during the rotation.
                mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                mFragmentManager.popBackStackImmediate();
            }
        }

        // The map fragment is removed so its view is released before the root views are
        // rearranged, and added back to mapContainer further down.
        mFragmentManager.beginTransaction().remove(mMapFragment).commitAllowingStateLoss();
        mFragmentManager.executePendingTransactions();

        View mainRoot = mActivity.findViewById(R.id.mainRoot);
        if (mainRoot != null)
            ((ViewGroup) mainRoot.getParent()).removeAllViews();

        // The main root is detached from its old parent and becomes the only child of the
        // activity's content view.
        ViewGroup androidContent = mActivity.findViewById(android.R.id.content);
        if (androidContent != null) {
            androidContent.removeAllViews();
            androidContent.addView(mainRoot);
        }

        if (landOriented)
            tabletToLandscape();
        else
            tabletToPortrait();

        // The old selection is read before the drawer references are cleared. setupNavigation then
        // builds new objects for the current layout, and the selection is set without firing the
        // click listener.
        int selectedItem = mDrawer.getCurrentSelectedPosition();
        mDrawer = null;
        mMiniDrawer = null;
        mCrossfader = null;
        setupNavigation(mFragments, mToolbar);
        mDrawer.setSelectionAtPosition(selectedItem, false);
        if (mMiniDrawer != null) {
            mMiniDrawer.setSelection(mDrawer.getCurrentSelection());
            mMiniDrawer.updateItem(mDrawer.getCurrentSelection());
        }
        setupToolbar();

        mFragmentManager.beginTransaction().add(R.id.mapContainer, mMapFragment).commitAllowingStateLoss();
        mFragmentManager.executePendingTransactions();

        // The center, zoom, layers and path are applied after the map view has laid out again,
        // which lets the re-added map view restore them.
        mMapFragment.mapView.post(new Runnable() {
            @Override
            public void run() {
                mMapFragment.mapView.getController().setCenter(geoPoint);
                mMapFragment.mapView.getController().setZoom(zoom);

                if (landOriented)
                    mMapFragment.showTitle();
                if (hasLayers) {
                    mMapFragment.getLayerController().setNeedToRedraw(true);
                    mMapFragment.setLayersEnabled();
                    mMapFragment.drawLayers();
                }
                if (startPoint != null)
                    mMapFragment.getCarsRenderer().setPolyline(pathPolyline, startPoint);
            }
        });

        // In portrait, the top fragment's title is set again after the rebuild.
        String lastTag = getLastFragmentTag();
        if (!landOriented && !lastTag.isEmpty()) {
            BaseFragment lastFragment = (BaseFragment) mFragmentManager.findFragmentByTag(lastTag);
            lastFragment.showTitle();
        }
    }

    /**
     * Compares the tag with the simple class names of the car and layers-objects fragments; these
     * fragments are opened from map popups instead of from the drawer.
     */
    private boolean addedFromPopup(String fragmentTag) {
        return fragmentTag.equals(CarFragment_.class.getSimpleName())
                || fragmentTag.equals(LayersObjectsFragment_.class.getSimpleName());
    }

    /**
     * Asks before deleting a profile. A null tag means the delete item was used, and the current
     * profile is removed. After removal, if no remaining profile uses the same server, that
     * server's external data folder is deleted. Removing the current profile switches to the first
     * remaining profile when online, and logs out when offline or when none are left. Removing
     * another profile only drops its header item.
     */
    private void askRemoveProfile(IDrawerItem onClickedDrawerItem, final List<ProfileInfo> profileInfos) {
        final ProfileInfo profileInfo = (ProfileInfo) onClickedDrawerItem.getTag();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
        alertDialog.setTitle(android.R.string.dialog_alert_title);
        String message = (profileInfo == null)
                ? mActivity.getResources().getString(R.string.confirm_remove_current_profile)
                : mActivity.getResources().getString(R.string.confirm_remove_profile, profileInfo.getLogin(), profileInfo.getServer());
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Metrics.Methods.sendMetric("OnClick Log out");
                if (profileInfo == null) {
                    ProfileInfo curProfile = ProfilePrefs.getCurrentProfile();
                    profileInfos.remove(curProfile);
                    ProfilePrefs.saveProfiles(profileInfos);
                    ProfilePrefs.setCurrentProfile(null);
                    if (!haveProfilesOnServer(profileInfos, curProfile.getServer()))
                        removeExternalCarData(curProfile.getServer());
                    if (NetworkUtil.isOnline()) {
                        if (profileInfos.size() > 0) {
                            User.getInstance().changeProfile(profileInfos.get(0), mActivity);
                        } else
                            User.getInstance().logout(mActivity);
                    } else {
                        User.getInstance().logout(mActivity);
                    }
                } else {
                    profileInfos.remove(profileInfo);
                    ProfilePrefs.saveProfiles(profileInfos);
                    if (!haveProfilesOnServer(profileInfos, profileInfo.getServer()))
                        removeExternalCarData(profileInfo.getServer());
                    mAccountHeader.removeProfileByIdentifier(onClickedDrawerItem.getIdentifier());
                }
            }
        });
        alertDialog.setNegativeButton(android.R.string.no, null);
        alertDialog.show();
    }

    /**
     * A linear scan that returns false for an empty list, so deleting the last profile of a server
     * always clears that server's data.
     */
    private boolean haveProfilesOnServer(List<ProfileInfo> profileInfos, String server) {
        for (ProfileInfo profileInfo : profileInfos) {
            if (profileInfo.getServer().equals(server))
                return true;
        }
        return false;
    }

    /**
     * Deletes the server's external directory on an AsyncTask background thread, so file deletion
     * does not block the UI thread.
     */
    private static void removeExternalCarData(final String server) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String path = Utils.getServerExternalDir(server);
                File dir = new File(path);
                Utils.deleteDirectory(dir);

                return null;
            }
        }.execute();
    }

    public boolean isRotationInFollowMode() {
        return rotationInFollowMode;
    }

    /**
     * Adapts the crossfader to the ICrossfader interface the mini drawer calls: crossfade and
     * isCrossfaded map to crossFade and isCrossFaded.
     */
    class CrossfadeWrapper implements ICrossfader {
        private Crossfader mCrossfader;

        public CrossfadeWrapper(Crossfader crossfader) {
            mCrossfader = crossfader;
        }

        @Override
        public void crossfade() {
            mCrossfader.crossFade();
        }

        @Override
        public boolean isCrossfaded() {
            return mCrossfader.isCrossFaded();
        }
    }
}
