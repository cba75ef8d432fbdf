/*
 * Makes LayersFragment load its layers off the main thread: getLayers runs through
 * BackgroundExecutor under the id "groupsLayersThread", and setLayers is handed back to the UI
 * thread through UiThreadExecutor. The root view is kept so internalFindViewById can search it. As
 * in onCreate, the fragment's own notifier is installed around init_, which registers nothing
 * here. onViewCreated then fires that notifier.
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

public final class LayersFragment_
        extends LayersFragment
        implements HasViews {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is installed only for the duration of onCreate and then
        // restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The fixed layout is inflated only when the parent's onCreateView returns no view.
            contentView_ = inflater.inflate(R.layout.fragment_layers, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root makes internalFindViewById return null until the view is created
        // again.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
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
    protected void setLayers() {
        // setLayers touches the ListView and the dialog but is reached from the background task,
        // so its body is queued on the UI thread with zero delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches the parent's setLayers and avoids re-entering
                // this override.
                LayersFragment_.super.setLayers();
            }
        }, 0L);
    }

    @Override
    protected void getLayers() {
        // The id "groupsLayersThread" matches the cancelAll call in LayersFragment.onDestroy. It
        // has zero delay and an empty serial.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("groupsLayersThread", 0L, "") {
            @Override
            public void execute() {
                try {
                    LayersFragment_.super.getLayers();
                } catch (Throwable e) {
                    // Any failure in the store lookup is passed to the default uncaught-exception
                    // handler for the current background thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, LayersFragment> {

        @Override
        public LayersFragment build() {
            // The builder creates this subclass, so the threading overrides apply to built
            // instances.
            LayersFragment_ fragment_ = new LayersFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
