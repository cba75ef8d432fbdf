/*
 * Screen listing the groups of one organization from the store, with a checkbox per group and a
 * show all / hide all toggle. getGroups counts the selected groups into mCheckedItemsCount and
 * tells setGroups whether every group shares one state; setGroups then attaches the adapter and
 * sets the toggle text. Each checkbox change and each toggle click updates that count, the group
 * selection, the organization's State and the map statistics, and may call updateOrg. updateOrg
 * reports to the target fragment through onActivityResult. mCheckedItemsCount has to match the
 * number of selected groups for the organization state to be right.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.adapters.GroupsArrayAdapter;
import com.draralor.automap.enums.State;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.stores.Groups;
import com.draralor.automap.stores.Organizations;
import com.draralor.automap.stores.StoreManager;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Отображение групп
 *
 */
public class GroupsFragment extends BaseFragment {

    private static final String LOG_TAG = "GroupsFragment";

    private ListView mListView;

    private GroupsArrayAdapter mGroupsArrayAdapter;

    /**
     * Request code and result codes passed by updateOrg to the target fragment's onActivityResult.
     */
    protected static final int GROUPS_FRAGMENT_ANSWER = 12;
    protected static final int GROUPS_FRAGMENT_CHECKED = 13;
    protected static final int GROUPS_FRAGMENT_CHECKED_ALL = 14;

    private int mCheckedItemsCount = 0;

    private TextView mShowAllGroupsTV;

    private Organization mCurrentOrganization;

    private boolean showAllChecked;

    /**
     * show_all and hide_all are filled from string resources by GroupsFragment_ in onCreate, and
     * newInstance always creates that subclass.
     */
    String show_all;

    String hide_all;

    private List<Group> mGroupList;

