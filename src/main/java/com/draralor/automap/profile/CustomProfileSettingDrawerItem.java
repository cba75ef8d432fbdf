/*
 * Profile-setting drawer item that matches its parent except that it inflates the app's custom
 * account-settings layout.
 */
package com.draralor.automap.profile;

import com.draralor.automap.R;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;

public class CustomProfileSettingDrawerItem extends ProfileSettingDrawerItem {

    @Override
    public int getLayoutRes() {
        return R.layout.list_item_account_settings_custom;
    }
}
