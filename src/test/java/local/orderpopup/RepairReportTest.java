/*
 * Drives the fault report screen end to end against the relay that SignedInTest opens before each
 * test. It covers a refused short description, a report sent with a photo, the support chat that
 * sending starts, test-build rows in the report list, and the rating dialog the chat opens. Each
 * step waits with AppDriver.await on shown text or on the relay's recorded reports, so later steps
 * rely on earlier ones having finished.
 */
package local.orderpopup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.relay.Repairs;

/** A bug report goes to the relay with its photo and opens the support chat; feedback on its HTTPS test build is sent, the newest build first. */
@RunWith(RobolectricTestRunner.class)
public class RepairReportTest extends SignedInTest {
    @Test
    public void aReportWithAPhotoIsSentAndItsTestBuildRated() throws Exception {
        // Twelve bytes are written to a temp file as the photo, and the relay must later hold
        // exactly these bytes.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0};
        File photo = File.createTempFile("report", ".png");
        Files.write(photo.toPath(), png);
        RepairReportActivity screen = Robolectric.buildActivity(RepairReportActivity.class).setup().get();
        // A report without a real description is refused before anything is sent.
        screen.description.setText("ошибка");
        screen.send.performClick();
        assertEquals("Добавьте описание и шаги повторения", screen.state.getText().toString());
        // Nothing reached the relay: its report list is still empty.
        assertTrue(relay.repairs.reports.isEmpty());
        screen.description.setText("Окно заказа не закрывается после завершения поездки");
        // The photo is handed over by setting the screen's media Uri field directly, not through a
        // picker.
        screen.mediaUri = Uri.fromFile(photo);
        screen.send.performClick();
        AppDriver.await(() -> screen.state.getText().toString().startsWith("Обращение принято"));
        // The report object is kept because its state field is checked again after the build is
        // confirmed.
        Repairs.Report report = relay.repairs.reports.get(0);
        assertEquals("Окно заказа не закрывается после завершения поездки", report.text);
        assertArrayEquals(png, report.attachment);
        assertTrue(report.attachmentComplete);
        // Sending also starts the chat screen, and its intent is replayed into a real ChatActivity
        // so the support conversation can be read.
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals("local.orderpopup.ChatActivity", chat.getComponent().getClassName());
        ChatActivity support = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        AppDriver.await(() -> String.join("\n", AppDriver.texts(support.messageList)).contains("Обращение #1 принято"));

        // A test build is offered only over HTTPS on the relay's host and port.
        String builds = relay.url().replace("http://", "https://") + "/releases/driver/";
        // The build is first published at the plain http address, so the row shows the report
        // under testing but offers no Исправлено button.
        relay.repairs.testBuild(1, relay.url() + "/releases/driver/repair-1.apk", "ab".repeat(32));
        WindowTest.find(screen.findViewById(android.R.id.content), "Мои обращения и тестовые сборки").performClick();
        AppDriver.await(() -> WindowTest.find(screen.rows, "#1 · Тестирование") != null);
        assertNull(WindowTest.find(screen.rows, "Исправлено"));
        // The same build at the https address, with the relay's host and port, makes the confirm
        // button appear after the list is reopened.
        relay.repairs.testBuild(1, builds + "repair-1.apk", "ab".repeat(32));
        WindowTest.find(screen.findViewById(android.R.id.content), "Мои обращения и тестовые сборки").performClick();
        AppDriver.await(() -> WindowTest.find(screen.rows, "Исправлено") != null);
        WindowTest.find(screen.rows, "Исправлено").performClick();
        // Tapping the button must reach the relay, which sets the report's state to confirmed, and
        // it must also relabel the row.
        AppDriver.await(() -> report.state.equals("confirmed") && WindowTest.find(screen.rows, "#1 · Исправлено") != null);

        // A second report's build is the newest one, and the one the support chat offers to rate.
        screen.description.setText("Цена в окне не обновляется после смены адреса");
        // Clearing the Uri keeps the first photo off the second report.
        screen.mediaUri = null;
        screen.send.performClick();
        AppDriver.await(() -> relay.repairs.reports.size() == 2);
        relay.repairs.testBuild(2, builds + "repair-2.apk", "cd".repeat(32));
        // The rating button is pressed in the chat opened for report #1, yet the dialog's title
        // names #2, the newest build.
        WindowTest.find(support.findViewById(android.R.id.content), "Оценить тестовую сборку").performClick();
        AppDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Тестовая сборка · обращение #2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
