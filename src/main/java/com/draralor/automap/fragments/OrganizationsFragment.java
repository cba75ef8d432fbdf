/*
 * Lists the organizations from the organizations store with checkboxes and a show-all or hide-all
 * label. It restores its list, scroll state and label flag from the system bundle, or failing that
 * from the activity's saved-states map keyed by makeTag(). If neither holds a list, it reloads
 * from the store. Tapping a row opens GroupsFragment with this fragment as the target, and the
 * returned result code sets the label and refreshes the map statistics. On tablets the search
 * field is pinned in searchContainer; on handsets it lives in the action bar. Configuration
 * changes move the query between the two.
 */
package com.draralor.automap.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.draralor.automap.R;
import com.draralor.automap.adapters.CheckBoxListListener;
import com.draralor.automap.adapters.OrganizationsArrayAdapter;
import com.draralor.automap.enums.State;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Utils;
import com.draralor.automap.utils.service.OrgCars;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;

public class OrganizationsFragment extends BaseFragment {
	private static final String LOG_TAG = "OrganizationsFragment";
	/**
	 * Bound by OrganizationsFragment_.onViewChanged and cleared in its onDestroyView.
	 */
	ListView mOrgsListView;
	/**
	 * Label texts loaded from resources in OrganizationsFragment_.init_.
	 */
	String hide_all, show_all;
	TextView mShowAllOrgsTV;
	LinearLayout orgsContainer;

	/**
	 * Scroll state written to the bundles and applied by setListViewPosition.
	 */
	private Parcelable mListViewState;
	private ArrayList<Organization> mOrgsList;
	/**
	 * True when every organization counts as fully selected; the label then shows hide_all,
	 * otherwise show_all.
	 */
	private boolean mShowAllChecked = true;
	private OrganizationsArrayAdapter mOrgArrayAdapter;
	/**
	 * Host activity cast in main(). main runs from onViewCreated, which precedes
	 * onActivityCreated, so this is set by the time onActivityCreated uses it.
	 */
	private FragmentsCallbacks mCallbacks;

	public static OrganizationsFragment newInstance() {
		// Returns the subclass so that views get bound and the load and UI updates run on their
		// set threads.
		return new OrganizationsFragment_();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// добавлять в меню соответствующие элементы
		setHasOptionsMenu(true);
	}

