/*
 * Makes sure a cached bitmap file exists for every icon the cars store uses, in each of three
 * states, downloading in parallel and blocking the caller until every download task has finished.
 * cook first compares the icon list etag with the one saved in Prefs, then asks per icon whether
 * its update date is newer than the saved one, and hands each icon and state to a Processor task.
 * A task downloads only when the file is missing or its icon changed, calling loadIcon, which
 * fetches the image, scales it in convertToBitmap and writes it in saveImage. Both change checks
 * save the new values as they go, so a second cook sees nothing changed.
 */
package com.draralor.automap.utils.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Icon;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.Icons;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.CarIconsPrefs;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.client.Response;

public enum IconKitchen {
    INSTANCE;

    private static final String LOG_TAG = IconKitchen.class.getSimpleName();
    /**
     * States are numbered 0 to 2 and go both into the file path and into the server request.
     */
    private static final int ICON_STATES = 3;

    public void cook() {
        // Called once per cook, before the loop, because it also stores the new etag in Prefs.
        boolean isIconListChanged = isIconListChanged();
        Cars carsStore = (Cars) StoreManager.getInstance()
                .getStore(Stores.CARS);
        final List<Integer> iconsIdList = carsStore.getIconsIdList();
        if (iconsIdList.size() > 0) {
            // One latch count and one thread per icon and state, e.g. 4 icons give 12 tasks; cook
            // blocks until all have counted down. The pool is shut down once they are submitted,
            // so its threads end with the tasks.
            CountDownLatch latch = new CountDownLatch(iconsIdList.size() * ICON_STATES);
            ExecutorService executorService = Executors.newFixedThreadPool(iconsIdList.size() * ICON_STATES);
            for (int i = 0; i < iconsIdList.size(); i++) {
                final Integer iconId = iconsIdList.get(i);
                // Short-circuits: when the list etag is unchanged, isIconChanged is not called and
                // no per-icon date is written, so only missing files get downloaded.
                boolean isIconChanged = isIconListChanged && isIconChanged(iconId);
                for (int iconState = 0; iconState < ICON_STATES; iconState++) {
                    executorService.submit(new Processor(latch, iconId, iconState, isIconChanged));
                }
            }
            executorService.shutdown();
            try {
                latch.await();
            } catch (InterruptedException e) {
                // After an interrupt cook returns at once, while already submitted tasks keep
                // running in the pool.
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

    }

    /**
     * A null etag from the icons store counts as unchanged and leaves the saved etag as it is.
     */
    private boolean isIconListChanged() {
        Long prefsEtag = Prefs.getETag();
        Icons iconStore = (Icons) StoreManager.getInstance().getStore(Stores.ICONS);
        Long changeEtag = iconStore.getEtag();
        boolean isIconListChanged = false;
        if (changeEtag != null && !prefsEtag.equals(changeEtag)) {
            isIconListChanged = true;
            Prefs.setETag(changeEtag);
        }
        Log.d(LOG_TAG, "icon list changed:" + isIconListChanged);
        return isIconListChanged;
    }

    private boolean isIconChanged(Integer iconId) {
        Icons iconStore = (Icons) StoreManager.getInstance().getStore(Stores.ICONS);
        Icon icon = iconStore.getIconById(iconId);
        // True only when the server date is strictly newer than the saved one, e.g. 1200 against
        // 1100; the new date is saved, so the same icon reports false next time.
        if (icon.getDateUpdate() > CarIconsPrefs.getDateUpdate(AutomapApplication.get(), iconId)) {
            CarIconsPrefs.setDateUpdate(AutomapApplication.get(), iconId, icon.getDateUpdate());
            return true;

        }
        return false;
    }

    /**
     * One task per icon and state; it holds all it needs, so tasks share nothing but the latch.
     */
    static class Processor implements Runnable {

        private final CountDownLatch latch;
        private final Integer iconId;
        private final Integer iconState;
        private final boolean iconChanged;

        public Processor(CountDownLatch latch, Integer iconId, Integer iconState, boolean iconChanged) {
            this.latch = latch;
            this.iconId = iconId;
            this.iconState = iconState;
            this.iconChanged = iconChanged;
        }

        @Override
        public void run() {
            try {
                String iconDirPath = Utils.getIconDirPath(iconId, iconState);
                String iconPath = Utils.getIconPath(iconId, iconState);
                final File iconFile = new File(iconPath);
                // Existing files are kept unless this icon was found changed in this cook.
                if (!iconFile.exists() || iconChanged) {
                    INSTANCE.loadIcon(iconId, iconState, iconDirPath);
                }
            } finally {
                // Counted down whatever ends the run, an Error too, so cook cannot wait forever.
                latch.countDown();
            }

        }
    }

    /**
     * Any failure, network or file, is logged and swallowed, so one bad icon neither stops the
     * other tasks nor leaves cook without its count down.
     */
    public void loadIcon(Integer iconId, Integer iconState, String dirPath) {
        try {
            Response response = Api.getService().getImageIcons(
                    TokenManager.getToken().getValue(), iconId, iconState);
            Bitmap bitmap = convertToBitmap(response);
            saveImage(bitmap, dirPath);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public Bitmap convertToBitmap(Response response) throws IOException {

        InputStream inputStream = response.getBody().in();
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        // Each side is multiplied by the screen size value, e.g. a 24x24 image with value 2
        // becomes 48x48.
        final int screenSize = Prefs.getScreenSize();
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * screenSize),
                Math.round(bitmap.getHeight() * screenSize), true);

    }

    public void saveImage(Bitmap bitmap, String dirPath) throws IOException {
        File file = new File(dirPath);

        if (!file.exists()) {
            // Locks on the enum instance, so parallel tasks create their directories one at a
            // time.
            synchronized (this) {
                file.mkdirs();
            }
        }

        // Each icon and state has its own directory, so a fixed file name is enough.
        String filePath = dirPath + "/" + "icon.png";
        FileOutputStream stream = new FileOutputStream(filePath);
        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);

        stream.flush();
        stream.close();
    }
}
