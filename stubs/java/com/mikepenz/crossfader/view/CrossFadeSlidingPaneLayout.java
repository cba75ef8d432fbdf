// Stand-in for Crossfader's CrossFadeSlidingPaneLayout: an androidx SlidingPaneLayout that
// cross-fades the two views inside its first child (child 0: full, child 1: mini) as the pane
// opens and closes, and hands the slide events on to the listener it is given. Written from the
// app's callers.
package com.mikepenz.crossfader.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

public class CrossFadeSlidingPaneLayout extends SlidingPaneLayout {

    private PanelSlideListener mPanelSlideListener;

    public CrossFadeSlidingPaneLayout(Context context) {
        super(context);
        init();
    }

    public CrossFadeSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CrossFadeSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The mini view shows while closed, so the closed pane is faded, not dimmed.
        setSliderFadeColor(Color.TRANSPARENT);
        super.setPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                crossFade(slideOffset);
                if (mPanelSlideListener != null)
                    mPanelSlideListener.onPanelSlide(panel, slideOffset);
            }

            @Override
            public void onPanelOpened(View panel) {
                crossFade(1);
                if (mPanelSlideListener != null)
                    mPanelSlideListener.onPanelOpened(panel);
            }

            @Override
            public void onPanelClosed(View panel) {
                crossFade(0);
                if (mPanelSlideListener != null)
                    mPanelSlideListener.onPanelClosed(panel);
            }
        });
    }

    @Override
    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The first layout places the pane without slide events.
        if (changed)
            crossFade(isOpen() ? 1 : 0);
    }

    /**
     * Shows the full view in proportion to the offset (1: open) and the mini view in the rest.
     */
    private void crossFade(float offset) {
        ViewGroup views = (ViewGroup) getChildAt(0);
        View first = views.getChildAt(0);
        View second = views.getChildAt(1);
        first.setAlpha(offset);
        second.setAlpha(1 - offset);
        // A faded-out view must not take the touches meant for the other.
        first.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
        second.setVisibility(offset < 1 ? View.VISIBLE : View.INVISIBLE);
    }
}
