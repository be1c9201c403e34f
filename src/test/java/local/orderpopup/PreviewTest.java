package local.orderpopup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The previews draw the window's card for the stage, mode and tariff their extras give. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    static List<String> open(Class<? extends Activity> screen, Intent extras) throws Exception {
        Activity activity = Robolectric.buildActivity(screen, extras.setClass(AppDriver.app(), screen)).setup().get();
        AppDriver.await(() -> true);
        List<String> texts = AppDriver.texts(activity.getWindow().getDecorView());
        assertFalse(String.join("\n", texts), String.join("\n", texts).contains("Ошибка предпросмотра"));
        return texts;
    }

    @Test
    public void stagesPreviewShowsTheCard() throws Exception {
        String stages = String.join("\n", open(OrderStagesPreviewActivity.class,
                new Intent().putExtra("stage", "waiting").putExtra("mode", "loading")));
        assertTrue(stages, stages.contains("На месте · Комфорт"));
    }

    @Test
    public void windowPreviewShowsTheCard() throws Exception {
        AppDriver.app().getSharedPreferences("relay_settings_v12", 0).edit().putString("device_token", "token-1").commit();
        AppDriver.parkMember();
        Activity preview = Robolectric.buildActivity(WindowPreviewActivity.class, new Intent(AppDriver.app(), WindowPreviewActivity.class)
                .putExtra("stage", "incoming").putExtra("tariff", "Комфорт").putExtra("destination", true)).setup().get();
        AppDriver.await(() -> AppDriver.texts(preview.getWindow().getDecorView()).containsAll(List.of("Входящий · Комфорт", "Оплата: Безнал")));
    }
}
