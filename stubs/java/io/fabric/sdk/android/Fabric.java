// Stand-in for Fabric: keeps the kits handed to with(...) and hands them out by class; a kit
// asked for before with(...) is created on first use. Written from the app's callers.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

    private static final String TAG = "Fabric";
    private static final Map<Class<?>, Object> sKits = new HashMap<>();

    public static synchronized void with(Context context, Object... kits) {
        for (Object kit : kits) {
            sKits.put(kit.getClass(), kit);
        }
        Log.i(TAG, "kits: " + sKits.keySet());
    }

    public static synchronized <T> T getKit(Class<T> kitClass) {
        Object kit = sKits.get(kitClass);
        if (kit == null) {
            try {
                kit = kitClass.getConstructor().newInstance();
                sKits.put(kitClass, kit);
            } catch (Exception e) {
                Log.w(TAG, "cannot create " + kitClass, e);
            }
        }
        return kitClass.cast(kit);
    }
}
