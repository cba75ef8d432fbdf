/*
 * Extends OrganizationsFragment to bind its views and put its work on set threads. onCreate
 * registers this instance on its own notifier and loads the hide_all and show_all labels. After
 * the view is created, onViewChanged binds the list, the label and the container, then calls
 * main(). getOrganizations runs on a background executor under the tag "organizationsThread",
 * while setOrganizations and setCheckboxHideOrShowAll run on the UI thread, so a background load
 * can hand its list straight to the view code.
 */
package com.draralor.automap.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draralor.automap.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrganizationsFragment_
    extends OrganizationsFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    /**
     * Notifies only listeners registered during onCreate; onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is current only around init_ and super.onCreate, then the previous one is
        // restored, so registrations stay with this instance.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated only when the superclass supplies no view; the false flag leaves attaching
            // to the container.
            contentView_ = inflater.inflate(R.layout.fragment_organizations, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clears bound views; a new view hierarchy rebinds them through onViewChanged.
        mShowAllOrgsTV = null;
        mOrgsListView = null;
        orgsContainer = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Requires an attached activity, which holds during onCreate.
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        hide_all = resources_.getString(R.string.hide_all);
        show_all = resources_.getString(R.string.show_all);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, so the lookups in onViewChanged succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static OrganizationsFragment_.FragmentBuilder_ builder() {
        return new OrganizationsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mShowAllOrgsTV = ((TextView) hasViews.internalFindViewById(R.id.mShowAllOrgsTV));
        mOrgsListView = ((ListView) hasViews.internalFindViewById(R.id.mOrgsListView));
        orgsContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.orgsContainer));
        // main() comes last because it uses mOrgsListView and the layout's views.
        main();
    }

    @Override
    protected void setOrganizations(final boolean allSelected) {
        // Posts to the UI thread with no delay, so the background getOrganizations can call it
        // safely for the views.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OrganizationsFragment_.super.setOrganizations(allSelected);
            }
        }, 0L);
    }

    @Override
    public void setCheckboxHideOrShowAll(final boolean allChecked) {
        // Also posted to the UI thread, since the label and adapter are touched from adapter
        // callbacks and from onActivityResult.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OrganizationsFragment_.super.setCheckboxHideOrShowAll(allChecked);
            }
        }, 0L);
    }

    @Override
    protected void getOrganizations() {
        // The tag "organizationsThread" matches the cancelAll in OrganizationsFragment.onDestroy.
        // Failures go to the default uncaught handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("organizationsThread", 0L, "") {
            @Override
            public void execute() {
                try {
                    OrganizationsFragment_.super.getOrganizations();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<OrganizationsFragment_.FragmentBuilder_, OrganizationsFragment>
    {
        @Override
        public OrganizationsFragment build() {
            // Builds the subclass with the builder's args.
            OrganizationsFragment_ fragment_ = new OrganizationsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
