/*
 * Wraps GroupsLayersFragment with the AndroidAnnotations runtime, inflating fragment_groups_layers
 * when the base class supplies no view, and moves loading between threads. getLayers runs the base
 * load as a BackgroundExecutor task with id groupsLayersThread, the id that the base onDestroy
 * cancels. The base load then calls setLayers, which here hands the base setLayers to the UI
 * thread. Store reads therefore happen off the main thread, and the list and panels are updated on
 * it.
 */
package com.draralor.automap.fragments;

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

public final class GroupsLayersFragment_ extends GroupsLayersFragment implements HasViews{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap lasts only for init_ and the base onCreate, so listeners registered in that
        // window attach to this instance's notifier; the previous one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_groups_layers, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<GroupsLayersFragment_.FragmentBuilder_, GroupsLayersFragment> {

        @Override
        public GroupsLayersFragment build() {
            GroupsLayersFragment_ fragment_ = new GroupsLayersFragment_();
            // args is the bundle collected by FragmentBuilder; it becomes the new fragment's
            // arguments.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

    public static GroupsLayersFragment_.FragmentBuilder_ builder() {
        return new GroupsLayersFragment_.FragmentBuilder_();
    }


    @Override
    protected void setLayers() {
        // Runs the base view update on the UI thread, whichever thread calls this, with no delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GroupsLayersFragment_.super.setLayers();
            }
        }, 0L);
    }


    @Override
    protected void getLayers() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("groupsLayersThread", 0L, "") {
            @Override
            public void execute() {
                try {
                    GroupsLayersFragment_.super.getLayers();
                } catch (Throwable e) {
                    // A failure in the load goes to the default uncaught exception handler instead
                    // of being lost on the worker thread; setLayers is then not reached.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
