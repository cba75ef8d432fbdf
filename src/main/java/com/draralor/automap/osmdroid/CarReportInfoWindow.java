/*
 * Info window for a report track point. When it opens, it fills the time, speed and distance views
 * from the CarReportInfo attached to the clicked MarkerWrapper.
 */
package com.draralor.automap.osmdroid;

import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.activities.ReportActivity;
import com.draralor.automap.models.CarHistory;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.views.MapView;

public class CarReportInfoWindow extends MarkerInfoWindow {
    private TextView time;
    private TextView speed;
    private TextView length;

    public CarReportInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
        // The three views are looked up once from the inflated layout and reused on every open.
        time = mView.findViewById(R.id.time);
        speed = mView.findViewById(R.id.speed);
        length = mView.findViewById(R.id.length);
    }

    @Override
    public void onOpen(Object item) {
        // The item must be a MarkerWrapper whose related object is a ReportActivity.CarReportInfo;
        // otherwise these casts throw ClassCastException.
        MarkerWrapper marker = (MarkerWrapper) item;
        ReportActivity.CarReportInfo info = (ReportActivity.CarReportInfo) marker.getRelatedObject();
        CarHistory car = info.getCarHistory();
        String dateString = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(car.getData()));
        time.setText(dateString);
        speed.setText(getView().getContext().getString(R.string.km_h, car.getSpeed()));
        // Distance is measured from the report's first odometer value: 12500 − 2500 = 10000, which
        // is passed as 10.0 to the km string.
        double distance = car.getOdometr() - info.getFirstOdometr();
        length.setText(getView().getResources().getString(R.string.km, distance / 1000));
    }
}
