/*
 * Adds view binding and thread routing on top of TagsFragment. During onCreate it briefly installs
 * its own OnViewChangedNotifier so that init_ registers this fragment as a listener. onViewCreated
 * then fires that notifier, and onViewChanged fetches three widgets by id from contentView_ and
 * calls main(). setTags and reportException are moved to the UI thread, while getTags and
 * countChecked run on BackgroundExecutor, with any throwable sent to the default uncaught
 * exception handler. onDestroyView clears the view and the widgets, and builder() produces
 * instances with the builder's arguments attached.
 */
package com.draralor.automap.fragments;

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

public final class TagsFragment_
    extends TagsFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier so the static registration inside init_ attaches this
        // fragment to it rather than to whatever notifier was current. The previous notifier is
        // restored after super.onCreate, so the swap never outlives this call.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // contentView_ is null before onCreateView and again after onDestroyView, so lookups in
        // those windows return null rather than throwing.
        View view = contentView_;
        if (view == null) {
            return null;
        }
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException
        // where the caller assigns the result.
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the superclass wins. The layout is inflated only when the superclass
        // returns null, with attachToRoot false because the fragment framework attaches the
        // returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_tags, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view and the three bound widgets releases the old hierarchy. They stay null
        // until the next onCreateView and onViewChanged bind fresh ones.
        contentView_ = null;
        toggleAllTags = null;
        mTagsListView = null;
        tagsContainer = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass's onViewCreated, so view binding and the main() call in
        // onViewChanged happen last.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static TagsFragment_ .FragmentBuilder_ builder() {
        return new TagsFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toggleAllTags = ((TextView) hasViews.internalFindViewById(R.id.toggleAllTags));
        mTagsListView = ((ListView) hasViews.internalFindViewById(R.id.mTagsListView));
        tagsContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.tagsContainer));
        // main() runs only after all three fields are assigned; any of them is null if the layout
        // lacks that id.
        main();
    }

    @Override
    protected void setTags() {
        // Hands the superclass's setTags to the UI thread with zero delay, whichever thread calls
        // this override.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TagsFragment_.super.setTags();
            }
        }, 0L);
    }

    @Override
    protected void reportException(final Exception e) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TagsFragment_.super.reportException(e);
            }
        }, 0L);
    }

    @Override
    protected void getTags() {
        // The superclass's getTags runs off the UI thread as a task with the id tagsThread and no
        // delay, whereas countChecked below uses an empty id.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("tagsThread", 0L, "") {


            @Override
            public void execute() {
                try {
                    TagsFragment_.super.getTags();
                } catch (Throwable e) {
                    {
                        // Any Throwable, Errors included, goes to the process-wide default
                        // uncaught exception handler, reported against the worker thread.
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        });
    }

    @Override
    void countChecked() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    TagsFragment_.super.countChecked();
                } catch (Throwable e) {
                    {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<TagsFragment_.FragmentBuilder_, TagsFragment>
    {


        @Override
        public TagsFragment build() {
            // Returns the subclass typed as TagsFragment, so callers get the view binding and
            // thread routing above. args is the argument bundle the builder accumulated.
            TagsFragment_ fragment_ = new TagsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
