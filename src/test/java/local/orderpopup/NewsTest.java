/*
 * Drives the park-news screen and chat push handling under Robolectric against the relay inherited
 * from SignedInTest. One test publishes a news item with a generated PNG photo. It waits until the
 * screen's cards show the image and the relay lists the signed-in driver as a reader, then checks
 * the title and that the body's @ handle became a link span. The other turns off a chat switch in
 * the screen's notification dialog, then checks that a chat push still raises the unread counter
 * but posts nothing, while a support-chat push is posted.
 */
package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The park's news from the relay, with its photo, marked read; the news screen's switches silence a chat's pushes. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends SignedInTest {
    @Test
    public void theParksNewsIsShownWithItsPhotoAndMarkedRead() throws Exception {
        // An 8×8 solid red bitmap compressed to PNG gives the relay a real image, so the card's
        // ImageView only gets a drawable once those photo bytes are loaded.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        relay.publish("Собрание водителей", "В пятницу в 18:00, вопросы — @pride_park", png.toByteArray());
        ParkNewsActivity screen = Robolectric.buildActivity(ParkNewsActivity.class).setup().get();
        // Both conditions are awaited in one check, since the image load and the read receipt each
        // finish asynchronously and in no fixed order.
        AppDriver.await(() -> ((ImageView) AppDriver.find(screen.cards, ImageView.class)).getDrawable() != null
                && relay.news.get(0).readBy.contains("79990000001"));
        assertTrue(AppDriver.texts(screen.cards).contains("Собрание водителей"));
        TextView body = (TextView) WindowTest.find(screen.cards, "В пятницу в 18:00, вопросы — @pride_park");
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertEquals("https://t.me/pride_park", links[0].getURL());
    }

    @Test
    public void aChatSilencedInTheNewsSettingsIsCountedButNotAnnounced() throws Exception {
        ParkNewsActivity screen = Robolectric.buildActivity(ParkNewsActivity.class).setup().get();
        WindowTest.find(screen.findViewById(android.R.id.content), "♬").performClick();
        // The tap on "♬" is expected to have shown a dialog, which getLatestAlertDialog returns as
        // the most recent one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Switch) WindowTest.find(dialog.getWindow().getDecorView(), "Сообщения чата водителей")).setChecked(false);
        NotificationManager notifications = screen.getSystemService(NotificationManager.class);
        // With no "chat" key the message falls under the switch just turned off, so handle accepts
        // it and the counter reaches 1, but no notification is posted.
        assertTrue(ChatNotificationRepair.handle(screen, Map.of("type", "chat", "text", "Привет")));
        assertEquals(1, screen.getSharedPreferences("chat_counter", 0).getInt("unread", 0));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // Naming the support chat puts the message outside that switch, so exactly one
        // notification appears.
        ChatNotificationRepair.handle(screen, Map.of("type", "chat", "chat", "support", "text", "Ответ"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
