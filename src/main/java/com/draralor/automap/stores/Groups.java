/*
 * Keeps vehicle groups from the API and, on completion, counts each group's total, active and
 * inactive cars using the Cars store. The static dependency on CARS is what Cars data must be
 * loaded for, since complete reads that store directly. Ready is set only after the counts are
 * written.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

public class Groups extends Store<Group> {
	/**
	 * One static list shared by every Groups instance.
	 */
	private static final List<Stores> depends = new ArrayList<Stores>();
	
	static {
		depends.add(Stores.CARS);
	}

	protected Groups(Context context) {
		super(context);
	}
	
	public List<Group> getGroupsByOrgId(Long orgId) {
		List<Group> list = new ArrayList<Group>();
		for(Group group : this._list) {
			if(group.getOrganizationId().equals(orgId)) {
				list.add(group);
			}
		}
		return list;
	}
	
	/**
	 * Collects the ids of groups flagged selected, in store order.
	 */
	public List<Long> getSelectedGroupsId() {
		List<Long> list = new ArrayList<Long>();
		for(Group group : this._list) {
			if(group.isSelected()) {
				list.add(group.getId());
			}
		}
		return list;
	}

	@Override
	public void fetch() {
		try {
			final Token token = TokenManager.getToken();
			this._list = Api.getService().getAllGroups(token.getValue());
		} catch(Exception e) {
			Crashlytics.logException(e);
		}
	}
	
	@Override
	public List<Stores> dependsOn() {
		return depends;
	}
	
	@Override
	public void complete() {
		final int length = this._list.size();
		// Threshold in milliseconds, since it is compared with a difference of currentTimeMillis
		// values.
		final long stayActive = Prefs.getStayActive();
		final Cars carsStore = (Cars)StoreManager.getInstance().getStore(Stores.CARS);
		for(int i = 0; i < length; i++) {
			final List<Car> cars = carsStore.getCarsByGroupId(this._list.get(i).getId());
			int total = cars.size();
			int active = 0;
			int inactive = 0;
			for(Car car : cars) {
				final Long lastUpdate = car.getLastUpdate();
				// A car with no last update counts only in total, so active plus inactive can be
				// less than total.
				if(lastUpdate != null) {
					final long diff = System.currentTimeMillis() - lastUpdate;
					// With a threshold of 600000, an update 300000 ms ago counts as active, 900000
					// ms ago as inactive, and exactly 600000 as active.
					if(!(diff <= stayActive)) {
						inactive++;
						continue;
					} else {
						active++;
						continue;
					}
				}
			}
			this._list.get(i).setInactive(inactive);
			this._list.get(i).setActive(active);
			this._list.get(i).setTotal(total);
		}
		// Called last, so listeners and awaiting threads see the counts already set.
		super.complete();
	}

	/**
	 * Results follow store order, not the order of groupsIds, and a duplicated id adds its group
	 * twice.
	 */
	public List<Group> getGroupsByGroupsIds(List<Long> groupsIds) {
		List<Group> groups = new ArrayList<Group>();
		for (Group group : _list) {
			for (Long groupId : groupsIds) {
				if (group.getId().equals(groupId)) {
					groups.add(group);
				}
			}
		}
		return groups;
	}
}
