package com.draralor.automap.graphics;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

/**
 * Слушатель открытия и закрытия сдвигающейся панели
 */

public interface AdvancedPanelSlideListener extends SlidingPaneLayout.PanelSlideListener {

    /**
     * Событие выполняющееся перед открытием панели
     */
    void beforePanelOpening();

    /**
     * Событие выполняющееся перед закрытием панели
     */
    void beforePanelClosing();
}
