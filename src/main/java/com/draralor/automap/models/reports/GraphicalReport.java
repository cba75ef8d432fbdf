/*
 * Serializable container pairing a list of Double extent values with a list of SpeedTrack entries.
 * Both lists start empty, so the getters return non-null lists until a setter replaces them.
 */
package com.draralor.automap.models.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GraphicalReport implements Serializable {
    private List<Double> extent = new ArrayList<>();
    private List<SpeedTrack> speedTracks = new ArrayList<>();

    public List<Double> getExtent() {
        return extent;
    }

    public void setExtent(List<Double> extent) {
        this.extent = extent;
    }

    public List<SpeedTrack> getSpeedTracks() {
        return speedTracks;
    }

    public void setSpeedTracks(List<SpeedTrack> speedTracks) {
        this.speedTracks = speedTracks;
    }
}
