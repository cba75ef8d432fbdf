/*
 * Primary drawer item that behaves like its parent but inflates the app's own navigation row
 * layout.
 */
package com.draralor.automap.profile;

import com.draralor.automap.R;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

public class CustomPrimaryDrawerItem extends PrimaryDrawerItem {

    @Override
    public int getLayoutRes() {
        return R.layout.list_item_navigation;
    }
}
