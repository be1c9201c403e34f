/*
 * Click handler for a point row that focuses the point's marker on the map when the page is ready,
 * then scrolls the page so the map's top is in view.
 */
package local.orderpopup;

import android.view.View;

import org.json.JSONObject;

class PointClickListener implements View.OnClickListener {
    final CitySurgeActivity activity;

    private final JSONObject point;

    PointClickListener(CitySurgeActivity activity, JSONObject point) {
        this.activity = activity;
        this.point = point;
    }

    @Override public void onClick(View view) {
        if (activity.mapReady) activity.map.evaluateJavascript("focusPoint(" + JSONObject.quote(point.optString("name")) + ");", null);
        activity.scroll.smoothScrollTo(0, activity.map.getTop());
    }
}
