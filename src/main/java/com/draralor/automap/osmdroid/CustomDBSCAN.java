/*
 * Groups car markers that lie near each other on screen into clusters, and draws each group as a
 * pie chart of organization shares with the car count. When the zoom changes, draw calls
 * clusterer, which converts the pixel radius to meters and copies the item list. It then
 * repeatedly takes the first remaining marker and moves every other marker within that radius of
 * it into its cluster. renderer gives each cluster a marker, reusing the car's own marker for
 * one-item clusters and building a pie-chart marker for the rest. Above
 * mZoomLevelWithoutClustering, raw items are drawn and tapped instead, and the car whose info
 * window is open is kept out of multi-car clusters.
 */
package com.draralor.automap.osmdroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.draralor.automap.R;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.graphics.PieChartView;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

public class CustomDBSCAN extends MarkerClusterer {

    private static final String LOG_TAG = "CustomDBSCAN";
    protected double mConvertedRadius;
    private MapFragment mMapFragment;
    /**
     * Cluster radius in screen pixels; convertRadiusFromPixel turns it into meters before each
     * clustering run.
     */
    protected int mRadius = 50;
    /**
     * Clustering applies at this zoom level and below; above it, markers are drawn one by one.
     */
    protected int mZoomLevelWithoutClustering = 13;

    private ArrayList<MarkerWithLabel> mClonedMarkers; // on before run clusterer we copy all markers,
    // after run we remove all markers that added to clusters

    // only for rendering cluster markers
    protected Paint mTextPaint;
    public float mAnchorU = Marker.ANCHOR_CENTER;
    public float mAnchorV = Marker.ANCHOR_CENTER;
    /**
     * Fractions of the icon width and height at which the count text is centred; 0.5 puts it in
     * the middle.
     */
    public float mTextAnchorU = 0.5f;
    public float mTextAnchorV = 0.5f;

    /**
     * Scratch map from organization id to car count, cleared at the start of each
     * buildClusterMarker; the counts are floats because they feed the pie chart directly.
     */
    private Map<Long, Float> mOrgCountMap;

    public CustomDBSCAN(MapFragment mapFragment) {
        super(mapFragment.getActivity());
        mMapFragment = mapFragment;

        // text paint :
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(15);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);

