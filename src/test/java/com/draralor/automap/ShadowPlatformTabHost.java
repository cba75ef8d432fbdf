package com.draralor.automap;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host shadow: lets the platform's TabHost and TabSpec run. Robolectric's own shadows keep the tabs
 * in a list, add no tab indicators and never hide the other tabs' content.
 */
@Implements(TabHost.class)
public class ShadowPlatformTabHost extends ShadowViewGroup {

    /**
     * A TabSpec shadow with no methods replaces Robolectric's own, so the platform's TabSpec code
     * runs unchanged.
     */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
