/*
 * Builds one vertical column with a 14sp white text line per non-blank row, in list order; a row
 * whose text begins with one of the four listed prefixes is set bold in a yellow highlight colour.
 */
package app.cards;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** An order card's rows as a column of texts; price and service rows stand out. */
public final class OrderCards {
    private OrderCards() {
    }

    public static LinearLayout build(Context context, List<?> rows) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        for (Object row : rows) {
            // String.valueOf turns a null row into the text "null", which is then shown like any
            // other row.
            String text = String.valueOf(row);
            if (text.trim().isEmpty()) continue;
            TextView line = new TextView(context);
            line.setText(text);
            line.setTextSize(14);
            line.setTextColor(0xFFFFFFFF);
            if (text.startsWith("Наш расчёт") || text.startsWith("Цена") || text.startsWith("💰") || text.startsWith("🔎")) {
                line.setTypeface(null, Typeface.BOLD);
                line.setTextColor(0xFFFFD45E);
            }
            column.addView(line);
        }
        return column;
    }
}
