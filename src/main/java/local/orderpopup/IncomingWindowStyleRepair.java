/*
 * Rewrites an order popup's view tree in place. decorate first removes address rows when a pending
 * order, read by reflection, is in an incoming, driving or waiting stage. It then finds the first
 * calculation line and replaces it with a row: the line's former siblings go into a left column
 * and one or two price cards go on the right. If either step applied, it restyles the non-button
 * text views and gives the root a rounded, outlined dark background. decoratePreview runs the same
 * path, then always applies the restyling and background; fitWindow sizes the window from
 * contentWidth.
 */
package local.orderpopup;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** Rebuilds the incoming order window with separate Yandex and Fasten price columns. */
public final class IncomingWindowStyleRepair {
    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel; for example 8
     * at density 2.75 gives 22.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a solid rounded background; the radius is given in dp and converted here, so callers
     * pass small values such as 8 or 18.
     */
    private static GradientDrawable bg(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    /**
     * Builds one price card: a small grey caption above a bold amount in the given color, on a
     * dark rounded background; both texts fill the card width.
     */
    private static LinearLayout column(Context context, String title, String value, int color) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(context, 6), dp(context, 3), dp(context, 6), dp(context, 3));
        layout.setBackground(bg(context, 0xff252d39, 8));
        TextView caption = new TextView(context);
        caption.setText(title);
        caption.setTextColor(0xffbac3d0);
        caption.setTextSize(10);
        caption.setIncludeFontPadding(false);
        TextView amount = new TextView(context);
        amount.setText(value);
        amount.setTextColor(color);
        // An amount carrying the word for unavailable is shown at 11 instead of 16 so that the
        // longer text fits the card.
        amount.setTextSize(value.contains("недоступен") ? 11 : 16);
        amount.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        amount.setIncludeFontPadding(false);
        layout.addView(caption, new LinearLayout.LayoutParams(-1, -2));
        layout.addView(amount, new LinearLayout.LayoutParams(-1, -2));
        return layout;
    }

    /**
     * Depth-first search for the first text view holding a calculation line; it restructures only
     * the group that directly contains that line and returns true, and it returns false when no
     * group in the tree has one.
     */
    private static boolean replace(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView) {
                TextView old = (TextView) child;
                String text = old.getText().toString();
                // A line is kept only if it is a two-price line (first-provider prefix plus the
                // middle-dot separator) or a single-price trip line with one of the two trip
                // prefixes; anything else is skipped.
                if (!text.startsWith("Расчёт: Яндекс ") || !text.contains(" · Fasten ")) {
                    if (!text.startsWith("Расчёт: Везёт ") && !text.startsWith("Расчёт: Попутчик ")) continue;
                }
                // Trip lines have one price, so they get one card captioned with the trip label,
                // while two-price lines get two cards.
                boolean trip = text.startsWith("Расчёт: Везёт ") || text.startsWith("Расчёт: Попутчик ");
                String label = text.startsWith("Расчёт: Попутчик ") ? "Попутчик" : "Везёт";
                // Example: a two-price line with 500 ₽ and 450 ₽ splits on the separator into
                // ["500 ₽", "450 ₽"], and a trip line with 300 ₽ yields ["300 ₽"]; the limit of 2
                // keeps any later separator inside the second price.
                String[] money = trip ? new String[] {text.substring(("Расчёт: " + label + " ").length())} : text.substring("Расчёт: Яндекс ".length()).split(" · Fasten ", 2);
                Context context = root.getContext();
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout top = new LinearLayout(context);
                top.setOrientation(LinearLayout.VERTICAL);
                ArrayList<View> topViews = new ArrayList<>();
                // Siblings are copied in their original order, skipping the matched line itself,
                // before the group is emptied; they must be detached before they can be added to
                // the new column.
                for (int j = 0; j < root.getChildCount(); j++) if (j != i) topViews.add(root.getChildAt(j));
                // Clears the group so that the new row becomes its only child; the matched text
                // view is dropped here and lives on only as the row's content description.
                root.removeAllViews();
                for (View topView : topViews) top.addView(topView, new LinearLayout.LayoutParams(-1, -2));
                LinearLayout yandex = new LinearLayout(context);
                yandex.setOrientation(LinearLayout.HORIZONTAL);
                yandex.addView(column(context, trip ? label : "Яндекс", money[0], 0xfff4ce69), new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams fastenParams = new LinearLayout.LayoutParams(0, -2, 1);
                fastenParams.leftMargin = dp(context, 4);
                // money[1] exists only for two-price lines, so the second card is added only when
                // the line is not a trip line.
                if (!trip) yandex.addView(column(context, "Fasten", money[1], 0xffb6ec79), fastenParams);
                row.addView(top, new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, -2, 1);
                rightParams.leftMargin = dp(context, 6);
                row.addView(yandex, rightParams);
                // Keeps the full original calculation text reachable for accessibility after its
                // text view is gone.
                row.setContentDescription(text);
                root.addView(row, new ViewGroup.LayoutParams(-1, -2));
                return true;
            }
            // Recursion returns on the first success, so at most one calculation line per tree is
            // rewritten.
            if (child instanceof ViewGroup && replace((ViewGroup) child)) return true;
        }
        return false;
    }

    /**
     * Restyles every non-button text view in the tree; buttons are left as they are, and nested
     * groups are walked recursively.
     */
    private static void typography(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && !(child instanceof android.widget.Button)) {
                TextView textView = (TextView) child;
                // Strips leading point markers at the start of each line (an optional pin or flag
                // emoji, then a Latin or Cyrillic A/B and a colon or middle dot), and removes the
                // route label prefix.
                String text = textView.getText().toString()
                        .replaceAll("(?m)^(?:[📍🚩🏁]\\s*)?[АБAB]\\s*[:·]\\s*", "")
                        .replace("Маршрут Яндекс Go: ", "");
                textView.setText(text);
                textView.setSingleLine(false);
                // Lifts line limits and ellipsizing so that long addresses wrap instead of being
                // cut off.
                textView.setMaxLines(Integer.MAX_VALUE);
                textView.setEllipsize(null);
                // Lines with the presumed-location word lose their magnifier emoji and their start
                // margin so that they line up with the other rows.
                if (text.contains("Предположительно")) {
                    text = text.replace("🔎", "").replace("🔍", "").trim();
                    textView.setText(text);
                    textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    ViewGroup.LayoutParams params = textView.getLayoutParams();
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                        margins.leftMargin = 0;
                        margins.setMarginStart(0);
                        textView.setLayoutParams(params);
                    }
                }
                // Lines starting with ≈ keep their existing size and color; every other line
                // becomes 11 sp, and the status headers are painted in the accent yellow.
                if (!text.startsWith("≈")) textView.setTextSize(11);
                textView.setIncludeFontPadding(false);
                textView.setPadding(0, dp(root.getContext(), 1), 0, dp(root.getContext(), 1));
                if (!text.startsWith("≈")) textView.setTextColor(text.equals("ВХОДЯЩИЙ ЗАКАЗ") || text.equals("ЗАКАЗ ПРИНЯТ") || text.equals("НА МЕСТЕ") ? 0xfff4ce69 : 0xffe3e9f2);
                // A line with both distance and time units is treated as the trip summary, so it
                // overrides the size, color and padding set above; the branch order matters
                // because later settings win.
                if (text.contains("км") && text.contains("мин")) {
                    textView.setTextSize(14);
                    textView.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
                    textView.setTextColor(0xfff3f6fa);
                    textView.setPadding(0, dp(root.getContext(), 2), 0, dp(root.getContext(), 2));
                } else if (text.startsWith("Тариф:")) {
                    textView.setTextColor(0xffe3e9f2);
                    textView.setTextSize(11);
                    textView.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
                    // The tariff line becomes a chip on a slightly lighter rounded background,
                    // with vertical padding only.
                    textView.setBackground(bg(root.getContext(), 0xff303a49, 8));
                    textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    textView.setPadding(0, dp(root.getContext(), 3), 0, dp(root.getContext(), 3));
                }
            } else if (child instanceof ViewGroup) typography((ViewGroup) child);
        }
    }

    /**
     * Walks backwards so that removeViewAt does not shift unvisited siblings; a text view is
     * removed when it contains the pickup or destination, or when it starts with one of the old
     * address-row prefixes.
     */
    private static void removeAddresses(ViewGroup root, String source, String target) {
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && !(child instanceof android.widget.Button)) {
                String text = ((TextView) child).getText().toString();
                // Addresses of three characters or fewer never count as duplicates, so short
                // strings cannot strip unrelated rows.
                boolean duplicate = (source.length() > 3 && text.contains(source)) || (target.length() > 3 && text.contains(target));
                boolean oldRow = text.startsWith("📍 А:") || text.startsWith("📍 Б:") ||
                        text.startsWith("🚩 Откуда:") || text.startsWith("🏁 Куда:");
                if (duplicate || oldRow) root.removeViewAt(i);
            } else if (child instanceof ViewGroup) removeAddresses((ViewGroup) child, source, target);
        }
    }

    private static int naturalWidth(View child) {
        if (child.getVisibility() == View.GONE) return 0;
        int width;
        if (child instanceof TextView) {
            TextView text = (TextView) child;
            width = (int) Math.ceil(android.text.Layout.getDesiredWidth(text.getText(), text.getPaint()));
        } else if (child instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) child;
            boolean horizontal = group instanceof LinearLayout &&
                    ((LinearLayout) group).getOrientation() == LinearLayout.HORIZONTAL;
            int span = 0;
            int weighted = 0;
            int fixedMax = 0;
            int weightedWidth = 0;
            for (int i = 0; i < group.getChildCount(); i++) {
                View sub = group.getChildAt(i);
                int subWidth = naturalWidth(sub);
                ViewGroup.LayoutParams params = sub.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                    subWidth += margins.leftMargin + margins.rightMargin;
                }
                if (horizontal && params instanceof LinearLayout.LayoutParams &&
                        ((LinearLayout.LayoutParams) params).weight > 0) {
                    weighted++;
                    weightedWidth = Math.max(weightedWidth, subWidth);
                } else if (horizontal) span += subWidth;
                else fixedMax = Math.max(fixedMax, subWidth);
            }
            width = horizontal ? span + weighted * weightedWidth : fixedMax;
        } else width = 0;
        return width + child.getPaddingLeft() + child.getPaddingRight();
    }

    /** Sizes the window to the content width and lets its height wrap the content. */
    public static void fitWindow(ViewGroup root, WindowManager.LayoutParams params) {
        // The window width comes from contentWidth and the height wraps the content; requestLayout
        // asks the root to measure again with the new content.
        if (root == null || params == null) return;
        params.width = contentWidth(root);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        root.requestLayout();
    }

    /**
     * Styling is applied only when a calculation line was rewritten or the pending order is in an
     * active stage; otherwise the view is left untouched.
     */
    public static void decorate(ViewGroup root) {
        if (root == null) return;
        boolean rewritten = false;
        try {
            // Reads the static pending order and its stage by reflection; any failure, such as a
            // missing class or a null order, is swallowed and leaves rewritten false.
            Object order = Class.forName("app.orders.OrderOverlay").getField("pendingOrder").get(null);
            Object phase = order.getClass().getField("stage").get(order);
            // Address removal runs before replace, so removed rows never end up in the left column
            // that replace builds.
            boolean active = java.util.Arrays.asList("incoming", "driving", "waiting").contains(phase);
            rewritten = active;
            if (active) removeAddresses(root,
                    (String) order.getClass().getField("pickup").get(order),
                    (String) order.getClass().getField("destination").get(order));
        } catch (Exception ignored) { }
        // replace is called first in this condition, so the search always runs even when the order
        // stage already made rewritten true.
        if (!replace(root) && !rewritten) return;
        typography(root);
        Context context = root.getContext();
        GradientDrawable drawable = bg(context, 0xff171e29, 18);
        root.setPadding(dp(context, 8), dp(context, 5), dp(context, 8), dp(context, 5));
        drawable.setStroke(dp(context, 1), 0xff3a4556);
        root.setBackground(drawable);
        root.setElevation(dp(context, 8));
    }


    /**
     * Decorates the view like the live overlay and always applies the
     * typography and the window background.
     */
    public static void decoratePreview(ViewGroup root) {
        // decorate may return early without styling; the following steps make sure a preview
        // always gets the typography, background and padding.
        decorate(root);
        typography(root);
        Context context = root.getContext();
        GradientDrawable background = bg(context, 0xff171e29, 18);
        background.setStroke(dp(context, 1), 0xff3a4556);
        root.setBackground(background);
        root.setPadding(dp(context, 8), dp(context, 5), dp(context, 8), dp(context, 5));
    }

    /**
     * Delegates the measurement to AutoOrderWindow.width.
     */
    public static int contentWidth(ViewGroup root) {
        return AutoOrderWindow.width(root);
    }
}
