/*
 * Keeps a per-owner daily expense log in SharedPreferences as one JSON array under "entries", and
 * shows it as a card inside the hosting activity's scrolling content. attach() is the entry point:
 * it first adds any overdue automatic rent rows (accrue), re-arms or cancels the midnight alarm
 * (schedule), then rebuilds the card with today's total and category buttons. Edit, delete and
 * settings dialogs each write the preferences and call attach() again, so the card always reflects
 * stored data. Category index 3 is the rent category, which is the only one accrue() adds rows
 * for, and the keys "rent", "rent_repeat", "rent_daily" and "rent_next" control that accrual.
 */
package local.orderpopup;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeExpenses {
    /**
     * Indexed by the integer "category" stored in each row, so reordering this array changes the
     * label of every row already saved.
     */
    static final String[] NAMES = {"Заправка", "Мойка", "Парковка", "Аренда", "Запчасти", "Ремонт"};

    static String owner(Context context) {
        return ParkSync.expenseOwner(context);
    }

    /**
     * Each owner gets its own preferences file named "expenses_" plus the owner string, so entries
     * of different owners never mix.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("expenses_" + owner(context), Context.MODE_PRIVATE);
    }

    /**
     * ISO yyyy-MM-dd string in a fixed zone, independent of the device zone; every "day" field and
     * "rent_next" value uses this form and is compared as a plain string.
     */
    static String today() {
        return LocalDate.now(ZoneId.of("Europe/Moscow")).toString();
    }

    // Parses a user-entered sum into cents; rejects anything outside 0.01 .. 1 000 000.
    static long amount(String value) {
        // Spaces and no-break spaces are removed and a comma becomes a dot, so "1 234,5" becomes
        // "1234.5", then 123450 cents; the regex rejects forms like "12." or ".5" and more than
        // two decimals.
        String clean = value.trim().replace(" ", "").replace("\u00A0", "").replace(',', '.');
        if (!clean.matches("[0-9]+(?:\\.[0-9]{1,2})?")) throw new IllegalArgumentException();
        // With at most two decimals, shifting two places always gives a whole number, so
        // longValueExact fails only when the value is too large for a long.
        long cents = new BigDecimal(clean).movePointRight(2).longValueExact();
        if (cents <= 0 || cents > 100_000_000L) throw new IllegalArgumentException();
        return cents;
    }

    static String money(long cents) {
        // Formats with Russian grouping and a decimal comma, so 123450 cents shows as about "1
        // 234,50 ₽".
        return String.format(new Locale("ru"), "%,.2f \u20BD", cents / 100.0);
    }

    static JSONArray rows(Context context) {
        try {
            // A missing key yields an empty array; stored text that is not a JSON array becomes
            // IllegalStateException, which every caller catches.
            return new JSONArray(prefs(context).getString("entries", "[]"));
        } catch (Exception error) {
            throw new IllegalStateException("Не удалось прочитать расходы", error);
        }
    }

    /**
     * Sums cents of rows whose "day" matches exactly; non-object items and rows without "day" are
     * skipped, a missing "cents" counts as 0, and addExact throws on overflow instead of wrapping,
     * which attach shows as the read-error text.
     */
    static long total(JSONArray rows, String day) {
        long total = 0;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row != null && day.equals(row.optString("day"))) total = Math.addExact(total, row.optLong("cents", 0));
        }
        return total;
    }

    static int dp(Context context, int value) {
        // Converts dp to pixels with rounding; for example 16 dp at density 2.75 gives 44 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    // Finds the first LinearLayout that is the content of a ScrollView somewhere in the view tree.
    static LinearLayout body(View root) {
        // Depth-first, checking a node before its children, so the outermost matching ScrollView
        // wins; returns null when the tree has none.
        if (root instanceof ScrollView && ((ScrollView) root).getChildCount() > 0
                && ((ScrollView) root).getChildAt(0) instanceof LinearLayout) {
            return (LinearLayout) ((ScrollView) root).getChildAt(0);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                LinearLayout result = body(group.getChildAt(index));
                if (result != null) return result;
            }
        }
        return null;
    }

    static TextView text(Activity activity, String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(0, dp(activity, 3), 0, dp(activity, 3));
        return view;
    }

    static Button button(Activity activity, String value) {
        Button button = new Button(activity);
        button.setText(value);
        button.setTextSize(12);
        button.setAllCaps(false);
        // Both minimum heights are zeroed so the fixed heights given in the layout params (38, 40,
        // 44 dp) are not overridden by the platform default.
        button.setMinHeight(0); button.setMinimumHeight(0);
        button.setPadding(dp(activity, 4), 0, dp(activity, 4), 0);
        button.setTextColor(0xFFE7EEF7);
        GradientDrawable selected = new GradientDrawable();
        selected.setColor(0xFF214568);
        selected.setCornerRadius(dp(activity, 12));
        button.setBackground(selected);
        return button;
    }

    public static void attach(Activity activity) {
        // Accrual must run before the total is computed so today's automatic rent row is already
        // counted.
        accrue(activity);
        schedule(activity);
        LinearLayout content = body(activity.findViewById(android.R.id.content));
        // Without a scrolling LinearLayout there is nowhere to put the card, so nothing is shown,
        // though accrual and the alarm have already been handled.
        if (content == null) return;
        View previous = content.findViewWithTag("home_expenses");
        // The tag lets a rebuild replace the earlier card instead of stacking a second one; only a
        // direct child of the content is removed.
        if (previous != null && previous.getParent() == content) content.removeView(previous);

        LinearLayout card = new LinearLayout(activity);
        card.setTag("home_expenses");
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12));
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF173A5A, 0xFF10263F});
        gradient.setCornerRadius(dp(activity, 20));
        gradient.setStroke(dp(activity, 1), 0xFF597A95);
        card.setBackground(gradient);

        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(activity, "Расходы сегодня", 18, 0xFFEBC16E);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button categories = button(activity, "Категории");
        titleRow.addView(categories, new LinearLayout.LayoutParams(dp(activity, 92), dp(activity, 38)));
        categories.setOnClickListener(ignored -> categories(activity));
        card.addView(titleRow);

        try {
            // Any failure reading or summing rows falls through to the message below instead of
            // leaving the card without a summary.
            TextView summary = text(activity, money(total(rows(activity), today())), 28, 0xFFFFF2C4);
            summary.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            card.addView(summary);
        } catch (Exception error) {
            card.addView(text(activity, "Не удалось прочитать записи", 14, 0xFFEBC16E));
        }

        boolean automaticRent = prefs(activity).getBoolean("rent", false);
        // Index 3 is shown only when rent is enabled and is placed last, so with rent the grid is
        // two full rows of three, and without it the second row holds two buttons and one blank
        // cell.
        int[] visibleCategories = automaticRent ? new int[]{0, 1, 2, 4, 5, 3} : new int[]{0, 1, 2, 4, 5};
        // Category buttons, three per row; empty cells are padded with blank views.
        for (int start = 0; start < visibleCategories.length; start += 3) {
            LinearLayout row = new LinearLayout(activity);
            for (int offset = 0; offset < 3; offset++) {
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0,
                        dp(activity, 44), 1);
                // Outer cells get no side margin and inner edges get 3 dp each, so the three
                // equally weighted cells line up with the card edges.
                buttonParams.setMargins(offset == 0 ? 0 : dp(activity, 3), dp(activity, 7),
                        offset == 2 ? 0 : dp(activity, 3), dp(activity, 5));
                int visibleIndex = start + offset;
                // For example with five categories, start 3 and offset 2 give index 5, which is
                // past the end, so a blank View keeps the other two buttons at one-third width.
                if (visibleIndex >= visibleCategories.length) {
                    row.addView(new View(activity), buttonParams);
                    continue;
                }
                int category = visibleCategories[visibleIndex];
                Button action = button(activity, NAMES[category]);
                row.addView(action, buttonParams);
                action.setOnClickListener(ignored -> edit(activity, category, null));
            }
            card.addView(row);
        }

        // The note appears only when both flags are set; "rent_next" falls back to today's date if
        // it was never stored.
        if (automaticRent && prefs(activity).getBoolean("rent_repeat", false)) {
            card.addView(text(activity, "Аренда ежедневно: " + money(prefs(activity)
                            .getLong("rent_daily", 0)) + " · следующая запись "
                            + prefs(activity).getString("rent_next", today()),
                    12, 0xFFB5C6D9));
        }
        Button history = button(activity, "Записи за день");
        card.addView(history, new LinearLayout.LayoutParams(-1, dp(activity, 40)));
        history.setOnClickListener(ignored -> history(activity, today()));

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.setMargins(0, dp(activity, 12), 0, dp(activity, 2));
        content.addView(card, cardParams);
        // Rebuild the card once a minute if the day or the stored entries have changed.
        String signature = today() + prefs(activity).getString("entries", "[]");
        Runnable refreshTask = new Runnable() {
            @Override public void run() {
                // Stops the loop for good once the activity finishes or the card is no longer
                // attached.
                if (activity.isFinishing() || !card.isAttachedToWindow()) return;
                // While another window such as a dialog has focus the check is skipped and only
                // the next run is posted.
                if (card.hasWindowFocus()) {
                    accrue(activity);
                    if (!signature.equals(today() + prefs(activity).getString("entries", "[]"))) {
                        // Rebuilding removes this card, whose detach listener drops any pending
                        // run, and the new card starts its own loop, hence the return without
                        // reposting.
                        attach(activity);
                        return;
                    }
                }
                card.postDelayed(this, 60_000L);
            }
        };
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View ignored) { card.postDelayed(refreshTask, 60_000L); }
            @Override public void onViewDetachedFromWindow(View ignored) { card.removeCallbacks(refreshTask); }
        });
        // The listener is registered after addView, so if the card was already attached its attach
        // callback will not fire and the first run is posted here instead.
        if (card.isAttachedToWindow()) card.postDelayed(refreshTask, 60_000L);
    }

    static void categories(Activity activity) {
        // A final array so the checkbox lambda can update the values; they start from the stored
        // flags.
        final boolean[] values = {
                prefs(activity).getBoolean("rent", false),
                prefs(activity).getBoolean("rent_repeat", false)
        };
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Категории расходов")
                .setMultiChoiceItems(new String[]{"Показывать аренду автомобиля",
                        "Начислять аренду каждый день"}, values, (ignored, index, checked) -> values[index] = checked)
                .setPositiveButton("Сохранить", (ignored, which) -> {
                    // Daily accrual needs a positive daily amount, which is stored only when a
                    // rent entry is saved, so the repeat option is refused until then.
                    if (values[1] && prefs(activity).getLong("rent_daily", 0) <= 0) {
                        Toast.makeText(activity, "Сначала укажите сумму аренды", Toast.LENGTH_LONG).show();
                        values[1] = false;
                    }
                    SharedPreferences.Editor editor = prefs(activity).edit()
                            .putBoolean("rent", values[0])
                            .putBoolean("rent_repeat", values[0] && values[1]);
                    // "rent_next" is reset to tomorrow only when repeat was previously off, so
                    // turning it on never back-fills earlier days, while an already running
                    // schedule keeps its date.
                    if (values[1] && !prefs(activity).getBoolean("rent_repeat", false))
                        editor.putString("rent_next", LocalDate.parse(today()).plusDays(1).toString());
                    editor.apply();
                    // Rebuilding the card also calls schedule(), which sets or cancels the alarm
                    // to match the new flags.
                    attach(activity);
                }).setNegativeButton("Отмена", null).create();
        dialog.show();
        PrideVisual.dialog(dialog);
    }

    /**
     * With existing null a new row for today is created; otherwise the row's id and day are kept
     * and only its amount and note change.
     */
    static void edit(Activity activity, int category, JSONObject existing) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 8));
        EditText amount = new EditText(activity);
        amount.setHint("Сумма, ₽"); amount.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Prefills cents as a plain decimal, for example 123450 becomes "1234.50", which amount()
        // accepts back unchanged.
        if (existing != null) amount.setText(BigDecimal.valueOf(existing.optLong("cents"))
                .movePointLeft(2).toPlainString());
        form.addView(amount);
        EditText note = new EditText(activity);
        note.setHint("Комментарий (необязательно)");
        if (existing != null) note.setText(existing.optString("note"));
        form.addView(note);
        if (category == 3) form.addView(text(activity,
                "Эта сумма будет добавляться каждый день со следующего дня. Отключить повтор можно в категориях расходов.",
                13, 0xFFEBC16E));
        form.addView(text(activity, "Дата: " + (existing == null ? today() : existing.optString("day")), 12, 0xFFB5C6D9));

        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(NAMES[category]).setView(form)
                .setPositiveButton("Сохранить", null).setNegativeButton("Отмена", null).create();
        dialog.setOnShowListener(ignored -> {
            PrideVisual.dialog(dialog);
            // Own click handler so the dialog stays open on invalid input.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                long cents;
                try { cents = amount(amount.getText().toString()); }
                catch (Exception error) { amount.setError("Введите сумму от 0,01 до 1 000 000 ₽, до двух знаков после запятой"); return; }
                try {
                    JSONArray rows = rows(activity);
                    // A new manual rent entry replaces today's automatic one, found by its
                    // "rent-auto-" id, so today's rent is not counted twice.
                    if (category == 3 && existing == null) {
                        JSONArray withoutToday = new JSONArray();
                        for (int index = 0; index < rows.length(); index++) {
                            JSONObject item = rows.getJSONObject(index);
                            if (!("rent-auto-" + today()).equals(item.optString("id"))) withoutToday.put(item);
                        }
                        rows = withoutToday;
                    }
                    JSONObject row = new JSONObject()
                            .put("id", existing == null ? UUID.randomUUID().toString() : existing.getString("id"))
                            .put("day", existing == null ? today() : existing.getString("day"))
                            .put("category", category).put("cents", cents)
                            .put("note", note.getText().toString().trim());
                    // Edits replace the row with the same id in a freshly read array; if that id
                    // is gone, the exception leads to the failure toast.
                    if (existing != null) {
                        boolean replaced = false;
                        for (int index = 0; index < rows.length(); index++) {
                            if (existing.getString("id").equals(rows.getJSONObject(index).optString("id"))) {
                                rows.put(index, row); replaced = true; break;
                            }
                        }
                        if (!replaced) throw new Exception();
                    } else rows.put(row);
                    SharedPreferences.Editor editor = prefs(activity).edit().putString("entries", rows.toString());
                    // Saving any rent row, new or edited, turns rent and repeat on and makes its
                    // amount the daily rate starting tomorrow.
                    if (category == 3) {
                        editor.putBoolean("rent", true).putBoolean("rent_repeat", true)
                                .putLong("rent_daily", cents).putString("rent_next",
                                        LocalDate.parse(today()).plusDays(1).toString());
                    }
                    // commit is synchronous, so a failed write keeps the dialog open with an error
                    // instead of closing as if saved.
                    if (!editor.commit()) throw new Exception();
                    dialog.dismiss(); attach(activity);
                } catch (Exception error) {
                    Toast.makeText(activity, "Не удалось сохранить расход", Toast.LENGTH_LONG).show();
                }
            });
            amount.requestFocus(); dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        });
        dialog.show();
    }

    // Adds a daily rent entry for every day from "rent_next" up to today that has none yet.
    static synchronized void accrue(Context context) {
        SharedPreferences preferences = prefs(context);
        // Nothing accrues unless rent is shown, repeat is on and a positive daily amount exists.
        if (!preferences.getBoolean("rent", false) || !preferences.getBoolean("rent_repeat", false)
                || preferences.getLong("rent_daily", 0) <= 0) return;
        try {
            LocalDate today = LocalDate.parse(today());
            // A missing "rent_next" defaults to tomorrow, which makes the check below return at
            // once.
            LocalDate next = LocalDate.parse(preferences.getString("rent_next",
                    today.plusDays(1).toString()));
            if (next.isAfter(today)) return;
            JSONArray rows = rows(context);
            while (!next.isAfter(today)) {
                boolean exists = false;
                for (int index = 0; index < rows.length(); index++) {
                    JSONObject row = rows.getJSONObject(index);
                    // A day counts as covered if it has any category 3 row, manual or automatic,
                    // so a manually entered rent blocks the automatic one.
                    if (next.toString().equals(row.optString("day")) && row.optInt("category", -1) == 3) {
                        exists = true; break;
                    }
                }
                // For example, if "rent_next" is three days before today, the loop visits those
                // three days and today, adding a row for each day that has no rent row yet.
                if (!exists) rows.put(new JSONObject().put("id", "rent-auto-" + next)
                        .put("day", next.toString()).put("category", 3)
                        .put("cents", preferences.getLong("rent_daily", 0))
                        .put("note", "Ежедневная аренда"));
                next = next.plusDays(1);
            }
            // Entries and the new "rent_next" of tomorrow are written together; on an exception
            // nothing is written, so the next call retries the same days.
            preferences.edit().putString("entries", rows.toString())
                    .putString("rent_next", today.plusDays(1).toString()).commit();
        } catch (Exception error) { Log.e("HomeExpenses", "Daily rental accrual failed", error); }
    }

    public static void schedule(Context context) {
        SharedPreferences preferences = prefs(context);
        // Fixed request code and target intent make every call refer to the same PendingIntent, so
        // cancel and set replace any earlier alarm rather than adding one.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 827,
                new Intent(context, ExpenseReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (!preferences.getBoolean("rent_repeat", false) || !preferences.getBoolean("rent", false)) {
            alarms.cancel(alarm); return;
        }
        // Next midnight in the same fixed zone that today() uses; the alarm is allowed to fire
        // even while the device is idle.
        long next = LocalDate.parse(today()).plusDays(1).atStartOfDay(ZoneId.of("Europe/Moscow"))
                .toInstant().toEpochMilli();
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm);
    }

    static void history(Activity activity, String day) {
        try {
            JSONArray rows = rows(activity);
            ArrayList<JSONObject> entries = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            // Walks the stored array backwards so the most recently stored rows are listed first;
            // entries and labels are filled together so a clicked label index selects its row.
            for (int index = rows.length() - 1; index >= 0; index--) {
                JSONObject row = rows.getJSONObject(index);
                if (!day.equals(row.optString("day"))) continue;
                entries.add(row);
                int category = row.optInt("category");
                // Category numbers outside NAMES get a generic label instead of failing.
                labels.add((category >= 0 && category < NAMES.length ? NAMES[category] : "Расход")
                        + " · " + money(row.optLong("cents"))
                        + (row.optString("note").isEmpty() ? "" : "\n" + row.optString("note")));
            }
            AlertDialog history = new AlertDialog.Builder(activity).setTitle("Расходы · " + day)
                    .setItems(labels.isEmpty() ? new String[]{"Записей пока нет"}
                            : labels.toArray(new String[0]), (ignored, which) -> {
                        // With no rows the list holds only the placeholder item, so a tap on it
                        // does nothing.
                        if (entries.isEmpty()) return;
                        JSONObject row = entries.get(which);
                        AlertDialog actions = new AlertDialog.Builder(activity)
                                .setTitle("Запись расхода")
                                .setItems(new String[]{"Исправить сумму / комментарий",
                                        "Удалить"}, (ignoredAction, action) -> {
                                    if (action == 0) {
                                        // Passes the row read when the list opened; edit() locates
                                        // the stored row again by id.
                                        edit(activity, row.optInt("category"), row);
                                        return;
                                    }
                                    AlertDialog confirm = new AlertDialog.Builder(activity)
                                            .setTitle("Удалить расход?")
                                            .setMessage("Сумма будет вычтена из расходов за этот день.")
                                            .setPositiveButton("Удалить", (ignoredDelete, result) -> {
                                                try {
                                                    // Reads the stored array again at confirm time and
                                                    // keeps every row whose id differs, so later changes
                                                    // to other rows are not lost.
                                                    JSONArray materialized = rows(activity);
                                                    JSONArray kept = new JSONArray();
                                                    for (int index = 0; index < materialized.length(); index++)
                                                        if (!row.optString("id").equals(materialized.getJSONObject(index).optString("id")))
                                                            kept.put(materialized.getJSONObject(index));
                                                    if (!prefs(activity).edit()
                                                            .putString("entries", kept.toString()).commit())
                                                        throw new Exception();
                                                    attach(activity);
                                                } catch (Exception error) {
                                                    Toast.makeText(activity, "Не удалось удалить расход",
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }).setNegativeButton("Отмена", null).create();
                                    confirm.show();
                                    PrideVisual.dialog(confirm);
                                }).create();
                        actions.show();
                        PrideVisual.dialog(actions);
                    }).setPositiveButton("Закрыть", null)
                    .setNeutralButton("Другой день", (ignored, which) -> {
                        // DatePickerDialog months are zero-based while LocalDate months start at
                        // 1, hence the minus one here and plus one in the callback.
                        LocalDate date = LocalDate.parse(day);
                        new DatePickerDialog(activity, (view, year, month, dayOfMonth) ->
                                history(activity, LocalDate.of(year, month + 1, dayOfMonth).toString()),
                                date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()).show();
                    }).create();
            history.show();
            PrideVisual.dialog(history);
        } catch (Exception error) {
            Toast.makeText(activity, "Не удалось открыть расходы", Toast.LENGTH_LONG).show();
        }
    }
}