	/**
	 * Called from OrganizationsFragment_.onViewChanged once the views are bound.
	 */
	public void main() {
		mTitle = getString(R.string.fragment_organizations);
		showTitle();

		searchContainer = getView().findViewById(R.id.searchContainer);

		// The host activity must implement FragmentsCallbacks, or this cast throws
		// ClassCastException.
		mCallbacks = (FragmentsCallbacks) getActivity();

		mOrgsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				saveListViewPosition();

				CheckBox orgName = view.findViewById(R.id.checkBoxOrgName);
				// The row's hidden id text must be numeric, or parseLong throws
				// NumberFormatException.
				String textOrgId = ((TextView) view.findViewById(R.id.textOrgId)).getText().toString();

				Long orgId = Long.parseLong(textOrgId);
				GroupsFragment fragment = GroupsFragment.newInstance(orgName.getText().toString(), orgId);

				// The request code is the one onActivityResult checks for.
				fragment.setTargetFragment(OrganizationsFragment.this, GroupsFragment.GROUPS_FRAGMENT_ANSWER);

				mCallbacks.getNavigationHelper().setFragment(fragment, false);
			}
		});

		// если на планшете, тогда закрепить поле поиска на экране
		if (!Utils.inHandsetMode()) {
			searchContainer.setVisibility(View.VISIBLE);
			SearchView landSearchView = searchContainer.findViewById(R.id.mLandSearchView);

			configureLandSearch(landSearchView, getString(R.string.search_hint_orgs));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Falls back to the bundle that onDestroy left in the activity's map, for a fragment
		// recreated while the activity lived on.
		if (savedInstanceState == null)
			savedInstanceState = mCallbacks.getSavedStates().getBundle(makeTag());

		// A bundle saved before the load ended holds no list; the organizations are loaded then.
		if (savedInstanceState != null && savedInstanceState.getParcelableArrayList("mOrgsList") != null) {
			mOrgsList = savedInstanceState.getParcelableArrayList("mOrgsList");
			mListViewState = savedInstanceState.getParcelable("mListViewState");
			// Restores without reloading.
			setOrganizations(savedInstanceState.getBoolean("mShowAllChecked"));
		} else {
			// getOrganizations loads off the UI thread, and setOrganizations later dismisses this
			// dialog.
			showProgressDialog();
			getOrganizations();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// если телефон, тогда прикрепить поле поиска к ActionBar
		if (!Utils.inHandsetMode())
			return;

		// Only reached in handset mode; the tablet layout keeps its own hint set in main().
		mSearchItem.setTitle(R.string.search_hint_orgs);
		mSearchView.setQueryHint(getString(R.string.search_hint_orgs));

		SearchView landSearchView = searchContainer
				.findViewById(R.id.mLandSearchView);

		// проверка на заполненность searchView (например, при смене ориентации)
		String query = landSearchView.getQuery().toString();
		if (!query.isEmpty()) {
			mSearchItem.expandActionView();
			mSearchView.setQuery(query, true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		boolean inHandsetMode = Utils.inHandsetMode();
		// The options menu, and so the action-bar search, exists only in handset mode.
		setHasOptionsMenu(inHandsetMode);

		if (inHandsetMode) {
			getActivity().invalidateOptionsMenu();
			searchContainer.setVisibility(View.GONE);
		} else {
			searchContainer.setVisibility(View.VISIBLE);
			if (mSearchView != null) {
				final SearchView landSearchView = searchContainer
						.findViewById(R.id.mLandSearchView);

				final String actionQuery = mSearchView.getQuery().toString();

				// Reconfigures the pinned field only when its hint differs, so an already set up
				// field is left alone.
				if (!getString(R.string.search_hint_orgs).equals(landSearchView.getQueryHint()))
					configureLandSearch(landSearchView, getString(R.string.search_hint_orgs));

				// Posted to the view's queue, so the query is set after the current work finishes;
				// true also submits it.
				landSearchView.post(new Runnable() {
					@Override
					public void run() {
						landSearchView.setQuery(actionQuery, true);
					}
				});

				// Collapses the action-bar search so the query is shown only in the pinned field.
				mSearchItem.collapseActionView();
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// если вьюшка удалена, тогда выйти из работы
		if (getActivity() == null)
			return;

		// если !hidden, тогда надо перерисовать список компаний
		if (!hidden) {
			// Redraws rows whose checks may have changed while hidden and re-attaches the toggle
			// listener.
			mOrgArrayAdapter.notifyDataSetChanged();
			mShowAllOrgsTV.setOnClickListener(organizationListener);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		dismissProgressDialog();

		if (mOrgsListView != null && mOrgsListView.getAdapter() != null)
			((BaseAdapter) mOrgsListView.getAdapter()).notifyDataSetChanged();

		mShowAllOrgsTV.setOnClickListener(organizationListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		dismissProgressDialog();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only replies from GroupsFragment count; CHECKED_ALL sets the label to hide_all and any
		// other code sets it to show_all.
		if (requestCode == GroupsFragment.GROUPS_FRAGMENT_ANSWER) {
			// при возврате все элементы выбраны
			setCheckboxHideOrShowAll(resultCode == GroupsFragment.GROUPS_FRAGMENT_CHECKED_ALL);

			mCallbacks.updateMapStatistics();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		saveListViewPosition();

		// The same three keys are read back in onActivityCreated.
		outState.putParcelable("mListViewState", mListViewState);
		outState.putParcelableArrayList("mOrgsList", mOrgsList);
		outState.putBoolean("mShowAllChecked", mShowAllChecked);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops a pending load tagged organizationsThread, whether or not a list was loaded.
		BackgroundExecutor.cancelAll("organizationsThread", true);

		// With nothing loaded, a stale saved entry is removed so the next instance reloads from
		// the store.
		if (mOrgsList == null || mOrgsList.isEmpty()) {
			if (mCallbacks.getSavedStates().containsKey(makeTag()))
				mCallbacks.getSavedStates().remove(makeTag());

			return;
		}

		saveListViewPosition();

		Bundle b = new Bundle();
		b.putParcelableArrayList("mOrgsList", mOrgsList);
		b.putParcelable("mListViewState", mListViewState);
		b.putBoolean("mShowAllChecked", mShowAllChecked);

		// Kept in the activity's map so the state outlives this fragment; onActivityCreated reads
		// it back under the same tag.
		mCallbacks.getSavedStates().putBundle(makeTag(), b);
	}

	private void saveListViewPosition() {
	}

	private void setListViewPosition() {
		// Scroll is restored only when a state was saved.
		if (mListViewState != null)
			mOrgsListView.onRestoreInstanceState(mListViewState);
	}

	protected void getOrganizations() {
		new OrgCars().countUp();
		// создать ArrayList<Organization> из существующих Organization
		mOrgsList = (ArrayList<Organization>) StoreManager.getInstance().getStore(Stores.ORGANIZATIONS).getAll();
		
		boolean showAllChecked = true;
		// Stops at the first organization not SELECTED_ALL; for three organizations where the
		// second is partial the flag becomes false. An empty list leaves it true.
		for (Organization org : mOrgsList) {
			if (org.getSelected() != State.SELECTED_ALL) {
				showAllChecked = false;
				break;
			}
		}
		
		setOrganizations(showAllChecked);
	}

	protected void setOrganizations(boolean showAllChecked) {
		// Each call builds a new adapter over mOrgsList and replaces the old one.
		mOrgArrayAdapter = new OrganizationsArrayAdapter(getActivity(), mOrgsList);
		mOrgsListView.setAdapter(mOrgArrayAdapter);
		mOrgsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		mOrgArrayAdapter.notifyDataSetChanged();

		// Checking every row sets the flag true and any other check sets it false; both refresh
		// the map statistics.
		mOrgArrayAdapter.setCheckBoxListListeners(new CheckBoxListListener() {

			@Override
			public void onCheckedAll() {
				setCheckboxHideOrShowAll(true);
				mCallbacks.updateMapStatistics();
			}

			@Override
			public void onCheck() {
				setCheckboxHideOrShowAll(false);
				mCallbacks.updateMapStatistics();
			}

		});

		mShowAllChecked = showAllChecked;
		// инициализация кнопки, в зависимости от значения mShowAllChecked извне
		String text = showAllChecked ? hide_all : show_all;
		mShowAllOrgsTV.setText(text);

		setListViewPosition();

		// Closes the dialog shown before the load.
		dismissProgressDialog();
	}

	/**
	 * Flips mShowAllChecked and asks the adapter to check or uncheck every row to match.
	 */
	private View.OnClickListener organizationListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					mShowAllChecked = !mShowAllChecked;
					
					mOrgArrayAdapter.toggleCheckBoxes(mShowAllChecked);
					
					return null;
				}
			}.execute();

		}
	};

	public void setCheckboxHideOrShowAll(boolean allChecked) {
		mShowAllChecked = allChecked;
		String text = allChecked ? hide_all : show_all;
		mShowAllOrgsTV.setText(text);
		mOrgArrayAdapter.notifyDataSetChanged();
	}

	@Override
	public void filter(String strFilter) {
		// The adapter is null until the first setOrganizations, so an earlier query is ignored.
		if (mOrgArrayAdapter != null)
			mOrgArrayAdapter.getFilter().filter(strFilter);
	}
}
