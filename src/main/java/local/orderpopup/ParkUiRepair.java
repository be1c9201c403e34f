package local.orderpopup;

import android.content.Context;

import java.util.List;

import app.orders.OrderSession;

/** The home screen's line about the park check, and the park that the driver app's profile shows. */
public final class ParkUiRepair {
    private ParkUiRepair() {
    }

    /** Shown while orders wait for the park check: still checking, or another park open in the driver app. */
    public static String title(Context context) {
        return OrderSession.state == OrderSession.State.OTHER_PARK
                ? "В Яндекс Про выбран другой парк · ОТКРОЙТЕ ПРОФИЛЬ и выберите наш парк"
                : "Проверяем парк в Яндекс Про…";
    }

    /**
     * As YandexParkNames.profilePark (-1 not a profile, 0 unknown, 1 our park, 2 another park),
     * except that a park's self-employed driver ("Парковый СМЗ") whose park row is still empty
     * counts as ours.
     */
    public static int profilePark(List<String> raw) {
        int park = YandexParkNames.profilePark(raw);
        if (park != 0) return park;
        List<String> lines = ParkSync.lines(raw);
        return lines.contains("парковый смз") && lines.get(lines.size() - 1).equals("парк") ? 1 : 0;
    }
}
