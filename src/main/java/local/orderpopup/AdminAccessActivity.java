/*
 * Builds a one-line screen whose text depends on whether the running package is the admin one. In
 * any other package it closes at once. The static attach adds the button that opens this screen,
 * and it does so only in the admin package.
 */
package local.orderpopup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The park administrator's entry, in the admin build (local.pridepark.admin.repair) only. In the
 * driver app it tells so and closes.
 */
public final class AdminAccessActivity extends Activity {
    static final String ADMIN_PACKAGE = "local.pridepark.admin.repair";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        // In the admin package, the park_statistics extra picks the statistics caption; without
        // the extra it defaults to the login caption.
        text.setText(getPackageName().equals(ADMIN_PACKAGE)
                ? (getIntent().getBooleanExtra("park_statistics", false) ? "Статистика парка" : "Вход администратора")
                : "Раздел администратора доступен только в сборке для администраторов");
        root.addView(text);
        setContentView(root);
        // Runs after setContentView, so the notice is set before the activity finishes.
        if (!getPackageName().equals(ADMIN_PACKAGE)) finish();
    }

    /** In the admin build, adds the administrator's entry to the settings screen, once. */
    public static void attach(final Activity a) {
        if (!a.getPackageName().equals(ADMIN_PACKAGE)) return;
        // The list is looked up by resource name at run time, so a layout without appSettingsList
        // simply gets no button.
        View list = a.findViewById(a.getResources().getIdentifier("appSettingsList", "id", a.getPackageName()));
        // The tag check means repeated calls add only one button.
        if (!(list instanceof LinearLayout) || list.findViewWithTag("admin_access") != null) return;
        Button open = new Button(a);
        open.setTag("admin_access");
        open.setAllCaps(false);
        open.setText("Вход администратора");
        open.setOnClickListener(v -> a.startActivity(new Intent(a, AdminAccessActivity.class)));
        ((LinearLayout) list).addView(open);
    }
}
