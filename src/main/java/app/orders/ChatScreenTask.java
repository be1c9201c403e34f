/*
 * Performs one of several chat-screen actions of BaseChatActivity, picked by $id, so one class
 * serves as several callbacks. Ids 0 and 1 return the private preference stores for the chat and
 * for drafts. Id 2 closes the screen, 3 handles notification access, 4 posts a scroll to the
 * newest message, and any other id sends the typed text. Every branch except 0 and 1 returns Unit.
 */
package app.orders;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import app.tasks.SendMessageTask;
import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class ChatScreenTask implements Function0 {
    public final int $id;
    public final BaseChatActivity activity;

    public ChatScreenTask(BaseChatActivity activity, int i) {
        this.$id = i;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        SendMessageTask sendTask;
        BaseChatActivity chatActivity = this.activity;
        switch (this.$id) {
            case 0:
                return chatActivity.getSharedPreferences("driver_chat", Context.MODE_PRIVATE);
            case 1:
                return chatActivity.getSharedPreferences("chat_drafts", Context.MODE_PRIVATE);
            case 2:
                chatActivity.finish();
                return Unit.INSTANCE;
            case 3:
                // Ask for the notification permission once, otherwise open the notification settings
                ChatNotifications.ensureChannel(chatActivity);
                Lazy prefs;
                // The permission request is made only on API 33 or later, and only when
                // notifications are off, no rationale is due and the request was not made before.
                // notice_requested is stored before asking, so the request happens at most once;
                // in every other case a settings page opens instead.
                if (Build.VERSION.SDK_INT >= 33 && !NotificationManagerCompat.from(chatActivity).areNotificationsEnabled()
                        && !chatActivity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")
                        && !((SharedPreferences) (prefs = chatActivity.prefs).getValue()).getBoolean("notice_requested", false)) {
                    ((SharedPreferences) prefs.getValue()).edit().putBoolean("notice_requested", true).apply();
                    chatActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 91);
                } else {
                    Intent intent;
                    // With notifications off for the whole app, the app's notification settings
                    // open. Otherwise the settings for the channel of this chat's channelKey open.
                    if (!NotificationManagerCompat.from(chatActivity).areNotificationsEnabled()) {
                        intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE", chatActivity.getPackageName());
                    } else {
                        intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE", chatActivity.getPackageName())
                                .putExtra("android.provider.extra.CHANNEL_ID", ChatNotifications.channelId(chatActivity.channelKey()));
                    }
                    chatActivity.startActivity(intent);
                }
                return Unit.INSTANCE;
            case 4:
                // The scroll is posted to the scroll view, so it runs later on the view's thread
                // rather than inside this call.
                chatActivity.scrollView.post(new ChatUpdateTask(chatActivity, 0));
                return Unit.INSTANCE;
            default:
                String text = StringsKt.trim((CharSequence) chatActivity.inputField.getText().toString()).toString();
                // A blank text, or a send already marked by initialized, does nothing. Otherwise
                // the button and the field are disabled and the draft is saved before the send
                // task goes to the executor.
                if (!StringsKt.isBlank(text) && !chatActivity.initialized) {
                    chatActivity.initialized = true;
                    chatActivity.sendButton.setEnabled(false);
                    chatActivity.inputField.setEnabled(false);
                    chatActivity.saveDraft();
                    chatActivity.statusView.setText("Отправляем…");
                    sendTask = new SendMessageTask(chatActivity, 6, text);
                    chatActivity.executor.execute(sendTask);
                }
                return Unit.INSTANCE;
        }
    }
}
