/*
 * Subclass of GroupsFragment that inflates fragment_groups when the superclass gives no view,
 * loads the show all and hide all strings in onCreate, and moves work between threads. getGroups
 * and updateOrg run their superclass bodies on BackgroundExecutor, and setGroups posts its
 * superclass body to the UI thread. As a result, store reads happen off the main thread while the
 * list and toggle are set on it. Throwables from the background tasks are handed to the default
 * uncaught exception handler.
 */
package com.draralor.automap.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draralor.automap.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GroupsFragment_ extends GroupsFragment
        implements HasViews {

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, GroupsFragment> {
        @Override
        public GroupsFragment build() {
            GroupsFragment_ fragment_ = new GroupsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_groups, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // init_ reads resources through getActivity(), so the fragment must already be attached
        // when onCreate runs.
        Resources resources_ = getActivity().getResources();
        show_all = resources_.getString(R.string.show_all);
        hide_all = resources_.getString(R.string.hide_all);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    protected void setGroups(final boolean isAllEqual) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Posted with an empty id and no delay; the superclass body sets the ListView
                // adapter and the toggle text, which is done on the UI thread.
                GroupsFragment_.super.setGroups(isAllEqual);
            }
        }, 0);
    }

    @Override
    protected void getGroups() {
        // Tagged groupsThread so that onDestroy in GroupsFragment can cancel this task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("groupsThread", 0, "") {
            @Override
            public void execute() {
                try {
                    GroupsFragment_.super.getGroups();
                } catch (Throwable e) {
                    // Passing the throwable to the default handler makes a failure behave as an
                    // uncaught exception instead of ending silently on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void updateOrg() {
        // Unlike getGroups, this task has an empty id, so cancelAll with groupsThread in onDestroy
        // does not stop it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    GroupsFragment_.super.updateOrg();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
