/*
 * Counts for each organization its total cars and those with active state 1 from the cars store,
 * writes both counts onto the organization objects, then saves the current time in seconds as the
 * organizations' last update.
 */
package com.draralor.automap.utils.service;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Prefs;

import java.util.List;

public class OrgCars {

	public void countUp() {

		List<Organization> orgList = (List<Organization>) StoreManager
				.getInstance().getStore(Stores.ORGANIZATIONS).getAll();
		Cars carsStore = (Cars) StoreManager.getInstance().getStore(
				Stores.CARS);

		List<Car> carList = null;

		for (Organization org : orgList) {

			carList = carsStore.getCarsByOrgId(org.getId());
			int total = carList.size();
			int active = 0;
			for (Car car : carList) {
				// Only state 1 counts as active, e.g. 5 cars with two of them at 1 give total 5
				// and active 2.
				if (car.getActiveState() == 1) {
					active++;
				}
			}

			org.setActive(active);
			org.setTotal(total);
		}

		// add the last update time to prefs
		Prefs.setOrgsLastUpdateTime(System.currentTimeMillis() / 1000);
	}
}
