/*
 * Wires the settings screen's fixed buttons, the update and tariff-test buttons and the
 * transparency slider in onCreate. On each resume it rebuilds the permission status text and lets
 * the add-on hooks insert their rows. The status text comes from three live checks and also feeds
 * the status dialog, whose buttons start the permission requests.
 */
package local.orderpopup;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.orders.ChatNotifications;
import app.orders.OrderOverlay;
import app.orders.PermissionRequest;
import app.orders.SettingsClickListener;

/**
 * The settings screen: permissions and their status, the test window, the window's transparency,
 * preorder reminders, the registration check and the event log. The car, ELM327, admin and
 * window-time rows are added by their own hooks.
 */
public class AppSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_app_settings);
        // The array index is the action number given to SettingsClickListener. Reordering this
        // array changes what each button does: for example, index 0 is the registration check and
        // 5 the test window.
        int[] buttons = {R.id.checkRegistration, R.id.eventLog, R.id.reminders, R.id.back, R.id.statusButton, R.id.testWindow};
        for (int action = 0; action < buttons.length; action++)
            findViewById(buttons[action]).setOnClickListener(new SettingsClickListener(this, action));
        findViewById(R.id.manualUpdate).setOnClickListener(view -> AutoUpdates.manual(this));
        findViewById(R.id.tariffTest).setOnClickListener(view -> startActivity(new android.content.Intent(this, RouteQuoteTestActivity.class)));
        GoAccountsActivity.bind(this);
        SeekBar transparency = findViewById(R.id.transparency);
        // The stored value is set before the listener is attached, so this does not write it back.
        // The label therefore has to be filled in by hand on the next line.
        transparency.setProgress(OrderOverlay.getTransparency(this));
        transparencyLabel(transparency.getProgress());
        transparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // Every slider move writes the value at once; apply stores it without blocking the
                // touch handling.
                getSharedPreferences("overlay_appearance", MODE_PRIVATE).edit().putInt("transparency", value).apply();
                transparencyLabel(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.permissionStatus)).setText(status(this));
        // These hooks run on every resume, not once.
        WindowDurationRepair.attach(this);
        SurgeDisplaySettings.attach(this);
        RepairReportActivity.attach(this);
    }

    void transparencyLabel(int value) {
        ((TextView) findViewById(R.id.transparencyLabel)).setText("Прозрачность окна: " + value + " %");
    }

    /** What the app may do now: the window over other apps, the screen reading, exact reminders. */
    static String status(Context context) {
        // Each line reflects the moment of the call. The screen-reading line only checks whether
        // the service's static instance is set.
        return "Окно поверх приложений: " + (Settings.canDrawOverlays(context) ? "разрешено" : "нет разрешения")
                + "\nЧтение экрана: " + (YandexProAccessibilityService.instance != null ? "включено" : "выключено")
                + "\nТочные напоминания: " + (ChatNotifications.canScheduleExact(context) ? "разрешены" : "нет разрешения");
    }

    public void showStatusDialog() {
        // Request 0 asks for drawing over other apps and request 1 for screen reading; the
        // negative button only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Статус приложения").setMessage(status(this))
                .setPositiveButton("Окно поверх", new PermissionRequest(0, this))
                .setNeutralButton("Чтение экрана", new PermissionRequest(1, this))
                .setNegativeButton("Закрыть", null).create();
        dialog.show();
        // Styling is applied after show, once the dialog's views exist.
        PrideVisual.dialog(dialog);
    }
}
