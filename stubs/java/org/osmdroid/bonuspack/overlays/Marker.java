// Stand-in for osmbonuspack's Marker: draws its icon at its projected position (anchor,
// rotation); a tap on the icon calls its click listener or opens its info window. Written from
// the app's callers.
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class Marker extends OverlayWithIW {

    public static final float ANCHOR_CENTER = 0.5f;

    /**
     * Shared by all markers. The icon is made by the first marker after it was cleared; no default
     * window is made, so a marker opens none until it is given one.
     */
    protected static MarkerInfoWindow mDefaultInfoWindow = null;
    protected static Drawable mDefaultIcon = null;

    protected Drawable mIcon;
    protected GeoPoint mPosition;
    protected Point mPositionPixels;
    protected float mAnchorU, mAnchorV;
    protected float mBearing;
    protected boolean mFlat;
    protected boolean mPanToView;
    protected OnMarkerClickListener mOnMarkerClickListener;

    public Marker(MapView mapView) {
        super(mapView.getContext());
        mPosition = new GeoPoint(0.0, 0.0);
        mPositionPixels = new Point();
        mAnchorU = ANCHOR_CENTER;
        // The icon is centred vertically here, while osmbonuspack's Marker anchors it at the
        // bottom by default.
        mAnchorV = ANCHOR_CENTER;
        mPanToView = true;
        if (mDefaultIcon == null) {
            mDefaultIcon = mResourceProxy.getDrawable(ResourceProxy.bitmap.marker_default);
        }
        mIcon = mDefaultIcon;
        // osmbonuspack's Marker makes a default bubble window here for the map when it has none;
        // this stub leaves the window null.
        mInfoWindow = mDefaultInfoWindow;
    }

    /**
     * Only sets the field, so it may be called off the UI thread; the icon shows with the next
     * draw.
     */
    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    public void setPosition(GeoPoint position) {
        mPosition = position;
    }

    public void setRotation(float degrees) {
        mBearing = degrees;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void setPanToView(boolean panToView) {
        mPanToView = panToView;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setInfoWindow(MarkerInfoWindow infoWindow) {
        mInfoWindow = infoWindow;
    }

    /**
     * Opens the info window above the icon: its bottom centre at the icon's top centre.
     */
    public void showInfoWindow() {
        if (mInfoWindow == null)
            return;
        int offsetX = 0, offsetY = 0;
        if (mIcon != null) {
            offsetX = (int) ((ANCHOR_CENTER - mAnchorU) * mIcon.getIntrinsicWidth());
            offsetY = -(int) (mAnchorV * mIcon.getIntrinsicHeight());
        }
        mInfoWindow.open(this, mPosition, offsetX, offsetY);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mIcon == null)
            return;

        mapView.getProjection().toPixels(mPosition, mPositionPixels);

        int width = mIcon.getIntrinsicWidth();
        int height = mIcon.getIntrinsicHeight();
        Rect rect = new Rect(0, 0, width, height);
        rect.offset(-(int) (mAnchorU * width), -(int) (mAnchorV * height));
        mIcon.setBounds(rect);

        float rotation = mFlat ? -mBearing : mapView.getMapOrientation() - mBearing;
        drawAt(canvas, mIcon, mPositionPixels.x, mPositionPixels.y, false, rotation);
    }

    /**
     * Whether the event falls on the icon as it was last drawn.
     */
    public boolean hitTest(MotionEvent event, MapView mapView) {
        if (mIcon == null)
            return false;
        Projection pj = mapView.getProjection();
        pj.toPixels(mPosition, mPositionPixels);
        Rect screenRect = pj.getIntrinsicScreenRect();
        int x = -mPositionPixels.x + screenRect.left + (int) event.getX();
        int y = -mPositionPixels.y + screenRect.top + (int) event.getY();
        return mIcon.getBounds().contains(x, y);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        if (!hitTest(event, mapView))
            return false;
        if (mOnMarkerClickListener != null)
            return mOnMarkerClickListener.onMarkerClick(this, mapView);
        showInfoWindow();
        if (mPanToView)
            mapView.getController().animateTo(mPosition);
        return true;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker, MapView mapView);
    }
}
