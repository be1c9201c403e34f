/*
 * Builds the chat page in code, restores the unsent draft for the chat's channel, and talks to the
 * relay over HttpURLConnection through the static fetch helper. Polling starts when onResume posts
 * poll and stops in onPause, where the draft is also saved. Loads run on the single-thread
 * executor behind the volatile loading flag. Sends report back through runOnUiThread, re-enable
 * the input and, on success, clear the draft and reload.
 */
package app.orders;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.relay.RelayKt;
import app.tasks.SendMessageTask;
import local.orderpopup.ChatUiRepair;
import local.orderpopup.MediaChatRepair;
import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * A chat screen with the relay: the title bar, the messages, the field and its send button. The
 * subclass loads the messages (getRepository) and sends one (handleSyncResponse); loading runs on
 * the executor on every resume, every 10 s while shown and after a send.
 */
public abstract class BaseChatActivity extends Activity {
    /**
     * Both stores are created on first use by ChatScreenTask kinds 0 and 1; drafts is read in
     * onCreate and written by saveDraft, keyed by channelKey.
     */
    public final Lazy<SharedPreferences> prefs = LazyKt.lazy(new ChatScreenTask(this, 0));
    public final Lazy<SharedPreferences> drafts = LazyKt.lazy(new ChatScreenTask(this, 1));
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler handler = new Handler(Looper.getMainLooper());
    public ScrollView scrollView;
    public LinearLayout messageList;
    public Button newMessagesButton, sendButton;
    public EditText inputField;
    public TextView statusView, subtitleView;
    /** A send is under way (set by ChatScreenTask, cleared when it ends); loading, a fetch is. */
    public volatile boolean initialized, loading;
    /**
     * Message count of the last shown load; -1 until the first, which show uses to scroll the
     * first load and to spot new messages later.
     */
    int renderedCount = -1;
    /**
     * Reposts itself after each run, so one post keeps a 10 s cycle going until removeCallbacks in
     * onPause; the first run is immediate when onResume posts it.
     */
    final Runnable poll = new Runnable() {
        public void run() {
            reload();
            handler.postDelayed(this, 10_000);
        }
    };

    public abstract boolean isCommunityChat();

    public abstract ChatResult getRepository();

    public abstract void handleSyncResponse(String text) throws IOException, org.json.JSONException;

    /** The chat's notification channel key. */
    public String channelKey() {
        return isCommunityChat() ? "community" : "support";
    }

    /** The relay's authorization with the driver's device token. */
    public Map<String, String> authHeaders() {
        return java.util.Collections.singletonMap("Authorization", "Bearer "
                + getSharedPreferences("relay_settings_v12", MODE_PRIVATE).getString("device_token", ""));
    }

    public String getPhone() {
        return getSharedPreferences("relay_settings_v12", MODE_PRIVATE).getString("phone", "");
    }

