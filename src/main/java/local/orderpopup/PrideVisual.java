package local.orderpopup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The app's look: dark rounded surfaces with gold accents, for dialogs, screens and cards. */
public final class PrideVisual {
    private PrideVisual() {
    }

    static GradientDrawable surface(View view, int strokeWidth) {
        float density = view.getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(view.getContext().getColor(R.color.background));
        shape.setCornerRadius(16 * density);
        if (strokeWidth > 0) shape.setStroke((int) (strokeWidth * density), view.getContext().getColor(R.color.gold));
        return shape;
    }

    /** Styles a dialog that is showing: its window and its buttons. */
    public static void dialog(Dialog dialog) {
        if (dialog.getWindow() == null) return;
        View decor = dialog.getWindow().getDecorView();
        dialog.getWindow().setBackgroundDrawable(surface(decor, 1));
        int[] buttons = {android.R.id.button1, android.R.id.button2, android.R.id.button3};
        for (int id : buttons) {
            View button = decor.findViewById(id);
            if (button instanceof Button) ((Button) button).setTextColor(decor.getContext().getColor(R.color.gold));
        }
    }

    /** Shows the builder's dialog in the app's look. */
    public static AlertDialog showBuilder(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.show();
        dialog(dialog);
        return dialog;
    }

    /** Gives a screen the app's background again, after views were added to it. */
    public static void refresh(Activity activity) {
        activity.getWindow().getDecorView().setBackgroundColor(activity.getColor(R.color.background));
    }

    /** A floating card: rounded surface with a gold edge, drawn translucent over other apps. */
    public static void card(LinearLayout card, WindowManager.LayoutParams params) {
        card.setBackground(surface(card, 2));
        int padding = (int) (12 * card.getResources().getDisplayMetrics().density);
        card.setPadding(padding, padding, padding, padding);
        params.format = android.graphics.PixelFormat.TRANSLUCENT;
    }

    /** Keeps the window's header row low: no minimum height, its title in gold. */
    public static void compactHeader(LinearLayout root) {
        if (root.getChildCount() == 0) return;
        View header = root.getChildAt(0);
        header.setMinimumHeight(0);
        if (header instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) header;
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                child.setMinimumHeight(0);
                if (child instanceof TextView && i == 0) ((TextView) child).setTextColor(root.getContext().getColor(R.color.gold));
            }
        }
    }
}
