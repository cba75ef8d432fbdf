/*
 * Enum singleton that turns a car's icon id, speed state and heading into a Drawable. Decoded
 * bitmaps are kept in an LruCache that measures its size in bytes. On a cache miss the icon file
 * is read from disk, and if the file is missing it is downloaded synchronously through IconKitchen
 * first. A 3D icon holds eight direction frames, and only the frame for the heading is cut out. If
 * decoding gives nothing, a bundled default drawable for the icon type and speed state is used,
 * and it is not cached.
 */
package com.draralor.automap.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.utils.service.IconKitchen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public enum IconUtils {
    INSTANCE;

    private LruCache<String, Bitmap> mIconsCache;
    private final int ICON_TYPE_3D= 1;
    private final String LOG_TAG = IconUtils.class.getSimpleName();
    /**
     * This limit is in bytes because sizeOf returns getByteCount; it is a quarter of the maximum
     * heap.
     */
    private   final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 4);

    IconUtils() {
        mIconsCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public Drawable loadIcon(Car car, int speedState,Context context){
       return loadIcon(car.getIconId(), speedState, car.getDirection(),car.getIconType(),context);
    }

    /**
     * A 3D key includes the frame index, so each of the eight frames is cached separately; a 2D
     * key ignores direction.
     */
    String getCacheKey(int iconId, int speedState, int direction,Integer iconType){
        if(iconType==ICON_TYPE_3D){
            return Utils.getIconDirPath(iconId, speedState) + "_{" + direction + "}";
        } else return Utils.getIconDirPath(iconId, speedState);
    }

    public Drawable loadIcon(int iconId, int speedState, float direction, Integer iconType,Context context) {
        String iconDirPath = Utils.getIconDirPath(iconId, speedState);
        Bitmap bitmap=null;
        int directionId = getDirectionId(direction);

        String cacheKey = getCacheKey(iconId,speedState,directionId,iconType);

        bitmap = mIconsCache.get(cacheKey);

        if(bitmap==null){

            File file = new File(Utils.getIconPath(iconId, speedState));
            // reloadFile blocks until the download task ends; the file is then decoded without
            // checking again whether it exists, and a failed read falls through to the default
            // bitmap.
            if (!file.exists()) reloadFile(iconId, speedState, iconDirPath);
            if(iconType==ICON_TYPE_3D){
                bitmap=cropIcon(file, directionId);
            } else {
                bitmap = fromFile(file);
            }

           // The default bitmap is not cached, so the next call for this key tries the disk again.
           if(bitmap==null){
               bitmap = getDefaultCarIconBitmap(iconType, speedState,context);
           } else {
               mIconsCache.put(cacheKey,bitmap);
           }
        }
       return new BitmapDrawable(bitmap);
    }

    /**
     * Decodes in two passes: the first reads only the image bounds, the second decodes just the
     * chosen frame through a region decoder.
     */
    Bitmap cropIcon(File file, int base){
        FileInputStream fis=null;
        Bitmap bitmap =null;
        try {
            fis = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, options);
            // the 3D icon holds 8 direction frames side by side
            int width = options.outWidth/8;
            int height = options.outHeight;
            // The bounds pass consumed the stream, so the file is opened again for the region
            // decoder.
            fis.close();
            fis= new FileInputStream(file);
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(fis, false);
            // Example: an 800-pixel-wide strip gives frames 100 wide, and base 3 selects x from
            // 300 to 400 at full height.
            bitmap = decoder.
                      decodeRegion(new Rect(base*width,0,(base+1)*width,height), createOptions());
            decoder.recycle();

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } finally {
            if(fis!=null) try {
                fis.close();
            } catch (IOException e) {}
        }
        return bitmap;
    }

    private Bitmap fromFile(File file) {
        FileInputStream fis = null;
        Bitmap bitmap = null;
        try {
            fis = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fis,  null, createOptions());
        } catch (FileNotFoundException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } finally {
            if(fis!=null) try {
                fis.close();
            } catch (IOException e) {}
        }
        return bitmap;
    }



    /**
     * RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha; inScaled false keeps the
     * file's pixel size regardless of screen density.
     */
    private BitmapFactory.Options createOptions(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither=false;
        options.inPurgeable=true;
        options.inInputShareable=true;
        options.inScaled=false;
        return options;
    }

    /**
     * Runs the download on the AsyncTask thread pool and holds the calling thread on a one-count
     * latch until the task has finished.
     */
    private void reloadFile(final int iconId, final int speedState, final String iconDirPath) {
        Log.e(LOG_TAG, "reload file!!!!");
        final CountDownLatch latch;
        latch = new CountDownLatch(1);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                IconKitchen.INSTANCE.loadIcon(iconId, speedState, iconDirPath);
                latch.countDown();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // wait until the icon has been loaded
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A speed state other than 0, 1 or 2 falls back to the state-1 drawable.
     */
    private Bitmap getDefaultCarIconBitmap(int iconType, int speedState, Context context){
        int resId;
        Bitmap bitmap = null;
        if(iconType==ICON_TYPE_3D) {
            switch (speedState) {
                case 0:
                    resId = R.drawable.default_3d_car_0;
                    break;
                case 1:
                    resId = R.drawable.default_3d_car_1;
                    break;
                case 2:
                    resId = R.drawable.default_3d_car_2;
                    break;
                default:
                    resId = R.drawable.default_3d_car_1;
            }
        } else {
            switch (speedState) {
                case 0:
                    resId = R.drawable.default_2d_car_0;
                    break;
                case 1:
                    resId = R.drawable.default_2d_car_1;
                    break;
                case 2:
                    resId = R.drawable.default_2d_car_2;
                    break;
                default:
                    resId = R.drawable.default_2d_car_1;
            }
        }
        try {
            // A null context surfaces here as a NullPointerException, which is logged, and the
            // method returns null.
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (NullPointerException e){
            Crashlytics.logException(e);
        }
        return bitmap;
    }

    /**
     * Maps a heading in degrees to one of eight 45-degree sectors centred on multiples of 45.
     * Around 0 gives frame 4, and the index rises clockwise, wrapping to 0 around 180. A negative
     * value gets 360 added once, so -30 becomes 330 and gives 3, and 100 gives 6. A value that
     * matches no sector, such as NaN or anything below -360, returns 0.
     */
    int getDirectionId(float direction){
        if(direction<0) direction+=360;
        if ((direction >= 337.5) || (direction < 22.5)) return 4;
        if ((direction >= 22.5) && (direction < 67.5)) return 5;
        if ((direction >= 67.5) && (direction < 112.5)) return 6;
        if ((direction >= 112.5) && (direction < 157.5)) return 7;
        if ((direction >= 157.5) && (direction < 202.5)) return 0;
        if ((direction >= 202.5) && (direction < 247.5)) return 1;
        if ((direction >= 247.5) && (direction < 292.5)) return 2;
        if ((direction >= 292.5) && (direction <= 337.5)) return 3;

        return 0;
    }

}
