package com.draralor.automap;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: under Robolectric the platform's zoom buttons have no controls view, so
 * osmdroid's MapView fails when it enables them. The app's own zoom buttons are unaffected.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

    /**
     * Does nothing, so the controls view that does not exist is never touched.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    /**
     * Same as zoom in: MapView may call this freely.
     */
    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
