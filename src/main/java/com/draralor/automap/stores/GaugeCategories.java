/*
 * Keeps the gauge categories, fetched with the token and the device language; all reads come from
 * Store.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.models.GaugeCategory;
import com.draralor.automap.models.Token;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.Locale;

public class GaugeCategories extends Store<GaugeCategory> {

    protected GaugeCategories(Context context) {
        super(context);
    }

    @Override
    public void fetch() {
        try {
            final Token token = TokenManager.getToken();
            // The language code comes from the default locale and is read anew on each fetch.
            this._list = Api.getService().getCarGaugeCategories(token.getValue(), Locale.getDefault().getLanguage());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
