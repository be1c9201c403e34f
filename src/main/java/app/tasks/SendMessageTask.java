/*
 * Runs one background job picked by kind. Kind 6 hands the text to the chat screen that the
 * context must be. Kind 10 posts the text as the push token to the relay, using the stored device
 * token, and logs refusals and failures instead of throwing. Any other kind does nothing.
 */
package app.tasks;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.orders.EventLog;
import app.relay.RelayKt;

import org.json.JSONObject;

/** Sends something of the driver's to the relay in the background: kind 6 a chat message (the context is its chat screen), kind 10 the push token. */
public final class SendMessageTask implements Runnable {
    public final Context context;
    public final int kind;
    public final String text;

    public SendMessageTask(Context context, int kind, String text) {
        this.context = context;
        this.kind = kind;
        this.text = text;
    }

    @Override
    public void run() {
        if (kind == 6) ((app.orders.BaseChatActivity) context).send(text);
        if (kind != 10) return;
        // With no device token there is no authorised session, so nothing is sent.
        String token = context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("device_token", "");
        if (token.isEmpty()) return;
        try {
            // The relay base has no trailing slash, so the path joins cleanly. An empty base gives
            // a URL with no protocol, which throws and ends up in the catch.
            HttpURLConnection http = (HttpURLConnection) new URL(RelayKt.applySmsRelayUrl(context) + "/api/device/push-token").openConnection();
            try {
                http.setRequestMethod("POST");
                http.setConnectTimeout(7000);
                http.setReadTimeout(10000);
                http.setDoOutput(true);
                http.setRequestProperty("Authorization", "Bearer " + token);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(new JSONObject().put("push_token", text).toString().getBytes(StandardCharsets.UTF_8));
                }
                if (http.getResponseCode() != 200) EventLog.logger.record(context, "push_token_refused", "Сервер не принял токен уведомлений: HTTP " + http.getResponseCode());
            } finally {
                // Runs whether the write or the status read succeeds or throws, so the connection
                // is always released.
                http.disconnect();
            }
        } catch (Exception error) {
            EventLog.logger.record(context, "push_token_failed", "Токен уведомлений не отправлен: " + error.getClass().getSimpleName());
        }
    }
}
