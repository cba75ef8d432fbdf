/*
 * Configures an osmdroid MapView for the car map and keeps handles to the overlays it adds. init
 * stores the fragment and map view, then sets the tile source, adds the my-location overlay,
 * applies zoom and extent settings, installs the scroll and zoom listener and builds the car info
 * window. Other instance methods read the fields init sets, so init must run first. The first
 * viewport comes from an extent string in the saved profile, else from the user's organization,
 * else from a built-in box. It is applied after the view's first layout pass, using getBoundsZoom,
 * which searches zoom levels by TileSystem pixel projection.
 */
package com.draralor.automap.osmdroid;

import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.User;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.Profile;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.MyDefaultResourceProxyImpl;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapHelper {

    private static final String LOG_TAG = "MapHelper";

    /**
     * Fallback extent used when neither the saved profile nor the organization supplies one.
     */
    private static final BoundingBoxE6 sDefaultBoundingBoxE6 = new BoundingBoxE6(56.06436968372653, 38.43292236328125, 55.30101079449589, 37.06512451171875);

    private MapFragment mMapFragment;
    private MapView mMapView;

    private MyLocationNewOverlay mLocationOverlay;
    private CarInfoWindow mInfoWindow;

    public void init(MapFragment mapFragment, MapView mapView) {
        mMapFragment = mapFragment;
        mMapView = mapView;

        setTileSettings();
        setLocationSettings();
        setMapSettings();
        setMapListener();
        setCarInfoWindow();
    }

    public void setMapListener() {

        mMapView.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {

                // Every scroll event is passed to the cars renderer's follow-mode centering.
                mMapFragment.getCarsRenderer().centerMapInFollowMode();

                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {

                // In follow-car mode the cluster overlay is left where it is.
                if (mMapFragment.isFollowCarMode()) return false;

                CustomDBSCAN clusterer = mMapFragment.getCarsRenderer().getClusterMarkers();

                // Removing and re-adding moves the cluster overlay to the end of the overlay list,
                // which is drawn last, so clusters stay on top; if remove returns false the
                // overlay was not on the map and is not added.
                if (mMapView.getOverlays().remove(clusterer)) {
                    mMapView.getOverlays().add(clusterer);
                }

                return false;
            }
        });
    }

    public void setMapSettings() {

        mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mMapView.setMultiTouchControls(true);
        mMapView.setMinZoomLevel(3);

        BoundingBoxE6 boundingBoxE6 = null;
        ProfileInfo profile = ProfilePrefs.getCurrentProfile();

        // A non-empty extent saved in the current profile wins over the organization's map extent.
        if (!profile.getBoundingBox().isEmpty()) {
            boundingBoxE6 = stringToBoundingBox(profile.getBoundingBox());
        } else {
            Profile profileFromOrganization = User.getInstance().getProfile();

            // Without a user profile the method logs and returns before the layout listener is
            // registered, so the map keeps whatever zoom and center it already had.
            if (profileFromOrganization == null) {
                Crashlytics.logException(new Exception("profile is null. "));
                Log.e(LOG_TAG, "setMapSettings: null profile");
                return;
            }

            // The organization attached to the profile's right is preferred when present;
            // otherwise the profile's own organization is used.
            Organization organization = profileFromOrganization.getRight() != null
                    && profileFromOrganization.getRight().getOrganization() != null ?
                    profileFromOrganization.getRight().getOrganization() :
                    profileFromOrganization.getOrganization();

            if (organization.getMapExtent() != null && !organization.getMapExtent().isEmpty()) {

                boundingBoxE6 = stringToBoundingBox(organization.getMapExtent());
            }
        }

        if (boundingBoxE6 == null) {
            boundingBoxE6 = sDefaultBoundingBoxE6;
        }

        final BoundingBoxE6 finalBoundingBoxE6 = boundingBoxE6;

        // Zoom is computed on a global layout because getBoundsZoom needs the view's width and
        // height, which are zero before the view is laid out.
        mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int zoom = MapHelper.getBoundsZoom(mMapView, finalBoundingBoxE6, false);
                GeoPoint center = finalBoundingBoxE6.getCenter();

                mMapView.getController().setZoom(zoom);
                mMapView.getController().setCenter(center);

                // The listener removes itself so the extent is applied once, not on every later
                // layout; removeOnGlobalLayoutListener exists from API 16, and older releases use
                // the deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Returns the zoom at which the box fits the view. With inside false it is the highest zoom
     * where the box's projected width and height both stay within the view, in the range minZoom
     * to maxZoom. With inside true it is the first zoom where the box covers the whole view, from
     * minZoom + 1 up to maxZoom + 1 if it never does.
     */
    public static int getBoundsZoom(MapView mapView, BoundingBoxE6 box, boolean inside) {
        int minZoom = mapView.getMinZoomLevel();
        int maxZoom = mapView.getMaxZoomLevel();

        // min is the south-east corner and max the north-west one; in Mercator pixels the
        // south-east point has the larger x and y, so subtracting the second projection from the
        // first below yields positive width and height.
        GeoPoint min = new GeoPoint(box.getLatSouthE6(), box.getLonEastE6());
        GeoPoint max = new GeoPoint(box.getLatNorthE6(), box.getLonWestE6());

        Point size = new Point(mapView.getWidth(), mapView.getHeight());
        Point nw = new Point(0, 0);
        Point se = new Point(0, 0);
        Point tmp = new Point(0, 0);

        int zoom = minZoom;
        boolean keepZooming;

        // step the zoom up until the box no longer fits (or fills) the view
        do {

            zoom++;

            Point nwp = project(min, zoom, nw);
            Point sep = project(max, zoom, se);

            tmp.set(nwp.x - sep.x, nwp.y - sep.y);

            keepZooming = true;

            if (inside) {
                if (tmp.x >= size.x && tmp.y >= size.y) {
                    keepZooming = false;
                }
            } else if (tmp.x > size.x || tmp.y > size.y) {
                keepZooming = false;
            }

        } while (keepZooming && zoom <= maxZoom);

        // Example with inside false: if the box first exceeds the view at zoom 11, the loop stops
        // there and this decrement returns 10.
        if (!inside) {
            zoom--;
        }

        return zoom;
    }

    /**
     * Converts E6 coordinates to degrees, e.g. 55750000 becomes 55.75, and asks TileSystem for the
     * pixel position at that zoom, written into reuse.
     */
    public static Point project(IGeoPoint point, int zoom, Point reuse) {
        double latitudeE6 = point.getLatitudeE6();
        latitudeE6 *= 1E-6;

        double longitudeE6 = point.getLongitudeE6();
        longitudeE6 *= 1E-6;

        return TileSystem.LatLongToPixelXY(latitudeE6, longitudeE6, zoom, reuse);
    }


    public void setLocationSettings() {

        // The overlay is added once here and later switched on and off by enableMyLocation and
        // disableMyLocation.
        mLocationOverlay = new MyLocation(new GpsMyLocationProvider(mMapView.getContext()), mMapView, new MyDefaultResourceProxyImpl(mMapView.getContext()));
        mMapView.getOverlays().add(mLocationOverlay);

    }

    public void redrawMyLocation() {
        // Remove and re-add puts the location overlay at the end of the list so it draws above the
        // others; nothing is added if it was not present.
        if (mMapView.getOverlays().remove(mLocationOverlay)) {
            mMapView.getOverlays().add(mLocationOverlay);
        }
    }

    public MyLocationNewOverlay getLocationOverlay() {
        return mLocationOverlay;
    }

    public void setTileSettings() {

        String[] baseUrl = new String[]{"https://basemap.maptiles.example/worldmap2x/"};

        // Tiles cover zoom 1 to 20 at 512 pixels per tile in PNG format.
        XYTileSource tileSource = new XYTileSource("Geo4Me2x", 1, 20, 512, ".png", baseUrl);

        mMapView.setTileSource(tileSource);
        // Lets the tile provider download missing tiles over the network.
        mMapView.getTileProvider().setUseDataConnection(true);
    }

    public void setCarInfoWindow() {
        mInfoWindow = new CarInfoWindow(R.layout.bubble_car_info, mMapView, new InfoWindowListener() {
            @Override
            public void onOpen() {
                // Opening a car bubble cancels the fragment's layer controller.
                mMapFragment.getLayerController().cancel();
            }
        });
    }

    public void clearTileCache() {

        // The null checks let this run before init without throwing.
        if (mMapView != null && mMapView.getTileProvider() != null) {
            mMapView.getTileProvider().clearTileCache();
        }

    }

    public void closeInfoWindow() {
        if (mInfoWindow != null && mInfoWindow.isOpen()) {
            mInfoWindow.close();
        }
    }

    public void disableMyLocation() {
        // Throws NullPointerException if called before init, since the overlay is created there.
        mLocationOverlay.disableMyLocation();
    }

    public void enableMyLocation() {
        mLocationOverlay.enableMyLocation();
    }

    public void addOverlay(Overlay overlay) {
        mMapView.getOverlays().add(overlay);
        // postInvalidate schedules a redraw and may be called from any thread.
        mMapView.postInvalidate();
    }

    public void removeOverlay(Overlay overlay) {
        mMapView.getOverlays().remove(overlay);
        mMapView.postInvalidate();
    }

    public MapView getMapView() {
        return mMapView;
    }

    public CarInfoWindow getInfoWindow() {
        return mInfoWindow;
    }

    /**
     * Expects four comma-separated numbers ordered north, south, east, west; e.g. "56,55,38,37"
     * gives north 56, east 38, south 55, west 37. Fewer than four parts throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    private BoundingBoxE6 stringToBoundingBox(String extent) {
        String bounds[] = extent.split(",");

        return new BoundingBoxE6(
                Double.parseDouble(bounds[0]),
                Double.parseDouble(bounds[2]),
                Double.parseDouble(bounds[1]),
                Double.parseDouble(bounds[3])
        );
    }
}
