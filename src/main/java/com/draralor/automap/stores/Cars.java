package com.draralor.automap.stores;

import android.content.Context;
import android.util.Log;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Icon;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Store of cars; it depends on the icons store because complete() resolves each car's icon from
 * it.
 */
public class Cars extends Store<Car> {
    private static final List<Stores> depends = new ArrayList<Stores>();

    static {
        depends.add(Stores.ICONS);
    }

    private static final String LOG_TAG = Cars.class.getSimpleName();
    private List<Integer> iconsIdList = new ArrayList<>();

    protected Cars(Context context) {
        super(context);
    }

    /**
     * Фильтрует список автомобилей по тегам, оставляя те автомобили, которые содержат хотя бы один из тегов
     *
     * @param tagsId список тегов по которым происходит отбор
     * @param cars   список автомобилей, в котором будет отфильтрован
     */
    public static void filterCarsByTag(List<Long> tagsId, List<Car> cars) {
        // A null tag list or car list leaves the cars untouched; it does not empty them.
        if (tagsId != null && cars != null) {
            int i = 0;
            // The index only advances when the car is kept, since remove(i) shifts the next car
            // into slot i.
            while (i < cars.size()) {
                boolean tagFound = false;
                for (Long carTagId : cars.get(i).getTagsIds()) {
                    if (tagsId.contains(carTagId)) {
                        tagFound = true;
                        break;
                    }
                }
                // A car with no tags at all is always removed.
                if (!tagFound) {
                    cars.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Проверяет присутствует ли хотя бы один из тегов в списке тегов автомобиля
     *
     * @param car    автомобиль для проверки
     * @param tagsId список тегов по которым производится проверка
     * @return true - тег найден в автомобиле.
     * false - тег не найден в автомобиле
     */
    public static boolean isCarTagSelected(Car car, List<Long> tagsId) {
        if (car != null && tagsId != null) {
            for (Long carTagId : car.getTagsIds()) {
                if (tagsId.contains(carTagId))
                    return true;
            }
        }
        return false;
    }


    /**
     * Replaces the car with the same id in place; an unknown id changes nothing. With duplicate
     * ids the last match wins.
     */
    public void setCar(Car car) {
        Long id = car.getId();
        synchronized (this) {
            Iterator<Car> iterator = this._list.iterator();
            int i = -1;
            while (iterator.hasNext()) {
                Car c = iterator.next();
                if (c.getId().equals(id)) {
                    // indexOf relies on equals of Car, so it may find an earlier element that
                    // equals this one.
                    i = _list.indexOf(c);
                }
            }
            if (i >= 0)
                this._list.set(i, car);
        }
    }

    public List<Car> getCarsByGroupId(Long groupId) {
        List<Car> list = new ArrayList<>();
        synchronized (this) {
            for (Car c : _list) {
                if (c.getGroupId().equals(groupId)) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    /**
     * Unsynchronized; returns the first match, or null when none matches.
     */
    public Car getCarByGlonassId(Long glonassId) {
        for (Car c : _list) {
            if (c.getGlonassId().equals(glonassId)) {
                return c;
            }
        }
        return null;
    }

    public List<Car> getCarsByOrgId(Long orgId) {
        List<Car> list = new ArrayList<>();
        for (Car c : _list) {
            if (c.getOrganizationId().equals(orgId)) {
                list.add(c);
            }
        }
        return list;
    }

    @Override
    public List<Stores> dependsOn() {
        return depends;
    }

    @Override
    public void fetch() {
        try {
            Token token = TokenManager.getToken();
            // iconsIdList is cleared only on a successful fetch, so a failed fetch keeps the old
            // ids.
            this._list = Api.getService().getCars(token.getValue());
            iconsIdList.clear();
        } catch (Exception e) {
            Utils.logCrashlyticsWithUserinfo(e);
        }
    }

    @Override
    public void complete() {
        // Assumes the icons store is already filled, which dependsOn() asks for.
        Icons iconsStore = (Icons) StoreManager.getInstance().getStore(Stores.ICONS);
        //устанавливаем иконку для каждого объекта
        for (Car car : this._list) {
            if (car != null) {
                Integer carIconId = car.getIconId();
                Icon icon = iconsStore.getIconById(carIconId);
                if (icon != null) {
                    addIconIdToList(carIconId);
                } else {
                    //если иконка не обнаружена, берём иконку с id 1, иначе первую в хранилище
                    icon = iconsStore.getIconById(1);
                    if (icon != null)
                        car.setIconId(1);
                    else {
                        icon = iconsStore.get(0);
                        Log.e(LOG_TAG, "store icons size: " + iconsStore.size());
                        // With an empty icons store there is no icon: the car keeps its id and type.
                        if (icon == null) continue;
                        // Icon ids are long; this throws rather than truncates when an id is
                        // outside int range.
                        car.setIconId(safeLongToInt(icon.getId()));
                    }
                }
                car.setIconType(icon.getType());
            }
        }
        // Ready is signalled only after every car has its icon set, where the store has one.
        super.complete();
    }

    /**
     * Keeps each icon id once, in first-seen order.
     */
    private void addIconIdToList(Integer iconId) {
        if (iconsIdList.contains(iconId))
            return;
        iconsIdList.add(iconId);
    }

    /**
     * Example: 3000000000L throws; 42L returns 42.
     */
    public static int safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }

    // Returns set of all glonassids in cars array
    public Set<Long> getGlonassIds() {
        Set<Long> glonassids = new HashSet<Long>();

        for (Car car : _list) {
            glonassids.add(car.getGlonassId());
        }

        return glonassids;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Integer> getIconsIdList() {
        return iconsIdList;
    }
}
