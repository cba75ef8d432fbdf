/*
 * osmdroid resource proxy that serves the app's own drawables for the person and direction-arrow
 * markers, and otherwise loads "<enum name>.png" from the classpath beside ResourceProxy. When
 * mDisplayMetrics is non-null, decoding uses options that scale the bitmap from the default
 * density to the display density. Those options are built by reflection, and they are null when
 * that fails. An out-of-memory error is logged and rethrown, and a missing classpath resource
 * raises IllegalArgumentException to the caller.
 */
package com.draralor.automap.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyDefaultResourceProxyImpl extends DefaultResourceProxyImpl {

    private Context context;
    /**
     * The logger is named after the parent class, so its messages appear under
     * DefaultResourceProxyImpl.
     */
    private static final Logger logger = LoggerFactory.getLogger(DefaultResourceProxyImpl.class);
    private DisplayMetrics mDisplayMetrics;

    public MyDefaultResourceProxyImpl(final Context pContext) {
        super(pContext);
        context= pContext;
    }

    @Override
    public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
        Bitmap bitmap;
        InputStream is = null;
        final String resPath = pResId.name() + ".png";
        try {

            BitmapFactory.Options options=null;
            if(mDisplayMetrics != null) options = getBitmapOptions();

            // These early returns never open a stream, so the finally block has nothing to close
            // for them.
            if(pResId==ResourceProxy.bitmap.person){
              return   BitmapFactory.decodeResource(context.getResources(), R.drawable.location,options);
            } else
            if (pResId==ResourceProxy.bitmap.direction_arrow){
                return   BitmapFactory.decodeResource(context.getResources(), R.drawable.location_on_move,options);
            }
            is = ResourceProxy.class.getResourceAsStream(resPath);
            if (is == null) {
                // Only OutOfMemoryError is caught below, so this exception reaches the caller
                // after the finally block runs.
                throw new IllegalArgumentException("Resource not found: " + resPath);
            }

            bitmap = BitmapFactory.decodeStream(is,null, options);


        } catch (final OutOfMemoryError e) {
            Crashlytics.logException(e);
            logger.error("OutOfMemoryError getting bitmap resource: " + pResId);
            throw e;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (final IOException e) {
                Crashlytics.logException(e);
            }
        }
        return bitmap;
    }

    /**
     * Sets inDensity to DENSITY_DEFAULT and inTargetDensity to the display's densityDpi, so
     * decoding scales by their ratio; for example, 160 to 320 doubles the size. A missing or
     * inaccessible field is ignored silently, other failures are logged, and both cases return
     * null so decoding uses default options.
     */
    private BitmapFactory.Options getBitmapOptions(){
        Field densityDefaultF;
        Field densityDpiF;
        Field inDensityF;
        Field inTargetDensityF;
        BitmapFactory.Options options = null;
        try {
            densityDefaultF = DisplayMetrics.class.getDeclaredField("DENSITY_DEFAULT");
            inDensityF = BitmapFactory.Options.class.getDeclaredField("inDensity");
            inTargetDensityF = BitmapFactory.Options.class.getDeclaredField("inTargetDensity");
            densityDpiF = DisplayMetrics.class.getDeclaredField("densityDpi");
            options = new BitmapFactory.Options();
            inDensityF.setInt(options,densityDefaultF.getInt(null));
            inTargetDensityF.setInt(options,densityDpiF.getInt(mDisplayMetrics));
            return options;
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        } catch (Exception e){
            Crashlytics.logException(e);
        }
        return null;
    }

}
