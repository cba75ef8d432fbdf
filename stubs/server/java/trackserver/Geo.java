// Stand-in for the tracking server: its geoportal (layer groups, layers, bbox, features near a tap,
// EIS files and photos, WMS tiles) for the layer groups shared with the user's organizations.
package trackserver;

import static trackserver.TrackServer.m;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Geo {
    /** Features within this many pixels of the tap are found. */
    static final double HIT_PX = 30;

    private Geo() {
    }

    static Object answer(TrackServer srv, HttpExchange ex, Data.User u, String[] p, Map<String, String> q) throws IOException {
        List<Data.LayerGroup> groups = new ArrayList<>();
        List<Data.Layer> layers = new ArrayList<>();
        for (Data.LayerGroup g : srv.data.layerGroups) {
            for (long org : g.orgs) {
                if (srv.mine(u, org) && !groups.contains(g)) {
                    groups.add(g);
                    layers.addAll(g.layers);
                }
            }
        }
        if (p[1].equals("groups")) {
            List<Object> r = new ArrayList<>();
            for (Data.LayerGroup g : groups) {
                List<Object> groupLayers = new ArrayList<>();
                for (Data.Layer l : g.layers) groupLayers.add(groupLayer(g, l));
                r.add(m("id", g.id, "name", g.name, "order", g.order, "groupLayers", groupLayers));
            }
            return m("mapExtent", extent(layers), "groups", r);
        }
        if (p[1].equals("service")) {
            List<String> names = Arrays.asList(q.get("layers").split(","));
            List<Data.Layer> drawn = new ArrayList<>();
            for (Data.Layer l : layers) if (names.contains(l.typeName)) drawn.add(l);
            double[] bbox = Arrays.stream(q.get("bbox").split(",")).mapToDouble(Double::parseDouble).toArray();
            return Images.tile(Integer.parseInt(q.getOrDefault("width", "256")), Integer.parseInt(q.getOrDefault("height", "256")), bbox, drawn);
        }
        if (p[2].equals("feature")) {
            try (InputStream in = ex.getRequestBody()) {
                return features(TrackServer.GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class), layers);
            }
        }
        if (p[2].equals("eis")) {
            Data.Layer l = layer(layers, p[3]);
            Data.Feature f = null;
            if (l == null) return null;
            for (Data.Feature x : l.features) if (x.fid == Long.parseLong(p[4])) f = x;
            if (f == null) return null;
            if (p.length == 5) {
                List<Object> files = new ArrayList<>();
                for (int i = 0; i < f.files.size(); i++) {
                    Data.FileRef file = f.files.get(i);
                    files.add(m("id", f.fid * 100 + i, "name", file.name, "type", m("id", file.type, "name", file.type == 3 ? "image" : "document"),
                            "url", "/layers/eis/" + l.id + "/" + f.fid + "/photo/" + i));
                }
                return m("files", files);
            }
            Data.FileRef file = f.files.get(Integer.parseInt(p[6]));
            return file.type == 3 ? Images.picture(l.color, f.props.get("name") + " - " + file.name, 640, 480) : null;
        }
        Data.Layer l = layer(layers, p[2]);
        if (l == null) return null;
        if (p.length == 4 && p[3].equals("bbox")) {
            // {"bbox": [west, south, east, north]}, as LayersArrayAdapter.BoundingBoxWrapper reads it
            Map<String, Object> e = extent(List.of(l));
            return m("bbox", List.of(e.get("west"), e.get("south"), e.get("east"), e.get("north")));
        }
        for (Data.LayerGroup g : groups) if (g.layers.contains(l)) return m("layer", groupLayer(g, l));
        return null;
    }

    private static Data.Layer layer(List<Data.Layer> layers, String id) {
        for (Data.Layer l : layers) if (l.id == Long.parseLong(id)) return l;
        return null;
    }

    private static Map<String, Object> groupLayer(Data.LayerGroup g, Data.Layer l) {
        Map<String, Object> info = m("typeName", l.typeName, "style", l.style, "eisInfo", m("hasEis", l.hasEis));
        Map<String, Object> layer = m("id", l.id, "name", l.name, "isEditable", false, "fields", l.fields, "info", info);
        return m("id", l.id, "order", g.layers.indexOf(l) + 1, "groupId", g.id, "layer", layer);
    }

    /** North, south, east and west (degrees) of the layers' features. */
    private static Map<String, Object> extent(List<Data.Layer> layers) {
        double n = -90, s = 90, e = -180, w = 180;
        for (Data.Layer l : layers) {
            for (Data.Feature f : l.features) {
                n = Math.max(n, f.lat);
                s = Math.min(s, f.lat);
                e = Math.max(e, f.lon);
                w = Math.min(w, f.lon);
            }
        }
        return m("north", n, "south", s, "east", e, "west", w);
    }

    /**
     * Body: {"layersId": [..], "size": {"width", "height"}, "extent": {"southWest": {"north", "east"},
     * "northEast": {"north", "east"}}, "point": {"x", "y"}} (pixels of the map view, degrees).
     * Answer: {"data": {layer name: {"layerId", "features": [{"fid", field: value, ..}]}}}.
     */
    private static Map<String, Object> features(JsonObject req, List<Data.Layer> layers) {
        JsonObject size = req.getAsJsonObject("size"), sw = req.getAsJsonObject("extent").getAsJsonObject("southWest");
        JsonObject ne = req.getAsJsonObject("extent").getAsJsonObject("northEast"), pt = req.getAsJsonObject("point");
        double west = Images.mercX(sw.get("east").getAsDouble()), east = Images.mercX(ne.get("east").getAsDouble());
        double south = Images.mercY(sw.get("north").getAsDouble()), north = Images.mercY(ne.get("north").getAsDouble());
        double w = size.get("width").getAsDouble(), h = size.get("height").getAsDouble();
        Map<String, Object> data = new LinkedHashMap<>();
        for (JsonElement id : req.getAsJsonArray("layersId")) {
            Data.Layer l = layer(layers, id.getAsString());
            List<Object> found = new ArrayList<>();
            if (l == null) continue;
            for (Data.Feature f : l.features) {
                double x = (Images.mercX(f.lon) - west) / (east - west) * w, y = (north - Images.mercY(f.lat)) / (north - south) * h;
                if (Math.hypot(x - pt.get("x").getAsDouble(), y - pt.get("y").getAsDouble()) <= HIT_PX) {
                    Map<String, Object> feature = m("fid", f.fid);
                    feature.putAll(f.props);
                    found.add(feature);
                }
            }
            if (!found.isEmpty()) data.put(l.name, m("layerId", l.id, "features", found));
        }
        return m("data", data);
    }
}
