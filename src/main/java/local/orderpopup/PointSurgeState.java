/*
 * Decides whether a point surge snapshot still describes the device's position, and turns it into
 * text. A snapshot counts as fresh only if the location fix is fresh, its "at" time and
 * coordinates are in range, the sample point lies within 200 m of the device, and its values are
 * non-empty. select keeps a fresh current snapshot, or else a marked copy of a fresh previous one.
 * text prints one line per selected tariff, using values only from a fresh snapshot.
 */
package local.orderpopup;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class PointSurgeState {
    /**
     * A fix is usable with a finite accuracy of 0–2000 m, valid coordinates, and a timestamp no
     * more than 120 s old or 5 s ahead of now.
     */
    public static boolean locationFresh(Location location, long now) {
        return location != null && location.hasAccuracy()
            && Float.isFinite(location.getAccuracy())
            && location.getAccuracy() >= 0 && location.getAccuracy() <= 2000
            && Double.isFinite(location.getLatitude())
            && Double.isFinite(location.getLongitude())
            && Math.abs(location.getLatitude()) <= 90
            && Math.abs(location.getLongitude()) <= 180
            && now - location.getTime() >= -5_000
            && now - location.getTime() <= 120_000;
    }

    public static boolean fresh(JSONObject snapshot, Location location, long now) {
        try {
            if (snapshot == null || !snapshot.optBoolean("available") || !locationFresh(location, now)) {
                return false;
            }
            long taken = Instant.parse(snapshot.getString("at")).toEpochMilli();
            // The snapshot's own time is held to a tighter 90 s age, with the same 5 s tolerance
            // for clocks that run ahead.
            if (now - taken < -5_000 || now - taken > 90_000) {
                return false;
            }
            double latitude = snapshot.getDouble("lat");
            double longitude = snapshot.getDouble("lon");
            if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                return false;
            }
            Location point = new Location("sample");
            point.setLatitude(latitude);
            point.setLongitude(longitude);
            JSONObject values = RubleSurgeDisplay.values(snapshot);
            // Location.distanceTo returns metres.
            return location.distanceTo(point) <= 200f && values != null && values.length() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static JSONObject select(JSONObject previous, JSONObject current, Location location, long now) {
        if (fresh(current, location, now)) {
            return current;
        }
        if (fresh(previous, location, now)) {
            try {
                // The copy is made through toString, so marking it as updating leaves previous
                // untouched; the reason comes from current, or is network_unavailable when no
                // response arrived.
                JSONObject retained = new JSONObject(previous.toString());
                retained.put("updating", true);
                retained.put("reason", current == null
                    ? "network_unavailable" : current.optString("reason", "updating"));
                return retained;
            } catch (Exception ignored) {
                return current;
            }
        }
        // When neither snapshot is fresh, current is passed on as is, possibly null or stale, and
        // text will then show no values.
        return current;
    }

    public static JSONObject accept(Context context, JSONObject previous, JSONObject current) {
        Location location = RadarLocationRepair.current(context);
        // The log reports the selected snapshot's state, but the reason and updating flag of the
        // raw current one.
        JSONObject selected = select(previous, current, location, System.currentTimeMillis());
        Log.i("PrideSurge", "Point available=" + (selected != null
            && selected.optBoolean("available"))
            + " fresh=" + fresh(selected, location, System.currentTimeMillis())
            + " reason=" + (current == null ? "network_unavailable" : current.optString("reason"))
            + " updating=" + (current != null && current.optBoolean("updating")));
        return selected;
    }

    // Reads the code of the tariff that RouteSelection.forTariff(id) finds
    static String code(String id) {
        try {
            // Looked up by reflection on each call; any failure, including a null result or a
            // missing code field, gives "" and so a line with no value.
            Object label = app.orders.RouteSelection.class.getMethod("forTariff", String.class).invoke(null, id);
            return (String) label.getClass().getField("code").get(label);
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String render(Context context, JSONObject snapshot) {
        return text(snapshot, RadarLocationRepair.current(context),
            SurgeDisplaySettings.selected(context), System.currentTimeMillis());
    }

    public static String text(JSONObject snapshot, Location location,
        Set<String> selected, long now) {
        List<String> ids = new ArrayList<>();
        if (selected != null) {
            ids.addAll(selected);
        }
        // Sorted so the lines keep a stable order, since a Set has none.
        Collections.sort(ids);
        // Stale snapshots render the same as missing ones: values stays null and each line gets
        // iconAmount(null).
        JSONObject values = fresh(snapshot, location, now) ? RubleSurgeDisplay.values(snapshot) : null;
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            String columnCode = code(id);
            builder.append(StickySurgeValues.label(id)).append(' ')
                .append(RubleSurgeDisplay.iconAmount(values == null ? null : values.opt(columnCode)));
        }
        // A missing or stale fix adds a "Нет GPS" (no GPS) line, which is the whole text when
        // nothing is selected.
        if (!locationFresh(location, now)) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append("Нет GPS");
        }
        return builder.toString();
    }
}
