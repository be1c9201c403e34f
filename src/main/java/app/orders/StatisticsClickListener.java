/*
 * Handles the statistics screen's button clicks, choosing an action from the kind code fixed at
 * construction: 0 opens a driver-expense dialog, 1 closes the activity, 2 reloads statistics, and
 * any other value shares the cached statistics. The share path reads state the activity keeps: its
 * loading flag, cached date, the tokens the cache was built with, and a per-picker cache entry. It
 * reloads when the day changed and invalidates the cache when either token changed. Only a cache
 * entry matching the selected period is shared, as a plain-text SEND intent that also carries
 * on-device estimate counts when they exist.
 */
package app.orders;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;

import androidx.appcompat.app.AlertDialog;
import helpers.ActivityHelper;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import local.orderpopup.PrideVisual;
import local.orderpopup.R;
import local.orderpopup.StatisticsActivity;

public final class StatisticsClickListener implements View.OnClickListener {
    // Selects which of the statistics screen buttons this listener serves.
    public final int kind;
    /**
     * Every branch works through this activity; the listener keeps no state of its own beyond it
     * and the kind.
     */
    public final StatisticsActivity activity;

    public StatisticsClickListener(StatisticsActivity statisticsActivity, int i) {
        this.kind = i;
        this.activity = statisticsActivity;
    }

