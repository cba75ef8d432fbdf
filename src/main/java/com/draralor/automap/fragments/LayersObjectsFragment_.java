/*
 * A concrete subclass, created by LayersObjectsFragment.newInstance, that supplies the layout,
 * copies the fragment arguments into mMainLayerId and mObjectIndex, binds the view fields and
 * moves some methods onto other threads. In onCreate it registers itself with its own
 * OnViewChangedNotifier, so when onViewCreated fires, onViewChanged looks up the views and then
 * runs main(). loadIconsAndShow goes to a background executor under the id that onDestroy cancels,
 * while setSliderSettings and addImageToSlider are posted to the UI thread. FragmentBuilder_
 * offers another way to build it, using the same argument keys.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.draralor.automap.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

public final class LayersObjectsFragment_ extends LayersObjectsFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Argument keys shared by newInstance, FragmentBuilder_ and injectFragmentArguments_.
     */
    public static final String M_MAIN_LAYER_ID_ARG = "mainLayerId";
    public static final String M_OBJECT_INDEX_ARG = "objectIndex";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier while init_ runs, so registerOnViewChangedListener
        // attaches to it, and restores the previous one after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null before onCreateView and after onDestroyView, while contentView_ is unset. The
     * cast is unchecked, so a wrong view type fails only when the caller assigns it.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_layers_objects only when the parent class returns no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_layers_objects, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        layersList = null;
        objectNameField = null;
        layerInfoTable = null;
        slider = null;
        scrollView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are read before super.onCreate, so both fields are set before any view is
        // created.
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged, which binds the views and runs main(), after the base class has
        // handled the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, LayersObjectsFragment> {

        @Override
        public LayersObjectsFragment build() {
            LayersObjectsFragment_ fragment_ = new LayersObjectsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Stored with putSerializable to match the getSerializable read. A null id is still stored
         * under the key and later sets mMainLayerId to null.
         */
        public FragmentBuilder_ mMainLayerId(Long mainLayerId) {
            args.putSerializable(M_MAIN_LAYER_ID_ARG, mainLayerId);
            return this;
        }

        public FragmentBuilder_ mObjectIndex(int objectIndex) {
            args.putInt(M_OBJECT_INDEX_ARG, objectIndex);
            return this;
        }
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        layersList = (LinearLayout) hasViews.internalFindViewById(R.id.layersList);
        objectNameField = (TextView) hasViews.internalFindViewById(R.id.objectNameField);
        layerInfoTable = (TableLayout) hasViews.internalFindViewById(R.id.layerInfoTable);
        slider = (SliderLayout) hasViews.internalFindViewById(R.id.slider);
        scrollView = (ScrollView) hasViews.internalFindViewById(R.id.scrollView);
        // main() runs only after all five view fields are assigned, because it reads them.
        main();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // A key missing from the bundle leaves its field at the default: null for mMainLayerId
            // and 0 for mObjectIndex.
            if (args_.containsKey(M_MAIN_LAYER_ID_ARG)) {
                mMainLayerId = (Long) args_.getSerializable(M_MAIN_LAYER_ID_ARG);
            }
            if (args_.containsKey(M_OBJECT_INDEX_ARG)) {
                mObjectIndex = args_.getInt(M_OBJECT_INDEX_ARG);
            }
        }
    }

    @Override
    public void setSliderSettings(final int countOfPhotos) {
        // Posted to the UI thread with no delay, because the base method changes the slider's
        // visibility and auto-cycling.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LayersObjectsFragment_.super.setSliderSettings(countOfPhotos);
            }
        }, 0L);
    }

    @Override
    public void addImageToSlider(final DefaultSliderView sliderView) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LayersObjectsFragment_.super.addImageToSlider(sliderView);
            }
        }, 0L);
    }

    @Override
    public void loadIconsAndShow(final JSONObject object) {
        // The task id matches the one cancelled in onDestroy. Any Throwable from the base method
        // goes to the default uncaught-exception handler.
        BackgroundExecutor.execute(
                new BackgroundExecutor.Task("layersObjectsIconsLoadingThread", 0L, "") {
                    @Override
                    public void execute() {
                        try {
                            LayersObjectsFragment_.super.loadIconsAndShow(object);
                        } catch (Throwable e) {
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }
                });
    }

}
