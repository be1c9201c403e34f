/*
 * Lets a driver file a bug report with an optional photo or video, list earlier reports with their
 * build status, and rate a test build as fixed or not. Every network call goes through api, which
 * takes the device token from the relay_settings_v12 preferences and prefixes paths with the URL
 * from applySmsRelayUrl. In the activity these calls run on one single-thread executor, so a
 * submit, its upload and any list reload run in the order they were queued. The closing flag keeps
 * late background results from touching views after onDestroy. The static attach and attachChat
 * hooks insert entry buttons into other activities' layouts.
 */
package local.orderpopup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairReportActivity extends Activity {
    final String base = "https://relay.example";
    /**
     * Tasks run one at a time in submission order; onDestroy calls shutdownNow, which drops queued
     * tasks and interrupts the running one.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    LinearLayout rows; EditText description; TextView state, mediaLabel; Button send, pick, clear;
    /**
     * requestId goes out with each report and survives recreation through saved state. It is
     * replaced only after a successful send or when the attachment is cleared, so a retry after a
     * failure reuses the same id.
     */
    Uri mediaUri; String requestId = UUID.randomUUID().toString(); boolean closing;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); setTitle("Сообщить об ошибке");
        // Restoring the id means a resend after rotation or process recreation carries the same
        // request_id as before.
        if (saved != null) requestId = saved.getString("request_id", requestId);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(20,20,20,20);
        TextView warning = new TextView(this);
        warning.setText("Не используйте эту кнопку ради шутки или проверки. Сообщайте только о реальных ошибках и опишите, как их повторить.");
        warning.setTextColor(Color.rgb(170, 65, 0)); warning.setPadding(0, 0, 0, 16); root.addView(warning);
        TextView hint = new TextView(this);
        hint.setText("Опишите, что произошло, что ожидали и как повторить ошибку. Не указывайте телефоны, адреса пассажиров и пароли.");
        root.addView(hint);
        // The view id lets Android save and restore the typed text across recreation, because
        // views without an id keep no state.
        description = new EditText(this); description.setId(782701); description.setHint("Описание и шаги повторения");
        description.setMinLines(4); description.setMaxLines(8); description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)}); root.addView(description);
        // The label is chosen from the restored Uri, so a picked attachment still shows as chosen
        // after rotation.
        if (saved != null) mediaUri = saved.getParcelable("media_uri");
        mediaLabel = new TextView(this); mediaLabel.setText(mediaUri == null?"Фото или видео не выбрано":"Вложение выбрано"); root.addView(mediaLabel);
        pick = new Button(this); pick.setText("Добавить фото или видео · до 30 МБ");
        pick.setOnClickListener(v -> {Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg","image/png","image/webp","video/mp4"}); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); startActivityForResult(i,7827);});
        // Clearing also draws a fresh requestId, so the next send does not reuse the id of an
        // earlier attempt.
        root.addView(pick); clear = new Button(this); clear.setText("Убрать вложение"); clear.setOnClickListener(v -> {mediaUri=null; mediaLabel.setText("Фото или видео не выбрано"); requestId=UUID.randomUUID().toString();}); root.addView(clear);
        state = new TextView(this); root.addView(state); send = new Button(this); send.setText("Отправить в личный чат"); root.addView(send);
        send.setOnClickListener(v -> submit());
        Button again = new Button(this); again.setText("Мои обращения и тестовые сборки"); root.addView(again);
        again.setOnClickListener(v -> load());
        // rows is added inside root below the form, so both the form and the report list scroll
        // together.
        ScrollView scroll = new ScrollView(this); rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); root.addView(rows); scroll.addView(root); setContentView(scroll);
        load();
    }
    @Override protected void onSaveInstanceState(Bundle out) { out.putString("request_id", requestId); out.putParcelable("media_uri", mediaUri); super.onSaveInstanceState(out); }
    @Override protected void onActivityResult(int code, int result, Intent data) { super.onActivityResult(code,result,data);
        // Only a successful result from this picker that carries a Uri replaces the attachment.
        if (code == 7827 && result == RESULT_OK && data != null && data.getData() != null) { mediaUri = data.getData();
            // Providers that offer no persistable grant throw SecurityException here; it is
            // ignored and reading relies on the grant that came with the result.
            try { getContentResolver().takePersistableUriPermission(mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {}
            mediaLabel.setText("Фото или видео выбрано");
        } }
    void submit() {
        // The Uri is copied on the UI thread so the worker uses the value from tap time even if
        // the field changes later.
        String text = description.getText().toString().trim(); Uri media = mediaUri;
        // The check uses trimmed text: "  crash  " trims to 5 characters and is rejected before
        // any network call.
        if (text.length() < 10) { state.setText("Добавьте описание и шаги повторения"); return; }
        // Inputs stay disabled until the success block or error() turns them back on.
        send.setEnabled(false); pick.setEnabled(false); clear.setEnabled(false); description.setEnabled(false);
        state.setText("Отправка…");
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("request_id", requestId).put("text", text)
                        .put("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
                        .put("media_expected", media != null);
                // The reply must hold id, conversation_id and chat_token; if a key is missing,
                // getLong or getString throws and error() re-enables the form.
                JSONObject response = new JSONObject(request("/api/drivers/repairs", body));
                // The upload runs before the chat preferences are written, so a failed upload
                // leaves them untouched and keeps requestId for a retry.
                if (media != null) { if (!closing) runOnUiThread(() -> state.setText("Загрузка вложения…")); upload(response.getLong("id"), media); }
                // The conversation id and chat token are stored under driver_chat before the chat
                // screen is opened by class name.
                getSharedPreferences("driver_chat", MODE_PRIVATE).edit().putLong("conversation_id", response.getLong("conversation_id"))
                        .putString("chat_token", response.getString("chat_token")).apply();
                if (!closing) runOnUiThread(() -> {
                    // A new requestId is drawn here so the next report is not taken as a repeat of
                    // this one.
                    requestId = UUID.randomUUID().toString(); description.setText(""); mediaUri = null; mediaLabel.setText("Фото или видео не выбрано");
                    send.setEnabled(true); pick.setEnabled(true); clear.setEnabled(true); description.setEnabled(true);
                    state.setText("Обращение принято. Ответ появится в личном чате.");
                    Intent intent = new Intent(); intent.setClassName(getPackageName(), "local.orderpopup.ChatActivity"); startActivity(intent);
                });
            } catch (Exception error) { error(error); }
        });
    }
    /**
     * Reads the whole file into memory and PUTs it as raw bytes with a fixed Content-Length, maps
     * 413 and 415 to messages, then calls the complete endpoint. Any failure propagates to
     * submit's catch.
     */
    void upload(long id, Uri uri) throws Exception {
        ByteArrayOutputStream staged = new ByteArrayOutputStream(); try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Не удалось открыть файл"); byte[] data = new byte[8192]; int read;
            // The limit is 31,457,280 bytes, checked after each chunk, so at most one 8192-byte
            // chunk past it is buffered before the read stops.
            while ((read = input.read(data)) != -1) { staged.write(data, 0, read); if (staged.size() > 30 * 1024 * 1024) throw new IOException("Фото или видео должно быть меньше 30 МБ"); }
        }
        HttpURLConnection http = (HttpURLConnection) new URL(app.relay.RelayKt.applySmsRelayUrl(this) + "/api/drivers/repairs/" + id + "/attachment").openConnection();
        // The 90-second read timeout leaves more time than api's 25 seconds for the server to
        // accept a large body.
        http.setRequestMethod("PUT"); http.setDoOutput(true); http.setConnectTimeout(15000); http.setReadTimeout(90000);
        // No empty-token check is made here, but upload is only reached after request has
        // succeeded, and api rejects an empty token.
        String token = getSharedPreferences("relay_settings_v12", MODE_PRIVATE).getString("device_token", "");
        // Fixed-length streaming sends staged.size() as the length and writes the body without
        // extra buffering inside the connection.
        http.setRequestProperty("Authorization", "Bearer " + token); http.setRequestProperty("Content-Type", "application/octet-stream"); http.setFixedLengthStreamingMode(staged.size());
        try {
            try (OutputStream output = http.getOutputStream()) { staged.writeTo(output); }
            int code = http.getResponseCode();
            if (code != 200) throw new IOException(code == 413 ? "Файл слишком большой" : code == 415 ? "Поддерживаются JPG, PNG, WebP и MP4" : "Вложение не отправлено: " + code);
        } finally { http.disconnect(); }
        // A non-null empty JSON object makes api send a POST.
        api(this, "/api/drivers/repairs/" + id + "/attachment/complete", new JSONObject());
    }
    String request(String path, JSONObject body) throws Exception { return api(this, path, body); }

    /**
     * A null body means the default GET; any other body is POSTed as UTF-8 JSON. A non-200 code
     * becomes an IOException whose message is shown to the user, with 401 and 409 mapped to their
     * own text. The reply is read in 4096-byte chunks and the read fails once more than 500,000
     * bytes arrive.
     */
    static String api(Activity activity, String path, JSONObject body) throws Exception {
        String token = activity.getSharedPreferences("relay_settings_v12", MODE_PRIVATE).getString("device_token", "");
        // An unset token fails before any connection is opened.
        if (token.isEmpty()) throw new IOException("Сначала подключите водителя к парку");
        HttpURLConnection http = (HttpURLConnection) new URL(app.relay.RelayKt.applySmsRelayUrl(activity) + path).openConnection();
        http.setConnectTimeout(15000); http.setReadTimeout(25000); http.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) { http.setRequestMethod("POST"); http.setDoOutput(true); http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = http.getOutputStream()) { output.write(body.toString().getBytes("UTF-8")); } }
            int code = http.getResponseCode(); if (code != 200) {
                throw new IOException(code == 401 ? "Подключите водителя заново" : code == 409 ? "Тестовая сборка ещё не готова" : "Не удалось выполнить запрос: " + code);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = http.getInputStream()) { byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) { output.write(buffer, 0, read); if (output.size() > 500000) throw new IOException("Слишком большой ответ"); }
            }
            return output.toString("UTF-8");
        } finally { http.disconnect(); }
    }

    /**
     * Fetches the report list off the UI thread and renders it. A failure only sets the state
     * text.
     */
    void load() {
        executor.execute(() -> {
            try {
                JSONArray list = new JSONArray(request("/api/drivers/repairs", null));
                if (!closing) runOnUiThread(() -> render(list));
            } catch (Exception error) { if (!closing) runOnUiThread(() -> state.setText(error.getMessage())); }
        });
    }
    /**
     * Re-enables the form after a failed send, and shows the exception message as the state. A
     * failed list load only shows its message, as a send may still be queued behind it.
     */
    void error(Exception error) { if (!closing) runOnUiThread(() -> { state.setText(error.getMessage()); send.setEnabled(true); pick.setEnabled(true); clear.setEnabled(true); description.setEnabled(true); }); }
    /**
     * Rebuilds the list on each call: one status line per report, plus a download button and two
     * feedback buttons when the build passes the checks.
     */
    void render(JSONArray list) {
        rows.removeAllViews();
        for (int index = 0; index < list.length(); index++) {
            // Entries that are not JSON objects are skipped.
            JSONObject item = list.optJSONObject(index); if (item == null) continue;
            long id = item.optLong("id"); String sha = item.optString("sha256", "");
            TextView status = new TextView(this); String value = item.optString("state");
            // Any state not listed, including a missing one that optString returns as empty, falls
            // through to the last text.
            String text = value.equals("queued") ? "В очереди" : value.equals("working") ? "Исправление" : value.equals("testing") ? "Тестирование" : value.equals("confirmed") ? "Исправлено" : value.equals("rejected") ? "Не помогло" : "Нужна проверка сотрудника";
            status.setText("#" + id + " · " + text); status.setPadding(0, 16, 0, 8); rows.addView(status);
            String url = item.optString("url", "");
            if (!url.startsWith(builds(this)) || !sha.matches("[a-f0-9]{64}")) continue;
            Button download = new Button(this); download.setText("Скачать отдельное тестовое приложение");
            download.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))); rows.addView(download);
            // Each pass creates a new button and captures its own fixed value, true for the first
            // and false for the second.
            for (boolean fixed : new boolean[]{true,false}) { Button feedback = new Button(this); feedback.setText(fixed ? "Исправлено" : "Не помогло"); feedback.setOnClickListener(v -> {
                // The sha256 is sent so the feedback is tied to one build. On success, load()
                // queues a reload behind this task on the same executor. On failure, error() also
                // re-enables the form inputs.
                feedback.setEnabled(false); executor.execute(() -> { try { request("/api/drivers/repairs/" + id + "/feedback", new JSONObject().put("sha256", sha).put("fixed", fixed)); if (!closing) runOnUiThread(() -> { feedback.setEnabled(true); state.setText("Отзыв отправлен"); }); load(); } catch (Exception error) { error(error); if (!closing) runOnUiThread(() -> feedback.setEnabled(true)); } }); });
                rows.addView(feedback); }
        }
    }
    /**
     * closing is set before shutdown, so tasks that are interrupted or finish late skip their UI
     * updates.
     */
    @Override public void onDestroy() { closing = true; executor.shutdownNow(); super.onDestroy(); }
    // Adds a test-build feedback button to the chat screen's top layout.
    public static void attachChat(final Activity activity) {
        // Calls from any other activity do nothing.
        if (!activity.getClass().getName().equals("local.orderpopup.ChatActivity")) return;
        View root = activity.findViewById(android.R.id.content);
        // Content's first child must be a LinearLayout, or no button is added.
        if (!(root instanceof ViewGroup) || ((ViewGroup)root).getChildCount() == 0 || !(((ViewGroup)root).getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout content = (LinearLayout)((ViewGroup)root).getChildAt(0);
        // The tag check means repeated calls add only one button.
        if (content.findViewWithTag("repair_feedback_button") != null) return;
        final Button button = new Button(activity); button.setText("Оценить тестовую сборку"); button.setAllCaps(false); button.setTag("repair_feedback_button");
        // Index min(1, count) puts the button after the first child, or at 0 if the layout is
        // empty; -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        content.addView(button, Math.min(1, content.getChildCount()), new LinearLayout.LayoutParams(-1, -2));
        // The button stays disabled until the list request finishes, which blocks overlapping
        // requests.
        button.setOnClickListener(v -> { button.setEnabled(false); new Thread(() -> {
            try { JSONArray list = new JSONArray(api(activity, "/api/drivers/repairs", null)); JSONObject found = null;
                // The first item that passes the same sha256 and url checks as render is chosen.
                for (int i=0;i<list.length();i++) { JSONObject item=list.optJSONObject(i); if (item!=null && item.optString("sha256","").matches("[a-f0-9]{64}") && item.optString("url","").startsWith(builds(activity))) { found=item; break; } }
                final JSONObject build = found;
                if (!activity.isFinishing()) activity.runOnUiThread(() -> { button.setEnabled(true); if (build==null) { Toast.makeText(activity,"Проверенной тестовой сборки пока нет",Toast.LENGTH_LONG).show(); return; }
                    PrideVisual.showBuilder(new AlertDialog.Builder(activity).setTitle("Тестовая сборка · обращение #"+build.optLong("id")).setMessage("Сначала установите отдельную тестовую сборку и повторите ошибку. Отзыв относится именно к этой сборке.")
                        .setPositiveButton("Исправлено", (dialog,w)->chatFeedback(activity,build,true)).setNegativeButton("Не помогло", (dialog,w)->chatFeedback(activity,build,false))
                        .setNeutralButton("Скачать", (dialog,w)->activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(build.optString("url")))))); });
            } catch (Exception error) { if (!activity.isFinishing()) activity.runOnUiThread(() -> { button.setEnabled(true); Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show(); }); }
        }).start(); });
    }
    /** Where test builds may come from: HTTPS on the relay's host and port, under /releases/driver/. */
    static String builds(Activity activity) {
        return "https://" + Uri.parse(app.relay.RelayKt.applySmsRelayUrl(activity)).getEncodedAuthority() + "/releases/driver/";
    }
    static void chatFeedback(final Activity activity, final JSONObject build, final boolean fixed) {
        // Posts to the same feedback endpoint as render's buttons, on a plain thread, and reports
        // the result as a toast.
        new Thread(() -> { try { api(activity, "/api/drivers/repairs/" + build.optLong("id") + "/feedback", new JSONObject().put("sha256", build.optString("sha256")).put("fixed", fixed));
            if (!activity.isFinishing()) activity.runOnUiThread(() -> Toast.makeText(activity, "Отзыв отправлен", Toast.LENGTH_LONG).show()); }
            catch (Exception error) { if (!activity.isFinishing()) activity.runOnUiThread(() -> Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show()); }
        }).start();
    }

    // Finds the first LinearLayout held directly by a ScrollView in the view tree.
    static LinearLayout find(View view) {
        // The view itself is tested before its children, so the search is depth-first and the
        // first match in child order wins.
        if (view instanceof ScrollView && ((ScrollView)view).getChildCount() > 0 && ((ScrollView)view).getChildAt(0) instanceof LinearLayout)
            return (LinearLayout)((ScrollView)view).getChildAt(0);
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup)view; for (int i=0;i<group.getChildCount();i++) { LinearLayout found = find(group.getChildAt(i)); if (found != null) return found; }
        return null;
    }
    public static void attach(final Activity activity) {
        LinearLayout target = find(activity.findViewById(android.R.id.content));
        if (target == null || target.findViewWithTag("repair_report_button") != null) return;
        // The layout is found by name at run time; 0 means the package has no such layout, and
        // nothing is added.
        int resource = activity.getResources().getIdentifier("repair_report_settings", "layout", activity.getPackageName());
        if (resource == 0) return;
        // Inflating with attachToRoot false builds layout params from target but does not add the
        // view, so it is added only after tagging and wiring.
        View includedButton = activity.getLayoutInflater().inflate(resource, target, false);
        includedButton.setTag("repair_report_button");
        View action = includedButton.findViewWithTag("repair_report_action");
        // Without a child tagged repair_report_action there is nothing to click, so the button is
        // not added.
        if (action == null) return;
        // The report screen opens only from the dialog's positive button; cancel just closes the
        // dialog.
        action.setOnClickListener(v -> PrideVisual.showBuilder(new AlertDialog.Builder(activity)
            .setTitle("Это не игрушка")
            .setMessage("Используйте кнопку только для реальных ошибок приложения. Не отправляйте обращения ради шутки или проверки. Подготовьте описание ошибки и шаги, как её повторить.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Продолжить", (dialog, which) -> activity.startActivity(new Intent(activity, RepairReportActivity.class)))));
        target.addView(includedButton);
    }
}
