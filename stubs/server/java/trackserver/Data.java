// Stand-in for the tracking server: the model of its data file (stubs/server/data.json), read with Gson.
package trackserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Field names are the keys of data.json. Catalogues passed to the app as they are stay JSON
 * (marks, models, customFields, gaugeCategories, eventTypes, monitor).
 */
class Data {
    JsonObject monitor;
    List<User> users;
    List<Org> organizations;
    List<Group> groups;
    List<Tag> tags;
    List<Icon> icons;
    List<Car> cars;
    List<Zone> zones;
    List<Place> places;
    List<LayerGroup> layerGroups;
    List<Report> jreports, externReports;
    JsonArray marks, models, customFields, gaugeCategories, eventTypes;

    static class User { long id; String login, password, name; List<Long> orgs; }
    static class Org { long id; String name, mapExtent; }
    static class Group { long id; String name; long organizationId; }
    static class Tag { long id; String name; long organizationId; }
    static class Icon { long id; int sides; }
    static class Zone { String name; double lat, lon, r; }
    static class Place { String name; double lat, lon; }

    /**
     * track: [second of the cycle, lat, lon]; the car runs it round and round, "phase" seconds into
     * the cycle at server start. gaps: [from, till) seconds of the cycle without signal. until:
     * seconds from server start after which the device sends nothing.
     */
    static class Car {
        long id, glonassId, organizationId, groupId, markId, modelId;
        int iconIndex;
        String name, carNo, devphone, color, notes;
        boolean pic;
        List<Long> tags;
        Map<String, JsonElement> custom;
        JsonArray drivers;
        List<Gauge> gauges;
        double phase, odometer;
        Double until;
        double[] sats;
        List<double[]> gaps, track;
    }

    /** kind "fuel" is an analog tank level, "ign" a discrete ignition input. */
    static class Gauge { long id, categoryId, typeId; int port; String name, kind; Long analogMin, analogMax, analogStep; }

    static class LayerGroup { long id; String name; int order; List<Long> orgs; List<Layer> layers; }
    static class Layer { long id; String name, typeName, style, color; boolean hasEis; JsonArray fields; List<Feature> features; }
    static class Feature { long fid; double lat, lon; Map<String, String> props; List<FileRef> files; }
    static class FileRef { String name; long type; }
    static class Report { long id; String name; int type, maxDays; List<Param> params; }
    static class Param { long id; String name, description, type, sourceQuery; boolean prompt, lib; int order; JsonArray values; }

    JsonObject byId(JsonArray list, long id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** Event type of the given name ("zone_in", "parking", ...). */
    JsonObject type(String name) {
        for (JsonElement e : eventTypes) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject();
        }
        return null;
    }
}