    private CompoundButton.OnCheckedChangeListener mItemCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged (CompoundButton buttonView,boolean isChecked){
            Group group = (Group) buttonView.getTag();
            group.setSelected(isChecked);
            // Each call shifts the count by one, so the count stays right only if every callback
            // matches a real change in selection.
            mCheckedItemsCount += isChecked ? 1 : -1;
            setStateForCurrentOrganization();

            // With 3 groups, checking the third one makes the count 3 and sets the toggle to
            // hide_all. Any later change while the toggle shows hide_all flips it back to
            // show_all, for example unchecking one of the 3.
            if (mCheckedItemsCount == mGroupList.size() && !showAllChecked) {
                showAllChecked = true;
                mShowAllGroupsTV.setText(hide_all);
            } else if (showAllChecked) {
                showAllChecked = false;
                mShowAllGroupsTV.setText(show_all);
            }
            // updateOrg runs only when the organization moves to or from having no selected
            // groups: the count reached 0, or went from 0 to 1.
            if (mCheckedItemsCount == 0 || (mCheckedItemsCount == 1 && isChecked)) {
                updateOrg();
            }
            ((FragmentsCallbacks) getActivity()).updateMapStatistics();
        }
    };


    /**
     * Установка состояния выбора текущей организации
     */
    private void setStateForCurrentOrganization() {
        // With 3 groups, a count of 3 gives SELECTED_ALL, 0 gives NOT_SELECTED, and 1 or 2 give
        // SELECTED_NOT_ALL. With an empty list a count of 0 gives SELECTED_ALL, because the first
        // test matches.
        if(mCheckedItemsCount == mGroupList.size()) {
            mCurrentOrganization.setSelected(State.SELECTED_ALL);
        } else if (mCheckedItemsCount == 0) {
            mCurrentOrganization.setSelected(State.NOT_SELECTED);
        } else {
            mCurrentOrganization.setSelected(State.SELECTED_NOT_ALL); //checked not all
        }
    }

    private View.OnClickListener mGroupsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAllChecked = !showAllChecked;
            mShowAllGroupsTV.setText(showAllChecked ? hide_all : show_all);

            //check or uncheck all items
            if ((showAllChecked && (mCheckedItemsCount != mGroupList.size())) || (!showAllChecked && (mCheckedItemsCount != 0))) {
                for (int i = 0; i < mGroupList.size(); i++) {
                    mGroupList.get(i).setSelected(showAllChecked);
                }
                mGroupsArrayAdapter.notifyDataSetChanged();
                ((FragmentsCallbacks) getActivity()).updateMapStatistics();
            }

            mCheckedItemsCount = showAllChecked ? mGroupList.size() : 0;
            setStateForCurrentOrganization();
            updateOrg();

        }
    };

    /**
     * Создание экземпляра фрагмента
     */
    public static GroupsFragment newInstance(String title, Long orgId) {
        // Creates the subclass, which adds view binding, the resource strings, and background or
        // UI-thread wrappers for getGroups, setGroups and updateOrg.
        GroupsFragment fragment = new GroupsFragment_();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putLong("orgId", orgId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Привязка представлений фрагмента
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = view.findViewById(R.id.groupsList);
        mShowAllGroupsTV = view.findViewById(R.id.showAllGroupsCheckBox);
    }

    /**
     * Вызов событий жизненного цикла
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTitle = getArguments().getString("title");
        showTitle();
        // GroupsFragment_ runs getGroups in the background, and setGroups hides this dialog when
        // it finishes.
        showProgressDialog();
        getGroups();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    /**
     * Отмена фоновых задач фрагмента
     */
    @Override
    public void onDestroy() {
        // Cancels tasks tagged groupsThread, the tag GroupsFragment_ gives the getGroups task;
        // updateOrg tasks carry an empty tag and are not cancelled here.
        BackgroundExecutor.cancelAll("groupsThread", true);
        super.onDestroy();
    }

    /**
     * Закрытие фрагмента
     */
    @Override
    public void onDetach() {
        super.onDetach();
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * Получение данных по группе
     */
    protected void getGroups() {
        // Bundle.getLong returns 0 when orgId is missing from the arguments.
        Long orgId = getArguments().getLong("orgId");
        mGroupList = ((Groups) StoreManager.getInstance().getStore(Stores.GROUPS)).getGroupsByOrgId(orgId);
        mCurrentOrganization = ((Organizations) StoreManager.getInstance().getStore(Stores.ORGANIZATIONS)).getById(orgId);

        // For an organization without groups, counting is skipped and setGroups only hides the
        // progress dialog.
        if (mGroupList == null || mGroupList.size() == 0) {
            setGroups(false);
            return;
        }

        boolean isAllEqual = true;
        // isAllEqual becomes false as soon as one group differs from the first. For example,
        // selected states true, true, false give false with a count of 2.
        boolean firstValue = mGroupList.get(0).isSelected();
        mCheckedItemsCount = 0;

        for (int i = 0; i < mGroupList.size(); i++) {
            if (mGroupList.get(i).isSelected() != firstValue) {
                isAllEqual = false;
            }
            if (mGroupList.get(i).isSelected()) {
                // Counted from zero above, so a second load on the same instance does not add
                // onto the old count.
                mCheckedItemsCount++;
            }
        }

        setGroups(isAllEqual);
    }

    /**
     * Заполнение списка групп и состояния переключателя «показать все»
     *
     * @param isAllEqual у всех групп одинаковое состояние выбора
     */
    protected void setGroups(boolean isAllEqual) {
        if (mGroupList != null && mGroupList.size() != 0) {
            mGroupsArrayAdapter = new GroupsArrayAdapter(getActivity(), mGroupList, mItemCheckedChangeListener);
            mListView.setAdapter(mGroupsArrayAdapter);
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // When states are mixed, the toggle text is left as laid out and showAllChecked keeps
            // its previous value.
            if (isAllEqual) {
                if (mGroupList.get(0).isSelected()) {
                    showAllChecked = true;
                    mShowAllGroupsTV.setText(hide_all);
                } else {
                    showAllChecked = false;
                    mShowAllGroupsTV.setText(show_all);
                }
            }
            mShowAllGroupsTV.setOnClickListener(mGroupsListener);
        }

        dismissProgressDialog();
    }

    /**
     * Уведомление целевого фрагмента о состоянии выбора организаций
     */
    public void updateOrg() {
        List<Organization> orgList = ((Organizations) StoreManager.getInstance().getStore(Stores.ORGANIZATIONS)).getAll();
        int checkedCount = 0;
        for (int i = 0; i < orgList.size(); i++) {
            if (orgList.get(i).getSelected() == State.SELECTED_ALL) {
                checkedCount++;
            }
        }

        // Counts organizations whose state is SELECTED_ALL. With 5 organizations, 5 sends
        // CHECKED_ALL; 0, 1 or 4 send CHECKED; 2 or 3 send nothing. An empty organization list
        // sends CHECKED_ALL, since 0 equals the size.
        if (checkedCount == orgList.size()) {
            getTargetFragment().onActivityResult(GROUPS_FRAGMENT_ANSWER, GROUPS_FRAGMENT_CHECKED_ALL, null);
        } else if (checkedCount > 1 && checkedCount != orgList.size() - 1) {
            return;
        } else {
            getTargetFragment().onActivityResult(GROUPS_FRAGMENT_ANSWER, GROUPS_FRAGMENT_CHECKED, null);
        }
    }
}
