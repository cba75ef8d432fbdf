/*
 * Keeps the car marks that the API returns for the current token value; all reads come from Store.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.CarMark;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

public class Marks extends Store<CarMark> {
	
	
	protected Marks(Context context) {
		super(context);
	}

	@Override
	public void fetch() {
		// Any failure is logged and printed, and the previous list stays.
		try {
			final Token token = TokenManager.getToken();
			this._list = Api.getService().getMarks(token.getValue());
		} catch(Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}
        
}
