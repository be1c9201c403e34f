/*
 * Applies a fetched airport snapshot on the main thread. It clears busy and does nothing more if
 * the State is closed or the activity is finishing. Otherwise it shows the airport with its
 * rounded distance and the coming-hour summary, or a fallback text on a null or unreadable
 * snapshot. It then calls sync.
 */
package local.orderpopup;

import org.json.JSONObject;

class SnapshotResult implements Runnable {
        final SnapshotTask owner;
        private final HomeNearby.State state;
        private final JSONObject value;

        SnapshotResult(SnapshotTask owner, HomeNearby.State state, JSONObject value) {
            this.owner = owner;
            this.state = state;
            this.value = value;
        }

        @Override
        public void run() {
            HomeNearby.State item = state;
            item.busy = false;

            if (item.closed || item.activity.isFinishing()) {
                return;
            }

            if (value == null) {
                item.airport.setText("Ближайший аэропорт");
                item.summary.setText("Табло пока недоступно. Попробуйте позже.");
            } else {
                try {
                    item.airport.setText(value.getString("airport") + " · "
                            + Math.round(value.getDouble("distance_km")) + " км");
                    item.summary.setText(value.optBoolean("unavailable")
                            ? "Для этого аэропорта пока нет данных табло"
                            : HomeNearby.upcoming(value.getJSONObject("board")));
                    item.fetched = System.currentTimeMillis();
                } catch (Exception bad) {
                    item.summary.setText("Не удалось прочитать табло");
                }
            }

            HomeNearby.sync(item.activity);
        }
    }
