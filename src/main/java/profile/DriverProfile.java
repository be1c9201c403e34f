package profile;

import android.content.Context;

/** The driver's profile as the app holds it. */
public final class DriverProfile {
    private DriverProfile() {
    }

    /** The name the driver registered under, shown to other drivers in the group chat. */
    public static String displayName(Context context) {
        String name = context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("driver_name", "");
        return name.isEmpty() ? "Водитель" : name;
    }
}
