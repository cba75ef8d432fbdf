/*
 * Holds the car models that the API returns for the current token value; fetch swaps in the whole
 * list, and all reads come from Store.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.CarModel;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

public class CarModels extends Store<CarModel> {

	protected CarModels(Context context) {
		super(context);
	}

	@Override
	public void fetch() {
		// Any failure, including getting the token, is only logged, so the list from the previous
		// fetch stays in place.
		try {
			final Token token = TokenManager.getToken();
			this._list = Api.getService().getModels(token.getValue());
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}
}
