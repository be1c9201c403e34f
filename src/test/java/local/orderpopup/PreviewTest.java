/*
 * Opens the two preview activities under Robolectric and reads every text in their windows. The
 * open helper builds the activity from the given extras and awaits once. It fails if the preview's
 * error message appears, and otherwise returns the texts. The window preview test also checks that
 * its sample order stays out of the driver's order state and does not trigger the park guard's
 * block.
 */
package local.orderpopup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import stubs.relay.RelayServer;

/** The previews draw the window's card for the stage, mode and tariff their extras give. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    static List<String> open(Class<? extends Activity> screen, Intent extras) throws Exception {
        // setClass aims the caller's extras-only intent at the screen and keeps its extras.
        Activity activity = Robolectric.buildActivity(screen, extras.setClass(AppDriver.app(), screen)).setup().get();
        AppDriver.await(() -> true);
        List<String> texts = AppDriver.texts(activity.getWindow().getDecorView());
        // The joined texts serve as the failure message, so a failing check prints everything the
        // screen showed.
        assertFalse(String.join("\n", texts), String.join("\n", texts).contains("Ошибка предпросмотра"));
        return texts;
    }

    @Test
    public void stagesPreviewShowsTheCard() throws Exception {
        String stages = String.join("\n", open(OrderStagesPreviewActivity.class,
                new Intent().putExtra("stage", "waiting").putExtra("mode", "loading")));
        assertTrue(stages, stages.contains("На месте · Комфорт"));
        // Drag mode without the draw-over-other-apps permission says so instead of adding the window.
        String drag = String.join("\n", open(OrderStagesPreviewActivity.class, new Intent().putExtra("mode", "drag")));
        assertTrue(drag, drag.contains("Нет разрешения на показ поверх других приложений"));
    }

    @Test
    public void windowPreviewShowsTheCardAndLeavesTheDriversOrdersAlone() throws Exception {
        try (RelayServer relay = AppDriver.signedIn()) {
            AppDriver.parkMember();
            Activity preview = Robolectric.buildActivity(WindowPreviewActivity.class, new Intent(AppDriver.app(), WindowPreviewActivity.class)
                    .putExtra("stage", "incoming").putExtra("tariff", "Комфорт").putExtra("destination", true)).setup().get();
            AppDriver.await(() -> true);
            String card = String.join("\n", AppDriver.texts(preview.getWindow().getDecorView()));
            assertTrue(card, card.contains("Входящий · Комфорт\nОплата: Безнал") && card.contains("Пробки: 4/10 · Самара")
                    && card.contains("≈620 ₽") && card.contains("Кэф в точке Б\nКомфорт · +80 ₽\nЭконом · +60 ₽"));
            // The sample stays out of the driver's order state, so nothing asks the relay about it and the driver is not blocked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            // The next slot is empty and the driver is not blocked, which shows the sample never
            // entered the order state.
            assertNull(OrdersFeedTest.slot(true));
            assertFalse(DispatchParkGuard.blocked(AppDriver.app()));
        }
    }
}
