/*
 * Adds a park status line to an activity, hiding the parent of the "status" view and inserting a
 * TextView above the row containing "versionName". The text comes from label, fed by the park
 * preferences and whether a token exists. A preference listener, registered only while the label
 * is attached, refreshes it when the park keys change.
 */
package local.orderpopup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ParkHeader {
    /**
     * Empty without a token, which hides the label; "other" wins, an observed code differing from
     * the selected one shows checking, otherwise the name or "determining". Observed "A", selected
     * "B" gives "Парк: проверка…"; observed "" and name "" gives "Парк: определяется…".
     */
    static String label(String name, String observed, String selected, boolean token) {
        if (!token) return "";
        if (observed.equals("other")) return "Парк: другой";
        if (!observed.isEmpty() && !observed.equals(selected)) return "Парк: проверка…";
        return name.isEmpty() ? "Парк: определяется…" : "Парк: " + name;
    }

    private static void update(Context context, TextView label) {
        SharedPreferences prefs = ParkSync.parkPrefs(context);
        String text = label(prefs.getString("park_name", ""), prefs.getString("observed_code", ""),
                prefs.getString("selected_code", ""), !ParkSync.token(context).isEmpty());
        label.setText(text);
        label.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static void attach(final Activity activity) {
        // getIdentifier returns 0 for a missing resource, so the lookup is skipped.
        int statusId = activity.getResources().getIdentifier(
                "status", "id", activity.getPackageName());
        View statusView = statusId == 0 ? null : activity.findViewById(statusId);
        if (statusView != null && statusView.getParent() instanceof View) {
            ((View) statusView.getParent()).setVisibility(View.GONE);
        }

        int versionId = activity.getResources().getIdentifier(
                "versionName", "id", activity.getPackageName());
        View version = versionId == 0 ? null : activity.findViewById(versionId);
        // Needs versionName inside a row inside a LinearLayout; any other layout leaves the
        // activity unchanged.
        if (!(version != null && version.getParent() instanceof ViewGroup)) return;
        ViewGroup row = (ViewGroup) version.getParent();
        if (!(row.getParent() instanceof LinearLayout)) return;
        LinearLayout content = (LinearLayout) row.getParent();
        // The tag lookup lets a repeat call reuse the label and only refresh its text, without
        // adding a second listener.
        View created = content.findViewWithTag("fleet_park_header");
        final TextView label;
        if (created instanceof TextView) {
            label = (TextView) created;
        } else {
            label = new TextView(activity);
            label.setTag("fleet_park_header");
            label.setTextSize(13f);
            label.setTextColor(0xffebc16e);
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            label.setMaxLines(2);
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parameters.topMargin = Math.round(4f * activity.getResources().getDisplayMetrics().density);
            // Inserted at the row's index, so the label sits directly above the row.
            content.addView(label, Math.max(0, content.indexOfChild(row)), parameters);
            // The same listener instance is registered on attach and unregistered on detach, so it
            // does not outlive the view's attachment.
            final SharedPreferences.OnSharedPreferenceChangeListener[] listenerRef =
                    new SharedPreferences.OnSharedPreferenceChangeListener[1];
            listenerRef[0] = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Only the three keys that label reads trigger a refresh, posted to run on the
                    // label's thread.
                    if (key.equals("park_name") || key.equals("selected_code")
                            || key.equals("observed_code")) label.post(new Runnable() {
                        @Override
                        public void run() {
                            update(activity, label);
                        }
                    });
                }
            };
            label.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    ParkSync.parkPrefs(activity)
                            .registerOnSharedPreferenceChangeListener(listenerRef[0]);
                    update(activity, label);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    ParkSync.parkPrefs(activity)
                            .unregisterOnSharedPreferenceChangeListener(listenerRef[0]);
                }
            });
            // If the label is already attached, the attach callback does not fire for this
            // attachment, so the listener is registered here.
            if (label.isAttachedToWindow()) ParkSync.parkPrefs(activity)
                    .registerOnSharedPreferenceChangeListener(listenerRef[0]);
        }
        // Runs for both new and reused labels.
        update(activity, label);
    }
}