    @Override
    public final void onClick(View view) {
        final StatisticsActivity statisticsActivity = this.activity;
        switch (this.kind) {
            case 0: {
                final StatisticsCallback callback = new StatisticsCallback(1, statisticsActivity);
                String driverToken = ActivityHelper.getDriverToken(statisticsActivity);
                // Without a driver token no dialog is built, and a long toast asks the user to
                // connect a driver first.
                if (driverToken == null) {
                    Toast.makeText(statisticsActivity, "Сначала подключите водителя на главном экране", 1).show();
                    return;
                }
                final TripSettings tripSettings = ActivityHelper.getTripSettings(statisticsActivity);
                final LinearLayout linearLayout = new LinearLayout(statisticsActivity);
                // Orientation 1 is vertical, so the explanation and the three fields stack top to
                // bottom.
                linearLayout.setOrientation(1);
                linearLayout.setPadding(ActivityHelper.dp(statisticsActivity, 24), ActivityHelper.dp(statisticsActivity, 8), ActivityHelper.dp(statisticsActivity, 24), ActivityHelper.dp(statisticsActivity, 8));
                TextView textView = new TextView(statisticsActivity);
                textView.setText("Оценка входящих заказов показывается только в статистике. Выгодно — если после комиссии и топлива остаётся больше 0 ₽.\n\nКомиссия берётся со всей цены, включая подачу и доплаты. Топливо считается на дорогу до А и поездку А → Б. Аренда, налоги и обслуживание не учтены.\n\nЭто ваши личные расходы. Настройки действуют на будущие входящие заказы; предыдущие оценки не переписываются.");
                textView.setTextColor(statisticsActivity.getColor(R.color.md_theme_onSurfaceVariant));
                textView.setTextSize(14.0f);
                linearLayout.addView(textView);
                // Each field is pre-filled from the stored trip settings; the fields, dialog and
                // token all go to the show listener, as nothing else here reads the edited values.
                final EditText commissionField = ActivityHelper.addSettingField(linearLayout, statisticsActivity, "Комиссия всего, %", tripSettings.commissionPercent);
                final EditText consumptionField = ActivityHelper.addSettingField(linearLayout, statisticsActivity, "Расход топлива, л/100 км", tripSettings.fuelConsumption);
                final EditText fuelPriceField = ActivityHelper.addSettingField(linearLayout, statisticsActivity, "Цена топлива, ₽/л", tripSettings.fuelPrice);
                AlertDialog.Builder builder = new AlertDialog.Builder(statisticsActivity);
                builder.setTitle("Расходы водителя");
                ScrollView scrollView = new ScrollView(statisticsActivity);
                scrollView.addView(linearLayout);
                builder.setView(scrollView);
                // Buttons are created with null listeners, so any handling beyond the default
                // dismiss has to come from the show listener attached below.
                builder.setNegativeButton("Отмена", null);
                builder.setNeutralButton("Очистить", null);
                builder.setPositiveButton("Сохранить", null);
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new SettingsDialogShowListener(callback, commissionField, consumptionField, fuelPriceField, dialog, statisticsActivity, driverToken));
                dialog.show();
                // Styling is applied after show(), once the dialog's views exist.
                PrideVisual.dialog(dialog);
                return;
            }
            case 1: {
                statisticsActivity.finish();
                return;
            }
            case 2: {
                statisticsActivity.loadStats();
                return;
            }
            // Every kind other than 0, 1 and 2 lands here and shares statistics.
            default:
                // A click during a running load is ignored rather than sharing half-updated data.
                if (statisticsActivity.loading) {
                    return;
                }
                // The cache belongs to one day in ClockProvider.ZONE; if it was built on an
                // earlier day, the click reloads instead of sharing.
                boolean sameDate = Intrinsics.areEqual(statisticsActivity.cachedDate, LocalDate.now(ClockProvider.ZONE));
                PickerState pickerState = statisticsActivity.requestState;
                if (!sameDate) {
                    statisticsActivity.loadStats();
                    return;
                }
                String cachedToken = statisticsActivity.cachedText;
                // A missing device token reads as "", and a null result is also mapped to ""
                // before comparing.
                String deviceToken = statisticsActivity.getSharedPreferences("relay_settings_v12", 0).getString("device_token", "");
                // If the device token or the driver token differs from what the cache was built
                // with, the cache is dropped, its version is bumped and sharing is disabled, and
                // nothing is sent.
                if (!Intrinsics.areEqual(cachedToken, deviceToken != null ? deviceToken : "") || !Intrinsics.areEqual(statisticsActivity.cachedKey, ActivityHelper.getDriverToken(statisticsActivity))) {
                    pickerState.version++;
                    pickerState.cache = null;
                    View shareButton = statisticsActivity.shareButton;
                    // A null button means the lateinit property was never set; this throws naming
                    // "share".
                    if (shareButton == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("share");
                        throw null;
                    }
                    shareButton.setEnabled(false);
                    return;
                }
                AdapterView picker = statisticsActivity.periodPicker;
                if (picker == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("picker");
                    throw null;
                }
                // Assumes periodKeys lines up with the picker's item positions.
                String period = statisticsActivity.periodKeys[picker.getSelectedItemPosition()];
                Pair cached = (Pair) pickerState.cache;
                // The cache holds a (period, text) pair; a pair for another period counts as a
                // miss, and a miss returns silently.
                if (cached != null && !Intrinsics.areEqual(cached.getFirst(), period)) {
                    cached = null;
                }
                String cachedStats = cached != null ? (String) cached.getSecond() : null;
                if (cachedStats == null) {
                    return;
                }
                // Estimate counts are looked up for the same period key; when there are none, only
                // the cached text is shared.
                PeriodStats stats = StatsRepository.Companion.getStats(statisticsActivity, period);
                String estimate;
                if (stats != null) {
                    estimate = "\n\n" + "Оценка входящих на этом телефоне\nВыгодно: " + stats.profitable + " · Невыгодно: " + stats.unprofitable + "\nНедостаточно данных: " + stats.insufficientData + " · Всего: " + stats.total + "\nПредварительно, после комиссии и топлива; не фактический доход.";
                } else {
                    estimate = null;
                }
                // With cached text "X" and stats present, the result is "X" plus a blank line and
                // the estimate block; without stats it is just "X".
                String shareText = cachedStats.concat(estimate != null ? estimate : "");
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                AdapterView picker2 = statisticsActivity.periodPicker;
                if (picker2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("picker");
                    throw null;
                }
                // The subject uses the label at the selected position, read again from the picker.
                intent.putExtra("android.intent.extra.SUBJECT", "Статистика — " + statisticsActivity.periodLabels[picker2.getSelectedItemPosition()]);
                intent.putExtra("android.intent.extra.TEXT", shareText);
                // If no chooser can be started, a short toast asks the user to retry instead of
                // letting the exception escape.
                try {
                    statisticsActivity.startActivity(Intent.createChooser(intent, "Поделиться статистикой"));
                } catch (Throwable th) {
                    Toast.makeText(statisticsActivity, "Не удалось открыть отправку. Повторите попытку", 0).show();
                }
                return;
        }
    }
}
