/*
 * Builds a standalone preview of the order card from fixed test data, with parts taken from intent
 * extras (stage, tariff, mode, without_destination). onCreate assembles a status line and a card
 * shell, fills the card by reflectively calling the overlay's private body builder, then lets
 * NoDestinationWindow adjust it. In normal mode the card is shown inside a scroll view, sized by
 * AutoOrderWindow, and its price texts are checked by verify after layout. In "drag" mode the card
 * instead goes into a separate overlay window that OrderWindowDrag makes movable, and onDestroy
 * removes that window.
 */
package local.orderpopup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.json.JSONObject;

public final class OrderStagesPreviewActivity extends Activity {
    /**
     * These two fields are set only once the overlay window is being added, so onDestroy treats a
     * non-null dragCard as the sign that there is a window to remove.
     */
    private WindowManager dragManager;
    private LinearLayout dragCard;

    /**
     * Converts density-independent units to physical pixels, e.g. 12 at density 2.0 gives 24.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(16), dp(12), dp(16));
        root.setBackgroundColor(0xff0c111a);

        TextView status = new TextView(this);
        status.setText("Предпросмотр · тестовые цены");
        status.setTextColor(0xffbac3d0);
        status.setTextSize(13f);
        status.setPadding(0, 0, 0, dp(10));
        root.addView(status);

        // A missing stage extra falls back to "incoming", which is written into the order's status
        // field.
        String stage = getIntent().getStringExtra("stage");
        if (stage == null) stage = "incoming";
        // The mode may be null; it selects the price variants and, when it is "drag", the overlay
        // path.
        String renderMode = getIntent().getStringExtra("mode");

        final LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(6), dp(4), dp(6), dp(5));
        GradientDrawable shell = new GradientDrawable();
        shell.setColor(0xff171e29);
        shell.setCornerRadius(dp(18));
        shell.setStroke(dp(1), 0xff3a4556);
        card.setBackground(shell);

        TextView tools = new TextView(this);
        tools.setText("−");
        tools.setTextColor(0xffb7c4d8);
        tools.setGravity(Gravity.END);
        tools.setTextSize(11f);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the marker row spans the card width and
        // its text sits at the end.
        card.addView(tools, new LinearLayout.LayoutParams(-1, -2));

        try {
            String tariff = getIntent().getStringExtra("tariff");
            // When without_destination is true, address_to is empty, so the rules that depend on a
            // destination can be exercised.
            JSONObject order = new JSONObject()
                    .put("active", true)
                    .put("order_id", "preview-local")
                    .put("status", stage)
                    .put("category", tariff == null ? "Комфорт" : tariff)
                    .put("screen_card", true)
                    .put("address_from", "Тест подачи")
                    .put("address_to", getIntent().getBooleanExtra("without_destination", false) ? "" : "Тест назначения")
                    .put("price_text", "773 ₽")
                    .put("payment_method", "cashless");
            String yac = "≈1 063 ₽";
            String fs = "≈1 045 ₽";
            // "unavailable" and "loading" swap in shorter or placeholder price strings so their
            // fit can be checked; any other mode keeps the default estimates.
            if ("unavailable".equals(renderMode)) { yac = "≈260 ₽"; fs = "недоступен"; }
            if ("loading".equals(renderMode)) { yac = "Уточняется"; fs = "Уточняется"; }

            // Renders the card body through the private builder used by the real overlay
            Method method = OrderPickerRepair.class.getDeclaredMethod(
                    "orderBody", Context.class, LinearLayout.class, JSONObject.class, String.class, boolean.class);
            // setAccessible is required because orderBody is private; a rename or signature change
            // shows up as NoSuchMethodException, which the catch below turns into a status
            // message.
            method.setAccessible(true);
            // The receiver is null because orderBody is static; the multi-line string is passed as
            // the estimate text and false as the final flag.
            method.invoke(null, this, card, order,
                    "Наш расчёт Яндекс: " + yac + "\nНаш расчёт Fasten: " + fs + "\nМаршрут Яндекс Go: 29 км · 29 мин", false);

            // apply runs before blocked is checked, and blocked only changes the status text here.
            NoDestinationWindow.apply(card, order);
            if (NoDestinationWindow.blocked(order)) {
                status.setText("Окно скрыто правилами стадии и тарифа · тестовый пример");
            }
        } catch (Exception error) {
            status.setText("Ошибка предпросмотра: " + error.getClass().getSimpleName());
            Log.e("PrideAutoPreview", "render", error);
        }

        // Drag mode is skipped when the rules hid the card, and the code falls through to the
        // normal inline preview.
        if ("drag".equals(renderMode) && card.getVisibility() == android.view.View.VISIBLE) {
            openDragPreview(root, card, status);
            return;
        }

        // Wrap-content width lets the card take its own measured size instead of being stretched
        // to the screen.
        root.addView(card, new LinearLayout.LayoutParams(-2, -2));
        AutoOrderWindow.apply(card);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xff0c111a);
        scroll.addView(root);
        setContentView(scroll);

        // AutoOrderWindow.apply is repeated after the first layout pass, when sizes are known, and
        // verify waits a further 150 ms so those sizes are laid out before text widths are
        // measured.
        card.post(new Runnable() {
            @Override public void run() {
                AutoOrderWindow.apply(card);
                card.postDelayed(new Runnable() {
                    @Override public void run() { verify(card); }
                }, 150L);
            }
        });
    }

    /**
     * The root without the scroll view becomes the content, so the close button stays reachable
     * while the card lives in its own window.
     */
    private void openDragPreview(LinearLayout root, LinearLayout card, TextView status) {
        status.setText("Проверка перемещения · тестовый заказ\nТяните окно за текст или цену. Положение сохраняется.");
        Button close = new Button(this);
        close.setText("Закрыть проверку");
        close.setOnClickListener(view -> finish());
        root.addView(close);
        setContentView(root);
        // Without the draw-over-other-apps permission the overlay window can't be added.
        if (!android.provider.Settings.canDrawOverlays(this)) {
            status.setText("Нет разрешения на показ поверх других приложений · проверка перемещения недоступна");
            return;
        }

        dragManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        dragCard = card;
        // This is the same preferences file that OrderWindowDrag.bindPreview writes on release, so
        // a saved position is restored here; defaults are 12 dp by 210 dp from the top-left.
        SharedPreferences prefs = getSharedPreferences("overlay_drag_preview", MODE_PRIVATE);
        // Not-focusable and not-touch-modal let touches outside the 210 dp card reach the activity
        // and other apps.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                dp(210),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = prefs.getInt("x", dp(12));
        params.y = prefs.getInt("y", dp(210));
        params.setTitle("Pride drag preview");
        // Binding runs again after AutoOrderWindow.apply has run, so children present at that
        // point also get the drag listener.
        OrderWindowDrag.bindPreview(card);
        dragManager.addView(card, params);
        card.post(() -> {
            AutoOrderWindow.apply(card);
            OrderWindowDrag.bindPreview(card);
        });
    }

    @Override
    protected void onDestroy() {
        // removeView throws IllegalArgumentException if the window is already gone; that is
        // ignored so destruction continues.
        if (dragCard != null) {
            try { dragManager.removeView(dragCard); } catch (IllegalArgumentException ignored) {}
            dragCard = null;
        }
        super.onDestroy();
    }

    // Logs whether each price text fits on a single unellipsized line
    private void verify(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            // Only texts starting with "≈" or equal to the two placeholder strings are checked;
            // other views are only descended into when they are groups.
            if (!text.startsWith("≈") && !text.equals("недоступен") && !text.equals("Уточняется")) return;
            Layout layout = textView.getLayout();
            // A pass needs a laid-out single line, no ellipsis, and a measured width within the
            // content width plus 1 px; e.g. width 200 with 8 px padding each side allows 185 px of
            // text.
            boolean pass = layout != null && layout.getLineCount() == 1
                    && layout.getEllipsisCount(0) == 0
                    && textView.getPaint().measureText(text)
                    <= textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight() + 1;
            Log.i("PrideAutoPreview", (pass ? "PASS " : "FAIL ") + text + " width=" + textView.getWidth());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                verify(group.getChildAt(index));
            }
        }
    }
}
