/*
 * Drives the driver group chat and the support chat under Robolectric against the relay inherited
 * from SignedInTest, where the signed-in driver is 79990000001. Each test builds and sets up an
 * activity, then acts through its input field, send button or menus. It then polls with
 * AppDriver.await until the asynchronous round trip appears in the screen's message list. It
 * checks both the screen and the lists the relay records (groupChat, support, media), so each
 * assertion covers what the user sees and what reached the relay.
 */
package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drivers' group chat, its photos, and the support chat, through the relay. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends SignedInTest {
    @Test
    public void theGroupChatShowsOtherDriversAndSendsUnderTheDriversName() throws Exception {
        // Seeds one message from another driver before the screen opens, so groupChat starts with
        // one entry and the driver's own message lands at index 1.
        relay.chat("79990000002", "Пётр", "Кто на Садовой?");
        DriverCommunityActivity chat = Robolectric.buildActivity(DriverCommunityActivity.class).setup().get();
        // Joining the texts with newlines makes the check require the sender's name immediately
        // followed by its message as adjacent entries, not just both somewhere on screen.
        AppDriver.await(() -> String.join("\n", AppDriver.texts(chat.messageList)).contains("Пётр\nКто на Садовой?"));
        // A blank message is not sent.
        chat.inputField.setText("   ");
        chat.sendButton.performClick();
        // The size is still 1, the seeded message only, so the whitespace-only input never reached
        // the relay.
        assertEquals(1, relay.groupChat.size());
        chat.inputField.setText("Я рядом");
        chat.sendButton.performClick();
        AppDriver.await(() -> AppDriver.texts(chat.messageList).contains("Я рядом"));
        // The relay records the name and phone from the signed-in profile, not from anything typed
        // in the chat.
        assertEquals("Иван Петров", relay.groupChat.get(1).getString("display_name"));
        assertEquals("79990000001", relay.groupChat.get(1).getString("external_user_id"));
        // The input field is emptied once the message has gone out.
        assertEquals("", chat.inputField.getText().toString());
    }

    @Test
    public void theDriverWritesToSupportAndItsAnswerArrives() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat.inputField.setText("Не приходят заказы");
        chat.sendButton.performClick();
        AppDriver.await(() -> AppDriver.texts(chat.messageList).contains("Не приходят заказы"));
        // The reply is added on the relay side only, so the screen has to fetch it itself.
        relay.supportReply("79990000001", "Проверим, напишем через 5 минут");
        // Advancing the main looper's clock by ten seconds runs the delayed tasks posted within
        // that time, and the reply then shows under the label "Поддержка".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppDriver.await(() -> String.join("\n", AppDriver.texts(chat.messageList)).contains("Поддержка\nПроверим, напишем через 5 минут"));
    }

    @Test
    public void aPhotoIsPostedAsAFileCardAndItsAuthorDeletesIt() throws Exception {
        // The file is 2048 bytes, and 2048 / 1024 = 2.0 is shown with a comma as "2,0 КБ" in the
        // expected card text.
        java.io.File photo = java.io.File.createTempFile("street", ".jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[2048]);
        DriverCommunityActivity chat = Robolectric.buildActivity(DriverCommunityActivity.class).setup().get();
        WindowTest.find(chat.findViewById(android.R.id.content), "📎").performClick();
        android.content.Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Answers the started picker as if the user chose this file by its file URI, and the
        // upload is then counted in relay.media.
        shadowOf(chat).receiveResult(picker, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
        String card = "📎 " + photo.getName() + " · 2,0 КБ";
        AppDriver.await(() -> WindowTest.find(chat.messageList, card) != null);
        assertEquals(1, relay.media.size());

        ((android.view.View) WindowTest.find(chat.messageList, card).getParent()).performLongClick();
        // Picks index 2 of the latest dialog's items, and the wait then requires the relay's media
        // list and the on-screen card to both be gone.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppDriver.await(() -> relay.media.isEmpty() && WindowTest.find(chat.messageList, card) == null);
    }

    @Test
    public void aQuestionToTheAssistantIsSignedAndKeptApart() throws Exception {
        // The flag is written before the activity is built, so the screen reads it from the start.
        AppDriver.app().getSharedPreferences("chat_ui_v366", 0).edit().putBoolean("assistant", true).commit();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat.inputField.setText("Как поднять рейтинг?");
        chat.sendButton.performClick();
        // The relay takes it only with a valid signature; the screen shows the question without its prefix.
        AppDriver.await(() -> AppDriver.texts(chat.messageList).contains("Как поднять рейтинг?"));
        // The relay keys support threads by phone, and the assistant thread adds
        // "/support-assistant" to that key. The question lands only there, and the plain support
        // key stays absent.
        assertEquals(1, relay.support.get("79990000001/support-assistant").size());
        assertEquals(null, relay.support.get("79990000001"));
    }

    @Test
    public void theChatAsksForNotificationsOnceThenOpensTheirSettingsAndCloses() throws Exception {
        // Notifications are reported as disabled, so the screen shows its notification prompt with
        // its two buttons.
        shadowOf(AppDriver.app().getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        org.robolectric.android.controller.ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity chat = screen.get();
        android.view.View content = chat.findViewById(android.R.id.content);
        assertTrue(WindowTest.find(content, "Уведомления").isShown() && WindowTest.find(content, "Закрыть").isShown());
        WindowTest.find(content, "Уведомления").performClick();
        // The first tap asks for the POST_NOTIFICATIONS runtime permission.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        // Asked once: the next tap opens the app's notification settings.
        WindowTest.find(content, "Уведомления").performClick();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(chat).getNextStartedActivity().getAction());
        WindowTest.find(content, "Закрыть").performClick();
        assertTrue(chat.isFinishing());
        // The closed screen's chat look lets go of it.
        screen.destroy();
        // ChatUiRepair.states is a static map keyed by activity. Destroying the screen must remove
        // its entry, or the static map would keep the finished activity reachable.
        assertTrue(!ChatUiRepair.states.containsKey(chat));
    }
}
