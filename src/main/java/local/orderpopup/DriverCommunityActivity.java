/*
 * Community chat screen built on a host chat base class, sending the device token as a bearer
 * header with every request. getRepository pulls messages after lastId page by page into an
 * id-keyed map and returns them all with a title; the map drops duplicate ids and keeps
 * first-insertion order. handleSyncResponse posts a message with phone, display name and text.
 * lastId and the map live as long as the activity instance, so each load only asks for newer
 * messages.
 */
package local.orderpopup;

import app.orders.BaseChatActivity;
import app.orders.ChatResult;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import profile.DriverProfile;

public final class DriverCommunityActivity extends BaseChatActivity {
    public long lastId = 0L;
    /**
     * Returned by isCommunityChat, which is therefore always true.
     */
    public final boolean SKIP_BACK_ON_ENTER = true;
    public final LinkedHashMap<Long, JSONObject> messagesById = new LinkedHashMap<>();

    public final Map<String, String> authHeaders() {
        String token = getSharedPreferences("relay_settings_v12", 0).getString("device_token", "");
        // A missing token still yields the header, as "Bearer " with nothing after it.
        return MapsKt.mapOf(new Pair<>("Authorization", "Bearer ".concat(token != null ? token : "")));
    }

    @Override
    public final boolean isCommunityChat() {
        return this.SKIP_BACK_ON_ENTER;
    }

    @Override
    public final ChatResult getRepository() {
        try {
            // Fetches up to five pages of messages after the last known id.
            for (int i = 0; i < 5; ++i) {
                long afterId = this.lastId;
                String resp = BaseChatActivity.fetch(this,
                    MediaChatRepair.groupUrl(new StringBuilder("/api/drivers/chat?after=").append(afterId)
                        .append("&external_user_id=").append(URLEncoder.encode(this.getPhone(), "UTF-8"))
                        .append("&display_name=").append(URLEncoder.encode(DriverProfile.displayName(this), "UTF-8")).toString()),
                    null, this.authHeaders(), 2
                );
                JSONArray arr = new JSONArray(resp);
                int n = arr.length();
                for (int idx = 0; idx < n; ++idx) {
                    JSONObject message = arr.getJSONObject(idx);
                    // A repeated id replaces the stored message but keeps its original position in
                    // the map.
                    this.messagesById.put(message.getLong("id"), message);
                    // Taking the maximum keeps lastId from moving backward if a page arrives out
                    // of order.
                    this.lastId = Math.max(this.lastId, message.getLong("id"));
                }
                // A page of fewer than 200 is taken as the last one; for example pages of 200, 200
                // and 37 take three requests and return under the final title.
                if (arr.length() < 200) {
                    Collection<JSONObject> values = this.messagesById.values();
                    Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
                    JSONArray arr2 = new JSONArray(CollectionsKt.toList(values));
                    return new ChatResult(arr2, "Общий чат");
                }
            }
            Collection<JSONObject> values = this.messagesById.values();
            Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
            JSONArray arr2 = new JSONArray(CollectionsKt.toList(values));
            // After five full pages (1000 messages) the loaded part is returned with a loading
            // title, and the next call resumes from lastId.
            return new ChatResult(arr2, "Загружаем историю…");
        } catch (Throwable thrown) {
            // Any error, checked IO and JSON ones included, propagates unchanged; messages merged
            // before the failure stay in the map and lastId.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void handleSyncResponse(String text) throws IOException, JSONException {
        Intrinsics.checkNotNullParameter(text, "text");
        JSONObject body = new JSONObject().put("external_user_id", this.getPhone()).put("display_name", DriverProfile.displayName(this)).put("text", text);
        sendRequest("/api/drivers/chat", body, this.authHeaders());
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable escapes as is; the return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
