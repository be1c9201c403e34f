package local.orderpopup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.relay.RelayServer;

/**
 * Starts the app under Robolectric with the relay stand-in running (README: the start command):
 * the launcher screen through the Application class, then a registration of the stand-in's
 * driver, then an offer from the stand-in that opens the floating window. Prints the texts of each
 * screen and saves it as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (RelayServer relay = new RelayServer()) {
            relay.park("p1", "pride", "Прайд");
            relay.driver("79990000001", "Иван Петров", "p1");
            AppDriver.useRelay(relay);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            AppDriver.await(() -> AppDriver.shown(controller.get(), R.id.registrationSection));
            show(controller.get(), "start");
            ((EditText) controller.get().findViewById(R.id.registrationPhone)).setText("79990000001");
            controller.get().findViewById(R.id.registerDriver).performClick();
            AppDriver.await(() -> controller.get().findViewById(android.R.id.content).findViewWithTag("pride_bottom_shell") != null);
            show(controller.get(), "home");
            // The driver allows the window over other apps, and the stand-in's dispatcher offers an order.
            org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
            Robolectric.buildService(RelayPollingService.class).create().startCommand(0, 1);
            relay.offer("79990000001", "start-1", "Садовая улица, 1", "Ленина улица, 5", "econom", 450, 8);
            AppDriver.await(() -> app.orders.OrderOverlay.overlayRoot != null && OfferWindowTest.ourPrice() > 0);
            show(app.orders.OrderOverlay.overlayRoot, "window", 720, 0);
        }
    }

    static void show(MainActivity activity, String name) throws Exception {
        show(activity.getWindow().getDecorView(), name, 1080, 2340);
    }

    /** Prints the view's texts and saves it as target/NAME.png; a height of 0 takes the view's own. */
    static void show(View root, String name, int width, int height) throws Exception {
        System.out.println("== " + name + ": " + String.join(" | ", AppDriver.texts(root)));
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                height > 0 ? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        height = root.getMeasuredHeight();
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file.getAbsolutePath());
    }
}
