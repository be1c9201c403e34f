package local.orderpopup;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Holds the newest valid fix seen so far, stored as a copy.
 */
public final class RadarLocationRepair {
    private static Location latest;

    private static long stamp(Location value) {
        return value.getElapsedRealtimeNanos();
    }

    /**
     * Rejects fixes without accuracy, with accuracy worse than 2 km, with out-of-range
     * coordinates, or older than 120 s of elapsed realtime.
     */
    private static boolean valid(Location value) {
        if (value == null || !value.hasAccuracy()
                || !Float.isFinite(value.getAccuracy())
                || value.getAccuracy() < 0f
                || value.getAccuracy() > 2000f
                || !Double.isFinite(value.getLatitude())
                || !Double.isFinite(value.getLongitude())
                || Math.abs(value.getLatitude()) > 90d
                || Math.abs(value.getLongitude()) > 180d) {
            return false;
        }
        long age = SystemClock.elapsedRealtimeNanos() - stamp(value);
        return stamp(value) > 0L && age >= 0L && age < 120_000_000_000L;
    }

    public static synchronized void accept(Location value) {
        // Only a valid fix is stored. It replaces the cached one if that one has expired or is
        // older.
        if (valid(value) && (!valid(latest) || stamp(value) > stamp(latest))) {
            latest = new Location(value);
        }
    }

    public static synchronized Location current(Context context) {
        try {
            LocationManager manager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            // The last known fixes of all providers are merged before the cache is checked.
            for (String provider : new String[]{
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER}) {
                try {
                    accept(manager.getLastKnownLocation(provider));
                } catch (Exception ignored) {
                    // Provider may be absent on this device.
                }
            }
        } catch (Exception ignored) {
            // Without the location service only the cached value is used.
        }
        if (!valid(latest)) return null;
        Location result = new Location(latest);
        long nanosSinceFix = SystemClock.elapsedRealtimeNanos() - RadarLocationRepair.stamp(latest);
        // Wall time is rebuilt from the fix's age on the monotonic clock. A fix 4 s old gets now
        // minus 4000 ms, whatever time the provider stamped on it.
        result.setTime(System.currentTimeMillis() - nanosSinceFix / 1_000_000L);
        return result;
    }

    public static LocationManager start(Context context, LocationListener listener) {
        try {
            LocationManager manager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            // Removing first keeps a repeated start from registering the listener twice.
            manager.removeUpdates(listener);
            for (String provider : new String[]{
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER}) {
                try {
                    // Updates come at most every 5 s or 10 m and are delivered on the main looper.
                    manager.requestLocationUpdates(provider, 5_000L, 10f,
                            listener, Looper.getMainLooper());
                } catch (Exception ignored) {
                    // Missing permission or provider is not supported by the device.
                }
            }
            return manager;
        } catch (Exception ignored) {
            return null;
        }
    }
}
