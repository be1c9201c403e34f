/*
 * Keeps car reminders as a JSON array in the car_reminders preferences, each entry holding a
 * title, an ISO due date and a shown flag. add appends an entry, check posts a notification for
 * every due entry not yet shown and marks it, and schedule sets a one-shot alarm for nine the next
 * morning. attach puts a button on the settings screen that lists the entries and offers a form
 * calling add and then schedule.
 */
package local.orderpopup;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reminders about the car (service, insurance, inspection) on a date the driver sets. They are
 * checked every morning at 9:00 and once more on each start, and each one is shown once.
 */
public final class CarReminders {
    static final String CHANNEL = "car_reminders";
    /**
     * Marks the settings button so attach can tell it is already there.
     */
    static final String TAG = "car_reminders";

    private CarReminders() {
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("car_reminders", Context.MODE_PRIVATE);
    }

    static JSONArray items(Context c) {
        try {
            // The whole list lives in one string under "items". An unreadable value yields an
            // empty array, so the next add replaces it with a list holding only the new entry.
            return new JSONArray(prefs(c).getString("items", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Adds a reminder due in the given number of days; the title must not be blank. */
    static boolean add(Context c, String title, int days) {
        // The title is checked after trimming. days outside 0 to 3650 is refused, so the form's -1
        // for bad input fails here.
        if (title.trim().isEmpty() || days < 0 || days > 3650) return false;
        try {
            JSONArray items = items(c);
            // The due date is today plus days in yyyy-MM-dd form; with days 0 it is due today and
            // shows on the next check.
            items.put(new JSONObject().put("title", title.trim()).put("due", LocalDate.now().plusDays(days).toString()).put("shown", false));
            prefs(c).edit().putString("items", items.toString()).apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Shows each reminder that is due and not shown yet. */
    public static void check(Context c) {
        try {
            JSONArray items = items(c);
            boolean changed = false;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // An entry is skipped if already shown or due after today, so overdue entries show
                // as well as today's.
                if (item.optBoolean("shown") || LocalDate.parse(item.getString("due")).isAfter(LocalDate.now())) continue;
                NotificationManager manager = c.getSystemService(NotificationManager.class);
                // Creating a channel that already exists leaves it in place, so repeating this per
                // item does not duplicate it.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Автомобиль", NotificationManager.IMPORTANCE_DEFAULT));
                // The id 7000 plus the list index keeps the notifications from one check from
                // replacing each other.
                manager.notify(7000 + i, new NotificationCompat.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_stat_pride)
                        .setContentTitle("Напоминание по автомобилю").setContentText(item.getString("title")).setAutoCancel(true).build());
                // Setting the flag, and saving it below, is what keeps each reminder from being
                // shown twice.
                item.put("shown", true);
                changed = true;
            }
            // Writes only when something was shown, so a check with nothing due leaves the stored
            // list untouched.
            if (changed) prefs(c).edit().putString("items", items.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /** Sets the next morning check at 9:00. */
    public static void schedule(Context c) {
        // Always the next day at 9:00, even when called early in the morning before nine.
        LocalDateTime next = LocalDate.now().plusDays(1).atTime(9, 0);
        long at = next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The fixed request code 7001 with FLAG_UPDATE_CURRENT makes each call replace the earlier
        // pending alarm instead of adding another.
        PendingIntent intent = PendingIntent.getBroadcast(c, 7001, new Intent(c, CarReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A one-shot wake-up alarm in wall-clock time; it does not repeat by itself.
        c.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, at, intent);
    }

    /** Adds the reminders button to the settings screen, once. */
    public static void attach(final Activity a) {
        View anchor = a.findViewById(a.getResources().getIdentifier("appSettingsList", "id", a.getPackageName()));
        // The tag test keeps repeated calls from adding a second button.
        if (!(anchor instanceof LinearLayout) || anchor.findViewWithTag(TAG) != null) return;
        Button button = new Button(a);
        button.setTag(TAG);
        button.setAllCaps(false);
        button.setText("Напоминания по автомобилю");
        ((LinearLayout) anchor).addView(button);
        button.setOnClickListener(v -> {
            // The list is built at click time, so it includes entries added since the screen
            // opened.
            StringBuilder list = new StringBuilder();
            JSONArray items = items(a);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                list.append(item.optString("due")).append(" · ").append(item.optString("title")).append('\n');
            }
            LinearLayout form = new LinearLayout(a);
            form.setOrientation(LinearLayout.VERTICAL);
            final EditText title = new EditText(a);
            title.setHint("Что сделать, например ТО");
            final EditText days = new EditText(a);
            days.setHint("Через сколько дней");
            days.setInputType(InputType.TYPE_CLASS_NUMBER);
            form.addView(title);
            form.addView(days);
            PrideVisual.showBuilder(new AlertDialog.Builder(a).setTitle("Напоминания по автомобилю")
                    .setMessage(list.length() == 0 ? "Напоминаний пока нет" : list.toString().trim()).setView(form)
                    .setNegativeButton("Закрыть", null).setPositiveButton("Добавить", (d, w) -> {
                        // Text that is not a whole number becomes -1, which add rejects with the
                        // hint toast.
                        int count;
                        try {
                            count = Integer.parseInt(days.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            count = -1;
                        }
                        Toast.makeText(a, add(a, title.getText().toString(), count) ? "Напоминание добавлено"
                                : "Укажите, что сделать, и число дней от 0 до 3650", Toast.LENGTH_LONG).show();
                        // Runs after every press of the add button, whether or not the entry was
                        // stored.
                        schedule(a);
                    }));
        });
    }
}
