/*
 * Info window for a report event marker. When it opens, it shows the event's date without the year
 * and its info text, both taken from the ReportEvent attached to the MarkerWrapper.
 */
package com.draralor.automap.osmdroid;

import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.activities.ReportActivity;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.views.MapView;

public class CarReportWindow extends MarkerInfoWindow {
    private TextView info;
    private TextView date;
    
    public CarReportWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
        info = mView.findViewById(R.id.info);
        date = mView.findViewById(R.id.date);
    }

    @Override
    public void onOpen(Object item) {
        MarkerWrapper marker = (MarkerWrapper) item;
        ReportActivity.ReportEvent event = (ReportActivity.ReportEvent) marker.getRelatedObject();
        // The event date is read as milliseconds since the epoch and formatted in the default time
        // zone.
        String dateString = new SimpleDateFormat("dd.MM HH:mm:ss").format(new Date(event.getDate()));
        date.setText(dateString);
        info.setText(event.getInfo());
    }
}
