/*
 * Map marker for a car that draws its icon and, when a car is attached, a label bitmap below it,
 * and that answers hit tests with an enlarged touch area. Icon bounds and the hit rectangle are
 * computed on the first draw after the icon changes, and hitTest returns false until that first
 * draw has happened.
 */
package com.draralor.automap.osmdroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class MarkerWithLabel extends MarkerWrapper {

    private static final String LOG_TAG = "MarkerWithLabel";

    private Rect mHitRect = null;
    /**
     * Starts true so the first draw computes the icon bounds and hit rectangle; setIcon sets it
     * again.
     */
    private boolean mDirty = true;
    private Car mCar;
    private Bitmap mLabelBitmap;
    private float mDensity;

    private CarLabelDrawer mCarLabelDrawer;

    public Car getCar() {
        return mCar;
    }

    @Override
    public void setIcon(Drawable icon) {
        super.setIcon(icon);
        mDirty = true;
    }

    /**
     * This constructor leaves mCar null, mDensity at 0 and no label drawer, so no label is drawn
     * and the hit rectangle equals the icon size.
     */
    public MarkerWithLabel(MapView mapView){
        super(mapView);
    }

    public MarkerWithLabel(MapView mapView, Car car) {
        super(mapView);
        mCar = car;
        mDensity = mapView.getResources().getDisplayMetrics().density;
        mCarLabelDrawer = new CarLabelDrawer(mapView.getContext());
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

        // The visible box is enlarged by a factor of 1.1, so markers just outside the screen are
        // still drawn.
        if (!mapView.getBoundingBox().increaseByScale(1.1f).contains(getPosition()))
            return; //do not try to draw if not visible on screen

        if (shadow)
            return;
        if (mIcon == null)
            return;

        Projection pj = mapView.getProjection();

        pj.toPixels(mPosition, mPositionPixels);

        if (mDirty) {
            Rect rect = new Rect(0, 0, mIcon.getIntrinsicWidth(), mIcon.getIntrinsicHeight());
            // The offsets put the anchor point at the origin, e.g. a 40x40 icon with anchor (0.5,
            // 1) gets bounds (-20, -40, 20, 0).
            rect.offset(-(int) (mAnchorU * (float) rect.width()),
                    -(int) (mAnchorV * (float) rect.height()));
            mIcon.setBounds(rect);

            // set hit rectangle
            int w = (int) (rect.width() + 10 * mDensity);
            // The hit area adds 10 dp to width and height; at density 2 that 40x40 icon gets a
            // 60x60 rectangle offset to (-30, -60, 30, 0).
            int h = (int) (rect.height() + 10 * mDensity);

            mHitRect = new Rect(0, 0, w, h);

            mHitRect.offset(-(int) (mAnchorU * (float) w),
                    -(int) (mAnchorV * (float) h));

            mDirty = false;
        }

        // Flat markers rotate only by their bearing; others also follow the map's rotation.
        float mapOrientation = mFlat ? -mBearing : mapView.getMapOrientation() - mBearing;
        Overlay.drawAt(canvas, mIcon, mPositionPixels.x, mPositionPixels.y, false, mapOrientation);

        if (mCar != null) {
            // The label bitmap is built once and cached; later changes to the car do not rebuild
            // it.
            if (mLabelBitmap == null)
                mLabelBitmap = mCarLabelDrawer.createLabelBitmap(mCar);

            // Centered horizontally on the marker position and drawn 20 dp below it.
            if (mLabelBitmap != null)
                canvas.drawBitmap(mLabelBitmap,
                        mPositionPixels.x - (mLabelBitmap.getWidth() / 2),
                        mPositionPixels.y + (20 * mDensity), null);
        }
    }

    @Override
    public boolean hitTest(MotionEvent event, MapView mapView) {
        if (mHitRect == null)
            return false;

        Projection pj = mapView.getProjection();

        pj.toPixels(mPosition, mPositionPixels);

        // compute mHitRect at the screen location, taken in actual map orientation
        Rect reference = pj.getIntrinsicScreenRect();

        int x = (int)event.getX();
        int y = (int)event.getY();

        // Converts the touch from view coordinates to an offset from the marker's projected pixel,
        // the same anchor-relative frame that mHitRect uses.
        int touchXOnMap = -mPositionPixels.x + reference.left + x;
        int touchYOnMap = -mPositionPixels.y + reference.top + y;

        return mHitRect.contains(touchXOnMap, touchYOnMap);
    }

}
