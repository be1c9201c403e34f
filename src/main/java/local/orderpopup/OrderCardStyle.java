/*
 * Restyles an order card in place. It sets the card's background and padding, then walk recurses
 * through every nested group and resizes or recolours each non-button TextView according to its
 * text. Any group with exactly two TextView children whose first text is one of four price labels
 * gets a tinted box and an emphasised value. All sizes are given in dp and converted with the
 * display density.
 */
package local.orderpopup;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Компактное оформление карточки заказа. */
public final class OrderCardStyle {
    static int dp(View view, int value) {
        // Example: 7 dp at density 2.75 is 19.25, which rounds to 19 px.
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable bg(View view, int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(view, radius));
        drawable.setStroke(dp(view, 1), stroke);
        return drawable;
    }

    public static void apply(LinearLayout card) {
        if (card == null) return;
        card.setBackground(bg(card, 0xff102b40, 0xff4a6c80, 11));
        card.setPadding(dp(card, 7), dp(card, 3), dp(card, 7), dp(card, 5));
        walk(card);
    }

    static void walk(ViewGroup group) {
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            // Buttons are excluded because Button extends TextView.
            if (child instanceof TextView && !(child instanceof Button)) {
                TextView text = (TextView) child;
                String value = text.getText().toString();
                text.setIncludeFontPadding(false);
                // The first matching branch wins. The payment chip, calculation caption, minus
                // sign and status header get fixed styles, and any remaining text without "₽"
                // drops to 11sp, so price texts keep their size.
                if (value.startsWith("Оплата:")) {
                    text.setTextSize(10f);
                    text.setPadding(dp(text, 4), dp(text, 2), dp(text, 4), dp(text, 2));
                    text.setBackground(bg(text, 0xff153747, 0xff7499a8, 4));
                } else if (value.equals("Наш расчёт")) {
                    text.setTextSize(9f);
                    text.setTextColor(0xffa9bbc7);
                    text.setPadding(0, dp(text, 2), 0, dp(text, 2));
                } else if (value.equals("−")) {
                    text.setTextSize(10f);
                    text.setTextColor(0xffe2c878);
                } else if (value.contains(" · ") && (value.startsWith("Входящий")
                        || value.startsWith("Принят") || value.startsWith("На месте")
                        || value.startsWith("Едем") || value.startsWith("Поездка"))) {
                    text.setTextSize(12f);
                    text.setTextColor(0xffeaf0f3);
                    text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                } else if (!value.contains("₽")) {
                    text.setTextSize(11f);
                }
            }
            // Recursion is depth-first, so inner price rows are boxed before their parent is
            // checked.
            if (child instanceof ViewGroup) walk((ViewGroup) child);
        }
        // This check also applies to the card itself when walk starts there.
        if (group.getChildCount() != 2
                || !(group.getChildAt(0) instanceof TextView)
                || !(group.getChildAt(1) instanceof TextView)) return;
        TextView label = (TextView) group.getChildAt(0);
        TextView value = (TextView) group.getChildAt(1);
        String left = label.getText().toString();
        boolean yandex = left.equals("Яндекс");
        boolean fasten = left.equals("Fasten");
        boolean yandexOrder = left.startsWith("Цена заказа Яндекса");
        boolean vezet = left.equals("Везёт");
        if (!(yandex || fasten || yandexOrder || vezet)) return;
        // One label gets a purple accent and the other three get gold.
        int accent = fasten ? 0xffb79fe1 : 0xffd7bf65;
        group.setBackground(bg(group, fasten ? 0xff292b43 : 0xff333323, accent, 6));
        group.setPadding(dp(group, 5), dp(group, 3), dp(group, 5), dp(group, 4));
        label.setTextSize(9f);
        label.setTextColor(accent);
        value.setTextSize(yandexOrder ? 17 : 16);
        value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        value.setTextColor(0xfff0f2f1);
    }
}
