/*
 * Fetches homeSnapshot for the State's activity at the given location and posts the result, null
 * on any failure, to the State's handler as a SnapshotResult.
 */
package local.orderpopup;

import android.location.Location;

import org.json.JSONObject;

class SnapshotTask implements Runnable {
        private final HomeNearby.State state;
        private final Location point;

        SnapshotTask(HomeNearby.State state, Location location) {
            this.state = state;
            this.point = location;
        }

        @Override
        public void run() {
            JSONObject snapshot = null;

            try {
                snapshot = TimetablesActivity.homeSnapshot(state.activity, point);
            } catch (Exception ignored) {
            }

            state.handler.post(new SnapshotResult(this, state, snapshot));
        }
    }
