package local.orderpopup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.time.OffsetDateTime;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.orders.BaseChatActivity;

/**
 * Files in the drivers' group chat: a photo is picked and posted as a message of its own, shown
 * as a file card, kept until it expires and deleted by its author (a deletion record follows).
 */
public final class MediaChatRepair {
    /** The request code of the file picker. */
    public static final int PICK = 7902;
    /** Photos up to 10 MB. */
    static final int LIMIT = 10 * 1024 * 1024;

    private MediaChatRepair() {
    }

    /** The group chat's request for messages, asking for the file cards (media) beside the texts. */
    public static String groupUrl(String path) {
        return path + (path.contains("?") ? "&" : "?") + "media=1";
    }

    /** Dialogs in the chat's theme. */
    public static int dialogTheme(Activity a) {
        return ChatUiRepair.dark(a) ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }

    /**
     * ChatUiRepair.header calls this before it themes a chat screen. Files need nothing there: a
     * picked photo comes back to the chat screen that asked for it (BaseChatActivity.onActivityResult).
     */
    public static void app(Activity a) {
    }

    /** A photo button beside the group chat's field; the picked photo comes back through PICK. */
    public static void attach(final Activity a) {
        if (!(a instanceof BaseChatActivity) || !((BaseChatActivity) a).isCommunityChat()) return;
        BaseChatActivity chat = (BaseChatActivity) a;
        if (!(chat.inputField.getParent() instanceof LinearLayout)) return;
        TextView photo = ChatUiRepair.button(a, "📎");
        photo.setContentDescription("Отправить фото");
        photo.setOnClickListener(view -> a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK));
        ((LinearLayout) chat.inputField.getParent()).addView(photo, 0);
    }

    /** Posts the picked photo to the group chat on the chat's executor, then reloads it. */
    public static void upload(final BaseChatActivity chat, final Uri uri) {
        chat.statusView.setText("Отправляем фото…");
        chat.executor.execute(() -> {
            String error = null;
            try (InputStream input = chat.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("Не удалось открыть фото");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = input.read(chunk)) != -1; ) {
                    bytes.write(chunk, 0, n);
                    if (bytes.size() > LIMIT) throw new IOException("Фото должно быть меньше 10 МБ");
                }
                String name = uri.getLastPathSegment() == null ? "photo" : uri.getLastPathSegment();
                JSONObject body = new JSONObject().put("name", name).put("external_user_id", chat.getPhone())
                        .put("display_name", profile.DriverProfile.displayName(chat))
                        .put("data", android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.NO_WRAP));
                chat.sendRequest("/api/drivers/chat/media", body, chat.authHeaders());
            } catch (Exception failed) {
                error = failed.getMessage() == null ? "Фото не отправлено" : failed.getMessage();
            }
            done(chat, error);
        });
    }

    /** Shows what failed, or reloads the chat after a change. */
    static void done(BaseChatActivity chat, String error) {
        chat.runOnUiThread(() -> {
            if (error != null) chat.statusView.setText(error);
            else chat.reload();
        });
    }

    /** Applies the deletion records (deleted_media): drops them and the files they name. */
    public static void applyDeletes(JSONArray messages) {
        java.util.Set<String> deleted = new java.util.HashSet<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null && message.has("deleted_media")) deleted.add(message.optString("deleted_media"));
        }
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.optJSONObject(i);
            JSONObject media = message == null ? null : message.optJSONObject("media");
            if (message != null && (message.has("deleted_media") || media != null && deleted.contains(media.optString("id")))) messages.remove(i);
        }
    }

    /** A file whose keeping time has passed. */
    public static boolean expired(JSONObject message) {
        JSONObject media = message.optJSONObject("media");
        if (media == null || media.optString("expires_at").isEmpty()) return false;
        try {
            return OffsetDateTime.parse(media.getString("expires_at")).isBefore(OffsetDateTime.now());
        } catch (Exception unreadable) {
            return false;
        }
    }

    /** The file card of a message with a file: its name and size; a tap opens it. */
    public static void addMedia(final Activity a, LinearLayout bubble, JSONObject message) {
        final JSONObject media = message.optJSONObject("media");
        if (media == null) return;
        TextView card = ChatUiRepair.label(a, "📎 " + media.optString("name", "Фото") + " · "
                + String.format(Locale.ROOT, "%.1f", media.optLong("size") / 1024.0).replace('.', ',') + " КБ", 15,
                ChatUiRepair.dark(a) ? 0xFF90CAFF : 0xFF247BB2);
        card.setOnClickListener(view -> a.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(app.relay.RelayKt.applySmsRelayUrl(a) + media.optString("url")))));
        bubble.addView(card);
    }

    /** Deletes one's own file from the group chat, then reloads it. */
    public static void delete(final Activity a, JSONObject message, final String mediaId) {
        if (!(a instanceof BaseChatActivity)) return;
        final BaseChatActivity chat = (BaseChatActivity) a;
        chat.executor.execute(() -> {
            String error = null;
            try {
                chat.sendRequest("/api/drivers/chat/media/" + URLEncoder.encode(mediaId, "UTF-8") + "/delete", new JSONObject(), chat.authHeaders());
            } catch (Exception failed) {
                error = failed.getMessage() == null ? "Не удалось удалить" : failed.getMessage();
            }
            done(chat, error);
        });
    }
}
