/*
 * Builds organizations by hand from the JSON array in the response body, giving each one a colour
 * from hues spread evenly around the circle. The new list is made fully before the store is
 * cleared and refilled, so a parse error leaves the old contents.
 */
package com.draralor.automap.stores;

import android.content.Context;
import android.graphics.Color;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.client.Response;

public class Organizations extends Store<Organization> {

	protected Organizations(Context context) {
		super(context);
	}

	@Override
	public void fetch() {
		final List<Organization> inner = new ArrayList<Organization>();
		try {
			final Token token = TokenManager.getToken();
			final Response response = Api.getService().getOrganizations(token.getValue());
			final InputStream is = response.getBody().in();

			final JSONArray jsonArr = new JSONArray(Utils.convertStreamToString(is));
			final int len = jsonArr.length();
			// One colour per array index, so the i-th organization gets hue 360/len*i.
			final Integer[] color = getDifferentColors(len);
			for (int i = 0; i < len; i++) {
				final JSONObject jsonObj = jsonArr.getJSONObject(i);
				final String name = jsonObj.getString("name");
				final String idString = jsonObj.getString("id");
				final Organization org = new Organization();
				org.setName(name);
				org.setColor(color[i]);
				inner.add(org);
				// The id is read as a string and parsed, so a non-numeric id aborts the whole
				// fetch.
				inner.get(i).setId(Long.parseLong(idString));
			}
			// Via Store.clear, this also replaces a released ready latch.
			clear();
			addAll(inner);
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	/**
	 * For 4 the hues are 0, 90, 180 and 270, each with alpha 200, saturation 0.5 and value 0.8; 0
	 * gives an empty array.
	 */
	public static Integer[] getDifferentColors(int amount) {
		final Integer[] colors = new Integer[amount];
		for (int i = 0; i < amount; i++) {
			colors[i] = Color.HSVToColor(200,new float[]{360.0f/amount*i,0.5f,0.8f});
		}
		return colors;
	}
}
