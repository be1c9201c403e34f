/*
 * Lets the user pick which tariffs' surge coefficients appear, and stores that choice per account
 * token. attach finds the first ScrollView under the activity's content and puts a button at the
 * top of its LinearLayout child. The button opens a multi-choice dialog built by show, which
 * refreshes and reads the tariff list through reflection. selected merges the saved choice with
 * the tariffs known now. Both selected and the dialog compare the device_token from
 * relay_settings_v12 with the owner stored beside the choice, so a choice saved under one account
 * is not applied under another.
 */
package local.orderpopup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SurgeDisplaySettings {
    /**
     * Loads DriverTariffsRepair by name and calls its static read. Any failure, such as a missing
     * class or method, gives an empty set, and the returned set is a new copy callers may change.
     */
    private static Set<String> readTariffs(Context c) {
        try {
            Class<?> repair = Class.forName("local.orderpopup.DriverTariffsRepair");
            Method read = repair.getMethod("read", Context.class);
            return new HashSet<>((Set<String>) read.invoke(null, c));
        } catch (Exception ignored) {
            return new HashSet<>();
        }
    }

    /**
     * Current account key, read from the relay settings and compared with the owner saved beside
     * the selection.
     */
    private static String owner(Context c) {
        return c.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE)
                .getString("device_token", "");
    }

    /**
     * With no selection saved for this account every known tariff counts as selected. With one,
     * only tariffs both known and saved remain, so a saved empty set selects nothing.
     */
    public static Set<String> selected(Context c) {
        Set<String> all = readTariffs(c);
        SharedPreferences p = c.getSharedPreferences("surge_display", Context.MODE_PRIVATE);
        // Example: known {A, B, C} with saved {B, D} for the same owner gives {B}. If the stored
        // owner differs from the current token, the saved set is ignored and {A, B, C} is
        // returned.
        if (p.contains("selected") && owner(c).equals(p.getString("owner", ""))) {
            Set<String> saved = p.getStringSet("selected", Collections.emptySet());
            all.retainAll(saved == null ? Collections.emptySet() : saved);
        }
        return all;
    }

    /**
     * Depth-first search in child order that returns the first ScrollView found, the view itself
     * included, or null.
     */
    private static ScrollView scroll(View v) {
        if (v instanceof ScrollView) return (ScrollView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ScrollView result = scroll(g.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    public static void attach(final Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        ScrollView sc = scroll(root);
        // Only a ScrollView whose first child is a LinearLayout is supported; anything else leaves
        // the screen unchanged.
        if (sc == null || sc.getChildCount() == 0
                || !(sc.getChildAt(0) instanceof LinearLayout)) return;
        final LinearLayout first = (LinearLayout) sc.getChildAt(0);
        // The tag marks the inserted button, so repeated calls on the same screen add it only
        // once.
        if (first.findViewWithTag("surge_display_settings") != null) return;

        int layout = activity.getResources().getIdentifier(
                "repair_platform_button", "layout", activity.getPackageName());
        // Inflating with the parent but without attaching gives the button LinearLayout params,
        // which the height assignment below relies on; the view is added afterwards.
        Button button = (Button) LayoutInflater.from(activity).inflate(layout, first, false);
        button.setVisibility(View.VISIBLE);
        button.setTextSize(12);
        // Height is 40 dp converted to pixels, e.g. 110 px at density 2.75, set as both the
        // minimum and the layout height.
        button.setMinimumHeight((int) (40 * activity.getResources().getDisplayMetrics().density));
        button.getLayoutParams().height =
                (int) (40 * activity.getResources().getDisplayMetrics().density);
        button.setTag("surge_display_settings");
        button.setText("Тарифы коэффициентов в окне");
        button.setAllCaps(false);
        // Index 0 puts the button above the existing content.
        first.addView(button, 0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View value) {
                show(activity);
            }
        });
    }

    private static void show(final Activity activity) {
        // Refresh is tried first so the list reflects the latest tariffs. If it fails, the failure
        // is ignored and the dialog uses whatever read returns.
        try {
            Class<?> repair = Class.forName("local.orderpopup.DriverTariffsRepair");
            Method refresh = repair.getMethod("refresh", Context.class);
            refresh.invoke(null, activity);
        } catch (Exception ignored) {
        }

        List<String> tariffs = new ArrayList<>(readTariffs(activity));
        // Sorting keeps the dialog order stable regardless of set iteration order.
        Collections.sort(tariffs);
        final String[] items = tariffs.toArray(new String[0]);
        final boolean[] checked = new boolean[items.length];
        Set<String> saved = selected(activity);
        // Initial check marks follow selected, so with no saved choice every item starts checked.
        for (int i = 0; i < items.length; i++) checked[i] = saved.contains(items[i]);
        // The account is captured when the dialog opens.
        final String account = owner(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Какие коэффициенты показывать")
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which, boolean value) {
                        // Dialog clicks update this array, which Save reads.
                        checked[which] = value;
                    }
                })
                .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // If the token changed while the dialog was open nothing is saved, so one
                        // account's choice is never stored under another.
                        if (!account.equals(owner(activity))) return;
                        Set<String> chosen = new HashSet<>();
                        for (int i = 0; i < items.length; i++) {
                            if (checked[i]) chosen.add(items[i]);
                        }
                        // Owner and set are written in one edit so selected sees them together.
                        // Saving with nothing checked stores an empty set, which then selects no
                        // tariffs.
                        activity.getSharedPreferences("surge_display", Context.MODE_PRIVATE)
                                .edit()
                                .putString("owner", account)
                                .putStringSet("selected", chosen)
                                .apply();
                    }
                })
                .setNegativeButton("Отмена", null);
        PrideVisual.showBuilder(builder);
    }
}
