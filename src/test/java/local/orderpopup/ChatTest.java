package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drivers' group chat and the support chat, through the relay. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends SignedInTest {
    @Test
    public void theGroupChatShowsOtherDriversAndSendsUnderTheDriversName() throws Exception {
        relay.chat("79990000002", "Пётр", "Кто на Садовой?");
        DriverCommunityActivity chat = Robolectric.buildActivity(DriverCommunityActivity.class).setup().get();
        AppDriver.await(() -> AppDriver.texts(chat.messageList).contains("Пётр\nКто на Садовой?"));
        // A blank message is not sent.
        chat.inputField.setText("   ");
        chat.sendButton.performClick();
        assertEquals(1, relay.groupChat.size());
        chat.inputField.setText("Я рядом");
        chat.sendButton.performClick();
        AppDriver.await(() -> AppDriver.texts(chat.messageList).contains("Вы\nЯ рядом"));
        assertEquals("Иван Петров", relay.groupChat.get(1).getString("display_name"));
        assertEquals("79990000001", relay.groupChat.get(1).getString("external_user_id"));
        assertEquals("", chat.inputField.getText().toString());
    }

    @Test
    public void theDriverWritesToSupportAndItsAnswerArrives() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat.inputField.setText("Не приходят заказы");
        chat.sendButton.performClick();
        AppDriver.await(() -> AppDriver.texts(chat.messageList).contains("Вы\nНе приходят заказы"));
        relay.supportReply("79990000001", "Проверим, напишем через 5 минут");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppDriver.await(() -> AppDriver.texts(chat.messageList).contains("Поддержка\nПроверим, напишем через 5 минут"));
    }
}
