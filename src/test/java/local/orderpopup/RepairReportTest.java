package local.orderpopup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.relay.Repairs;

/** A bug report goes to the relay with its photo and opens the support chat; feedback on its test build is sent. */
@RunWith(RobolectricTestRunner.class)
public class RepairReportTest extends SignedInTest {
    @Test
    public void aReportWithAPhotoIsSentAndItsTestBuildRated() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0};
        File photo = File.createTempFile("report", ".png");
        Files.write(photo.toPath(), png);
        RepairReportActivity screen = Robolectric.buildActivity(RepairReportActivity.class).setup().get();
        // A report without a real description is refused before anything is sent.
        screen.description.setText("ошибка");
        screen.send.performClick();
        assertEquals("Добавьте описание и шаги повторения", screen.state.getText().toString());
        assertTrue(relay.repairs.reports.isEmpty());
        screen.description.setText("Окно заказа не закрывается после завершения поездки");
        screen.mediaUri = Uri.fromFile(photo);
        screen.send.performClick();
        AppDriver.await(() -> screen.state.getText().toString().startsWith("Обращение принято"));
        Repairs.Report report = relay.repairs.reports.get(0);
        assertEquals("Окно заказа не закрывается после завершения поездки", report.text);
        assertArrayEquals(png, report.attachment);
        assertTrue(report.attachmentComplete);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals("local.orderpopup.ChatActivity", chat.getComponent().getClassName());
        ChatActivity support = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        AppDriver.await(() -> String.join("\n", AppDriver.texts(support.messageList)).contains("Обращение #1 принято"));

        relay.repairs.testBuild(1, relay.url() + "/releases/driver/repair-1.apk", "ab".repeat(32));
        WindowTest.find(screen.findViewById(android.R.id.content), "Мои обращения и тестовые сборки").performClick();
        AppDriver.await(() -> WindowTest.find(screen.rows, "#1 · Тестирование") != null);
        WindowTest.find(screen.rows, "Исправлено").performClick();
        AppDriver.await(() -> report.state.equals("confirmed") && WindowTest.find(screen.rows, "#1 · Исправлено") != null);
    }
}
