// Stand-in for osmbonuspack's Polyline: draws its points joined in projected screen coordinates,
// in its colour and width; written from the app's callers.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Taps on the line are not handled here, so Overlay's default tap handling stays in place.
 * osmbonuspack's Polyline instead opens its info window when a tap lands close to the line.
 */
public class Polyline extends OverlayWithIW {

    private final List<GeoPoint> mPoints = new ArrayList<>();
    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();
    private final Point mPoint = new Point();

    public Polyline(Context ctx) {
        super(ctx);
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(10.0f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    /**
     * A copy of the points, which the caller may change.
     */
    public List<GeoPoint> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<GeoPoint> points) {
        mPoints.clear();
        mPoints.addAll(points);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mPoints.size() < 2)
            return;
        Projection pj = mapView.getProjection();
        mPath.rewind();
        for (int i = 0; i < mPoints.size(); i++) {
            pj.toPixels(mPoints.get(i), mPoint);
            if (i == 0)
                mPath.moveTo(mPoint.x, mPoint.y);
            else
                mPath.lineTo(mPoint.x, mPoint.y);
        }
        canvas.drawPath(mPath, mPaint);
    }
}
