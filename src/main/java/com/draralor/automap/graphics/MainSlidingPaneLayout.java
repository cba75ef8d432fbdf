/*
 * Sliding pane that moves only on recognized horizontal flings or on explicit openPane and
 * closePane calls, notifying an AdvancedPanelSlideListener before opens and closes. Each
 * constructor builds a GestureDetector around FlingListener, and both onInterceptTouchEvent and
 * onTouchEvent feed events only to it, so the base class's dragging never runs. FlingListener
 * judges where a fling started, measured against child 0 and child 1, fires the matching
 * before-callback itself and then calls the base open or close. setPanelSlideListener passes every
 * listener to the base class and also keeps advanced ones for these callbacks.
 */
package com.draralor.automap.graphics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.mikepenz.crossfader.view.CrossFadeSlidingPaneLayout;

/**
 * Наследник стандартной сдвигающейся панели
 * Реализует закрытие панели при свайпе влево
 * Добавляет реализацию коллбэка на открытие и закрытие панели
 * В дополнение к прячет возможность тачем изменять положение панели
 */

public class MainSlidingPaneLayout extends CrossFadeSlidingPaneLayout {

    private static final String LOG_TAG = "MainSlidingPaneLayout";
    /**
     * Null after removeFlingDetection. Both touch handlers then return false, so the layout
     * neither intercepts nor consumes any touch.
     */
    private GestureDetector flingDetector;
    /**
     * Set only when the listener passed to setPanelSlideListener implements
     * AdvancedPanelSlideListener. A later plain listener leaves the earlier value in place.
     */
    private AdvancedPanelSlideListener mSlideListener;

    /**
     * Наследует конструкторы как у стандартной панели
     */
    public MainSlidingPaneLayout(Context context) {
        super(context);
        setFlingDetection();
    }

    public MainSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlingDetection();
    }

    public MainSlidingPaneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFlingDetection();
    }

    //Включение и отключение распознавания свайпа
    public void setFlingDetection() {
        // Each constructor calls this. Calling it again after removeFlingDetection turns fling
        // handling back on with a fresh detector.
        flingDetector = new GestureDetector(getContext(), new FlingListener());
    }

    public void removeFlingDetection() {
        flingDetector = null;
    }

    @Override
    public void setPanelSlideListener(SlidingPaneLayout.PanelSlideListener listener) {
        // The base class receives every listener, advanced or not, so its own slide callbacks
        // still arrive.
        super.setPanelSlideListener(listener);
        if (listener instanceof AdvancedPanelSlideListener) {
            mSlideListener = (AdvancedPanelSlideListener) listener;
        }
    }

    /**
     * Изначальный запрет на изменение положения панели перемещением
     * Впоследствии становится возможным при помощи полноценного GestureDetector, реализованного ниже
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The base implementation is never called, so its drag handling is bypassed. An event is
        // taken from the children only when the detector reports it handled.
        return flingDetector != null && flingDetector.onTouchEvent(ev);
    }

    /**
     * Добавлено событие открытия панели
     */
    @Override
    public boolean openPane() {
        // For opens requested through this method, beforePanelOpening fires before the base open
        // starts.
        if (mSlideListener != null)
            mSlideListener.beforePanelOpening();

        return super.openPane();
    }

    /**
     * Добавлено событие закрытия панели
     */
    @Override
    public boolean closePane() {
        if (mSlideListener != null)
            mSlideListener.beforePanelClosing();

        return super.closePane();
    }

    //Необходим для закрытия панели
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that reach the layout itself go only to the detector; without the detector every
        // touch returns false.
        return (flingDetector != null && flingDetector.onTouchEvent(ev));
    }

    //Реализация слушателя свайпа
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {

            // Both deltas are in pixels, measured from the down event that began the gesture to
            // the event that ended the fling; a negative diffX means a leftward fling.
            float diffY = event2.getY() - event1.getY();
            float diffX = event2.getX() - event1.getX();

            float startFlingX = event1.getX();

            // Only mostly horizontal flings act, and the horizontal distance must exceed 50 px and
            // the horizontal speed 20 px/s. Example: diffX -120, diffY 30 and velocityX -800 pass
            // every test, and the fling is leftward.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > 50 && Math.abs(velocityX) > 20) {
                    if (diffX < 0 && isOpen()) {
                        if (inCloseZone(startFlingX)) {
                            // beforePanelClosing fires here, and the base closePane does not
                            // fire it again.
                            if (mSlideListener != null)
                                mSlideListener.beforePanelClosing();
                            MainSlidingPaneLayout.super.closePane();
                            return true;
                        }
                    }
                    // Direction is not checked here, so a qualifying fling either way opens a
                    // closed pane when it began inside the open zone. An open pane flung outside
                    // the close zone falls through to the final return.
                    if (!isOpen()) {
                        if (inOpenZone(startFlingX)) {
                            if (mSlideListener != null)
                                mSlideListener.beforePanelOpening();
                            // Calls the base openPane rather than this class's override, because
                            // the callback has just been fired above.
                            MainSlidingPaneLayout.super.openPane();
                            return true;
                        }
                    }
                }
            }

            // An open pane reports a fling that began over the left frame as handled even when
            // nothing moved, which lets onInterceptTouchEvent take such gestures from the
            // children.
            return isOpen() && inCloseZone(startFlingX);
        }

        private boolean inCloseZone(float x) {
            // Needs a child at index 0. The close zone is every x left of that child's width, e.g.
            // a 300 px wide left frame gives x < 300.
            View leftFrame = getChildAt(0);
            return x < leftFrame.getWidth();
        }

        private boolean inOpenZone(float x) {
            View rightFrame = getChildAt(1);
            // Needs a child at index 1. The open zone reaches 100 px past the right frame's left
            // edge, e.g. a right frame starting at 80 gives x < 180.
            return x < rightFrame.getLeft() + 100;
        }

    }

    public interface PaneListener {

        void onPaneRedrawed();
    }
}