        mOrgCountMap = new HashMap<>();
    }

    @Override
    public void add(MarkerWrapper item) {
        // Locks mItems so that additions do not interleave with the clone in clusterer or with the
        // loops in draw and onSingleTapConfirmed.
        synchronized (mItems) {
            super.add(item);
        }
    }

    /**
     * Group all markers into clusters,
     *
     * @param mapView
     * @return clusters
     */
    @Override
    public ArrayList<StaticClusterMarkersWithLabel> clusterer(MapView mapView) {
        ArrayList<StaticClusterMarkersWithLabel> clusters = new ArrayList<StaticClusterMarkersWithLabel>();

        /**
         * A cluster marker must contain all neighbor points within a
         * certain radius.
         */
        convertRadiusFromPixel(mapView);

        synchronized (mItems) {
            // Clustering works on a shallow copy, so markers can be removed as they are assigned
            // without touching mItems; the loop below ends because each createCluster removes at
            // least its start marker.
            mClonedMarkers = (ArrayList<MarkerWithLabel>) mItems.clone();
        }

        while (!mClonedMarkers.isEmpty()) {
            clusters.add(createCluster(mClonedMarkers.get(0)));
        }

        return clusters;
    }

    /**
     * Creates a cluster from one start point
     *
     * @param start
     * @return
     */
    private StaticClusterMarkersWithLabel createCluster(MarkerWithLabel start) {
        // Id of the car whose info window is open, or 0 when none is; expandCluster keeps that car
        // in a cluster of its own.
        CarInfoWindow infoWindow = mMapFragment.getMapHelper().getInfoWindow();
        Long selectedId = 0l;
        if (infoWindow != null && infoWindow.isOpened() && infoWindow.getCar() != null) {
            selectedId = infoWindow.getCar().getId();
        }
        StaticClusterMarkersWithLabel cluster = new StaticClusterMarkersWithLabel(start);

        mClonedMarkers.remove(start);

        expandCluster(cluster, start, selectedId);

        return cluster;
    }

    /**
     * Expands cluster by its neighborhood
     *
     * @param cluster, startPoint
     */
    private void expandCluster(StaticClusterMarkersWithLabel cluster, MarkerWithLabel startPoint, Long selectedId) {
        // A start point that is the selected car gathers no neighbours. Otherwise only markers
        // within the radius of the start point itself are taken, not neighbours of those
        // neighbours, and each taken marker leaves mClonedMarkers, so it joins exactly one
        // cluster.
        if (!startPoint.getCar().getId().equals(selectedId)) {
            Iterator<MarkerWithLabel> iterator = mClonedMarkers.iterator();
            while (iterator.hasNext()) {
                MarkerWithLabel point = iterator.next();
                if (!point.getCar().getId().equals(selectedId) &&
                        startPoint.getPosition().distanceTo(point.getPosition()) <= mConvertedRadius) {
                    cluster.add(point);
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public MarkerWithLabel buildClusterMarker(final StaticClusterMarkersWithLabel cluster, final MapView mapView) {
        MarkerWithLabel clusterMarker = new MarkerWithLabel(mapView);
        clusterMarker.setPosition(cluster.getPosition());
        clusterMarker.setInfoWindow(null);
        clusterMarker.setAnchor(mAnchorU, mAnchorV);
        clusterMarker.setPanToView(false);

        // Tapping a cluster calls cancel on the layer controller, centres the map on the cluster
        // and zooms in one level; returning false leaves the tap unconsumed.
        clusterMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                mMapFragment.getLayerController().cancel();
                mapView.getController().animateTo(marker.getPosition());
                mapView.getController().zoomIn();
                return false;
            }
        });
        mOrgCountMap.clear();
        for (int i = 0; i < cluster.getSize(); i++) {
            MarkerWithLabel m = cluster.getItem(i);
            Long orgId = m.getCar().getOrganizationId();
            if (mOrgCountMap.containsKey(orgId)) {
                mOrgCountMap.put(orgId, mOrgCountMap.get(orgId) + 1);
            } else {
                mOrgCountMap.put(orgId, 1f);
            }
        }
        // values() and keySet() come from the same unchanged map, so slice sizes and colours line
        // up by position.
        ArrayList<Float> items = new ArrayList<>(mOrgCountMap.values());
        List<Integer> colors = new ArrayList<>();
        Store orgStore = StoreManager.getInstance().getStore(Stores.ORGANIZATIONS);
        Set<Long> keys = mOrgCountMap.keySet();
        Iterator<Long> iterator = keys.iterator();
        while (iterator.hasNext()) {
            Organization org = (Organization) orgStore.getById(iterator.next());
            colors.add(org.getColor());
        }
        // Icon size steps with the car count: under 50 small, under 100 normal, under 1000 big,
        // and otherwise extra big, each taken from a dimension resource.
        int count = cluster.getSize();
        int size;
        if (count < 50) {
            size = (int) mMapFragment.getResources().getDimension(R.dimen.cluster_small_size);
        } else if (count < 100) {
            size = (int) mMapFragment.getResources().getDimension(R.dimen.cluster_normal_size);
        } else if (count < 1000) {
            size = (int) mMapFragment.getResources().getDimension(R.dimen.cluster_big_size);
        } else {
            size = (int) mMapFragment.getResources().getDimension(R.dimen.cluster_extra_big_size);
        }

        PieChartView pieChart = new PieChartView(items, colors, size, mMapFragment.getActivity());
        pieChart.layout(0, 0, size, size);
        setIcon(Utils.getBitmapFromView(pieChart));

        getTextPaint().setTextSize(mMapFragment.getResources().getDimensionPixelSize(R.dimen.cluster_textsize));

        // The count is drawn onto a fresh bitmap with the cluster icon's size and config, with the
        // icon painted in first.
        Bitmap bitmap = Bitmap.createBitmap(mClusterIcon.getWidth(), mClusterIcon.getHeight(), mClusterIcon.getConfig());

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(mClusterIcon, 0, 0, null);

        String text = "" + cluster.getSize();

        // descent plus the negative ascent is negative, so subtracting half of it moves the
        // baseline down; ascent −20 and descent 5 give −15, then −15 / 2 = −7 in integer math, so
        // the baseline is centre + 7.
        int textHeight = (int) (mTextPaint.descent() + mTextPaint.ascent());
        canvas.drawText(text, mTextAnchorU * bitmap.getWidth(), mTextAnchorV * bitmap.getHeight() - textHeight / 2, mTextPaint);

        clusterMarker.setIcon(new BitmapDrawable(mapView.getContext().getResources(), bitmap));
        return clusterMarker;
    }

    @Override
    protected void draw(Canvas canvas, final MapView mapView, boolean shadow) {
        final int zoomLevel = mapView.getZoomLevel();

        // Clusters are rebuilt only when the zoom differs from the last recorded level and the map
        // is not animating; otherwise the previous mClusters list is drawn again. The level is
        // recorded even above the threshold, so coming back below it reclusters.
        if (zoomLevel != mLastZoomLevel && !mapView.isAnimating()) {
            if (zoomLevel <= mZoomLevelWithoutClustering) {
                mClusters = this.clusterer(mapView);
                renderer(mClusters, canvas, mapView);
            }
            mLastZoomLevel = zoomLevel;
        }

        if (zoomLevel <= mZoomLevelWithoutClustering) {
            //draw clusters :
            for (StaticClusterMarkersWithLabel cluster : mClusters) {
                cluster.getMarker().draw(canvas, mapView, shadow);
            }
        } else {
            //draw original items :
            synchronized (mItems) {
                // Above the threshold, clusters are ignored and every item draws itself while the
                // lock is held.
                for (MarkerWrapper item : mItems) {
                    item.draw(canvas, mapView, shadow);
                }
            }
        }
    }

    /**
     * @param canvas not used in default realization
     */
    @Override
    public void renderer(ArrayList<StaticClusterMarkersWithLabel> clusters, Canvas canvas, MapView mapView) {
        for (StaticClusterMarkersWithLabel cluster : clusters) {
            // A one-item cluster shows the car's own marker; if that marker was the last one whose
            // info window opened, the window is shown again after reclustering.
            if (cluster.getSize() == 1) {
                //use the icon of this item:
                MarkerWithLabel marker = cluster.getItem(0);
                cluster.setMarker(marker);

                CarInfoWindow window = mMapFragment.getMapHelper().getInfoWindow();
                if (window.getLastMarker() == marker) {
                    marker.showInfoWindow();
                }
            } else { //more than 1 item in cluster -> clustering
                cluster.setMarker(buildClusterMarker(cluster, mapView));
            }
        }
    }

    /**
     * Converts radius from userDefines pixels into geo distance points
     *
     * @param mapView
     */
    private void convertRadiusFromPixel(MapView mapView) {
        Rect screenRect = mapView.getIntrinsicScreenRect(null);
        final int mapWidth = screenRect.right - screenRect.left;
        // top − bottom is negative, but only its square is used, so the diagonal in pixels is
        // unaffected.
        final int mapHeight = screenRect.top - screenRect.bottom;
        final double mapDiameter = Math.sqrt(mapWidth * mapWidth + mapHeight * mapHeight); // pixels

        final double mapDiagonal = mapView.getBoundingBox().getDiagonalLengthInMeters(); // meters

        int screenSize = Prefs.getScreenSize();

        // A stored screen size of 1 becomes factor 2 and 2 becomes 3; any other value is used as
        // the factor itself.
        switch (screenSize) {
            case 1:
                screenSize = 2;
                break;

            case 2:
                screenSize = 3;
                break;
        }

        // Meters per diagonal pixel times radius times factor: 50 px with 2000 m over 1000 px and
        // factor 2 gives 200 m.
        mConvertedRadius = (mRadius * mapDiagonal * screenSize) / mapDiameter;
    }

    public Paint getTextPaint() {
        return mTextPaint;
    }

    public void setRadius(int radius) {
        this.mRadius = radius;
    }

    public void setZoomLevelWithoutClustering(int zoomLevelWithoutClustering) {
        this.mZoomLevelWithoutClustering = zoomLevelWithoutClustering;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
        // At clustering zoom, taps go to the superclass handler; above it, each raw item is
        // offered the tap in order, stopping at the first that consumes it.
        if ( mapView.getZoomLevel() <= mZoomLevelWithoutClustering) {
            super.onSingleTapConfirmed(event, mapView);
        } else {
            synchronized (mItems) {
                for (MarkerWrapper item : mItems) {
                    if (item.onSingleTapConfirmed(event, mapView)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
