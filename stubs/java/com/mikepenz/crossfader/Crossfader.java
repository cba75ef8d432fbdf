// Stand-in for Crossfader: puts the content into a CrossFadeSlidingPaneLayout inflated from the
// base layout, with the first (full) and second (mini) views under the pane, and opens or closes
// the pane to cross-fade them. Written from the app's callers. Having no R of its own, it finds
// the base layout's parts by position: root child 0 holds the first and second containers (in
// that order), root child 1 takes the content.
package com.mikepenz.crossfader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.mikepenz.crossfader.view.CrossFadeSlidingPaneLayout;

public class Crossfader<T extends CrossFadeSlidingPaneLayout> {

    private int mBaseLayout;
    private View mContent;
    private View mFirst;
    private int mFirstWidth;
    private View mSecond;
    private int mSecondWidth;
    private SlidingPaneLayout.PanelSlideListener mPanelSlideListener;
    private T mCrossFadeSlidingPaneLayout;

    public Crossfader<T> withBaseLayout(int baseLayout) {
        mBaseLayout = baseLayout;
        return this;
    }

    public Crossfader<T> withContent(View content) {
        mContent = content;
        return this;
    }

    public Crossfader<T> withFirst(View first, int width) {
        mFirst = first;
        mFirstWidth = width;
        return this;
    }

    public Crossfader<T> withSecond(View second, int width) {
        mSecond = second;
        mSecondWidth = width;
        return this;
    }

    public Crossfader<T> withPanelSlideListener(SlidingPaneLayout.PanelSlideListener listener) {
        mPanelSlideListener = listener;
        return this;
    }

    @SuppressWarnings("unchecked")
    public Crossfader<T> build() {
        ViewGroup parent = (ViewGroup) mContent.getParent();
        int index = parent.indexOfChild(mContent);
        parent.removeView(mContent);
        mCrossFadeSlidingPaneLayout = (T) LayoutInflater.from(mContent.getContext())
                .inflate(mBaseLayout, parent, false);
        parent.addView(mCrossFadeSlidingPaneLayout, index);

        ViewGroup panel = (ViewGroup) mCrossFadeSlidingPaneLayout.getChildAt(0);
        panel.getLayoutParams().width = mFirstWidth;
        ViewGroup first = (ViewGroup) panel.getChildAt(0);
        first.getLayoutParams().width = mFirstWidth;
        first.addView(mFirst, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup second = (ViewGroup) panel.getChildAt(1);
        second.getLayoutParams().width = mSecondWidth;
        second.addView(mSecond, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The content leaves the mini view uncovered while the pane is closed.
        ViewGroup content = (ViewGroup) mCrossFadeSlidingPaneLayout.getChildAt(1);
        ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).leftMargin = mSecondWidth;
        content.addView(mContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mCrossFadeSlidingPaneLayout.setPanelSlideListener(mPanelSlideListener);
        return this;
    }

    public View getSecond() {
        return mSecond;
    }

    public T getCrossFadeSlidingPaneLayout() {
        return mCrossFadeSlidingPaneLayout;
    }

    /**
     * Opens the pane (full view) when it is closed, closes it (mini view) when it is open.
     */
    public void crossFade() {
        if (mCrossFadeSlidingPaneLayout.isOpen())
            mCrossFadeSlidingPaneLayout.closePane();
        else
            mCrossFadeSlidingPaneLayout.openPane();
    }

    public boolean isCrossFaded() {
        return mCrossFadeSlidingPaneLayout.isOpen();
    }
}