    /**
     * GET (body null) or POST a JSON body to a relay path with the headers, trying up to attempts
     * times; the reply body, or IOException with the relay's message.
     */
    public static String fetch(Context context, String path, JSONObject body, Map<String, String> headers, int attempts) throws IOException {
        // Thrown when every attempt fails to connect, and also when attempts is 0 or less, since
        // the loop then never runs.
        IOException last = new IOException("Нет связи с сервером");
        for (int attempt = 0; attempt < attempts; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(RelayKt.applySmsRelayUrl(context) + path).openConnection();
                try {
                    // 10 s to connect and 20 s per read; a timeout is an IOException and so counts
                    // as a failed attempt.
                    connection.setConnectTimeout(10_000);
                    connection.setReadTimeout(20_000);
                    for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
                    // A null body keeps the default GET; a body switches to POST with a UTF-8 JSON
                    // payload.
                    if (body != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.toString().getBytes("UTF-8"));
                        }
                    }
                    int code = connection.getResponseCode();
                    // Error replies are read from the error stream, which can be null, in which
                    // case the reply text stays empty.
                    InputStream input = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    if (input != null) try (InputStream in = input) {
                        byte[] chunk = new byte[8192];
                        for (int n; (n = in.read(chunk)) != -1; ) {
                            // Caps the reply at 2,000,000 bytes; going over throws an IOException,
                            // which is handled like a failed connection and retried.
                            if (reply.size() + n > 2_000_000) throw new IOException("Ответ слишком большой");
                            reply.write(chunk, 0, n);
                        }
                    }
                    String text = reply.toString("UTF-8");
                    if (code / 100 == 2) return text;
                    // The relay's own message field replaces the generic text naming the code when
                    // the error body is JSON with one: a 404 with {"message":"x"} gives "x".
                    String message = "Сервер ответил " + code;
                    try {
                        message = new JSONObject(text).optString("message", message);
                    } catch (Exception ignored) {
                    }
                    // A refusal is final; only a failed connection is tried again.
                    throw new IllegalStateException(message);
                } finally {
                    connection.disconnect();
                }
            } catch (IllegalStateException refused) {
                // Turns a refusal into the IOException callers expect and leaves the loop at once.
                throw new IOException(refused.getMessage());
            } catch (IOException failed) {
                // Keeps only the latest failure: with attempts 3 and three timeouts, the third
                // timeout is what gets thrown.
                last = failed;
            }
        }
        throw last;
    }

    /** POSTs the body to the relay path with the headers. */
    public void sendRequest(String path, JSONObject body, Map<String, String> headers) throws IOException {
        fetch(this, path, body, headers, 1);
    }

    public void saveDraft() {
        drafts.getValue().edit().putString(channelKey(), inputField.getText().toString()).apply();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // ChatUiRepair.prepare is called before any view is built, and attach only after
        // setContentView.
        ChatUiRepair.prepare(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText(isCommunityChat() ? "Чат водителей" : "Поддержка");
        title.setTextSize(20);
        bar.addView(title);
        page.addView(bar);
        // The chat's notifications (asks for the permission once, then opens their settings), and closing the chat.
        LinearLayout controls = new LinearLayout(this);
        Button notices = new Button(this);
        notices.setText("Уведомления");
        notices.setOnClickListener(view -> new ChatScreenTask(this, 3).invoke());
        // Width 0 with weight 1 splits the row evenly between the two buttons; -2 is WRAP_CONTENT
        // height.
        controls.addView(notices, new LinearLayout.LayoutParams(0, -2, 1));
        Button close = new Button(this);
        close.setText("Закрыть");
        close.setOnClickListener(view -> new ChatScreenTask(this, 2).invoke());
        controls.addView(close, new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(controls);
        subtitleView = new TextView(this);
        subtitleView.setText(isCommunityChat() ? "Сообщения видят все водители парка" : "Ответит сотрудник парка");
        page.addView(subtitleView);
        statusView = new TextView(this);
        statusView.setText("Подключаемся…");
        page.addView(statusView);
        scrollView = new ScrollView(this);
        messageList = new LinearLayout(this);
        messageList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(messageList);
        // Width -1 (MATCH_PARENT), height 0 with weight 1: the message list takes all the height
        // the other rows leave.
        page.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        newMessagesButton = new Button(this);
        newMessagesButton.setText("Новые сообщения ↓");
        newMessagesButton.setVisibility(View.GONE);
        newMessagesButton.setOnClickListener(view -> new ChatScreenTask(this, 4).invoke());
        page.addView(newMessagesButton);
        LinearLayout row = new LinearLayout(this);
        inputField = new EditText(this);
        inputField.setHint("Сообщение");
        inputField.setText(drafts.getValue().getString(channelKey(), ""));
        row.addView(inputField, new LinearLayout.LayoutParams(0, -2, 1));
        sendButton = new Button(this);
        sendButton.setText("Отправить");
        sendButton.setOnClickListener(view -> new ChatScreenTask(this, 5).invoke());
        row.addView(sendButton);
        page.addView(row);
        setContentView(page);
        ChatUiRepair.attach(this);
    }

    @Override
    protected void onActivityResult(int request, int result, android.content.Intent data) {
        super.onActivityResult(request, result, data);
        if (request == MediaChatRepair.PICK && result == RESULT_OK && data != null && data.getData() != null)
            MediaChatRepair.upload(this, data.getData());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening a chat resets the shared unread counter to 0.
        ChatCounter.instance.clear(this);
        handler.post(poll);
    }

    @Override
    protected void onPause() {
        // Polling only runs while resumed; the draft is saved on each pause so it is there when
        // the screen is built again.
        handler.removeCallbacks(poll);
        saveDraft();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running load; reload checks isShutdown, so a late poll cannot
        // queue on a dead executor.
        executor.shutdownNow();
        ChatUiRepair.states.remove(this);
        super.onDestroy();
    }

    /** Loads the messages on the executor, unless a load is under way. */
    public void reload() {
        // loading stays true until a ChatResultTask clears it on the UI thread, so a 10 s tick
        // during a slow load is skipped instead of queuing a second fetch.
        if (loading || executor.isShutdown()) return;
        loading = true;
        executor.execute(new ChatUpdateTask(this, 1));
    }

    /**
     * Shows a loaded chat: its title line and its messages, in the chat's own look (ChatUiRepair)
     * once that is attached, else as plain lines; then scrolls to a new one.
     */
    void show(ChatResult result) {
        statusView.setText(result.title);
        JSONArray messages = result.messages;
        // When renderFirst returns false, plain draws the list instead.
        if (!ChatUiRepair.renderFirst(this, messages)) plain(messages);
        // Example: 5 messages shown, 7 loaded: if the list can still scroll down the reader is
        // above the end and gets the button, else the kind-0 task is posted. The first load
        // (renderedCount -1) always posts it; an equal or smaller count does neither.
        if (messages.length() > renderedCount && renderedCount >= 0) {
            if (scrollView.canScrollVertically(1)) newMessagesButton.setVisibility(View.VISIBLE);
            else scrollView.post(new ChatUpdateTask(this, 0));
        } else if (renderedCount < 0) scrollView.post(new ChatUpdateTask(this, 0));
        renderedCount = messages.length();
    }

    void plain(JSONArray messages) {
        messageList.removeAllViews();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) continue;
            // Own messages: in the community chat those whose external_user_id equals the stored
            // phone, in support those with sender_type "user".
            boolean own = isCommunityChat() ? getPhone().equals(message.optString("external_user_id"))
                    : "user".equals(message.optString("sender_type"));
            // Others are named by display_name in the community chat, or all shown as support
            // staff.
            String author = own ? "Вы" : isCommunityChat() ? message.optString("display_name", "Водитель") : "Поддержка";
            TextView line = new TextView(this);
            line.setText(author + "\n" + message.optString("body"));
            line.setGravity(own ? Gravity.END : Gravity.START);
            line.setPadding(12, 8, 12, 8);
            messageList.addView(line, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /** Sends the text on the executor (SendMessageTask kind 6), then reloads; the field is cleared once the relay took it. */
    public void send(String text) {
        // handleSyncResponse runs on the calling thread; only the screen update is moved to the UI
        // thread.
        String error = null;
        try {
            handleSyncResponse(text);
        } catch (Exception failed) {
            error = failed.getMessage() == null ? "Не удалось отправить сообщение" : failed.getMessage();
        }
        final String shownError = error;
        runOnUiThread(() -> {
            // Re-enables input on both outcomes; on failure the typed text stays in the field,
            // next to the error.
            initialized = false;
            sendButton.setEnabled(true);
            inputField.setEnabled(true);
            if (shownError == null) {
                inputField.setText("");
                saveDraft();
                reload();
            } else {
                statusView.setText(shownError);
            }
        });
    }
}
