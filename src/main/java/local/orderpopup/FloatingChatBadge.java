package local.orderpopup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The unread count of the driver chats beside the window's icon; a tap opens the chat, a drag
 * moves the window as the icon does.
 */
public final class FloatingChatBadge {
    static final String TAG = "floating_chat_unread";

    private FloatingChatBadge() {
    }

    static int unread(Context context) {
        return context.getSharedPreferences("chat_counter", Context.MODE_PRIVATE).getInt("unread", 0);
    }

    /** Shows, updates or removes the badge in the icon row. */
    public static void bind(final Context context, LinearLayout row) {
        View old = row.findViewWithTag(TAG);
        int count = unread(context);
        if (count <= 0) {
            if (old != null) row.removeView(old);
            return;
        }
        TextView badge = old instanceof TextView ? (TextView) old : new TextView(context);
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        if (old != null) return;
        badge.setTag(TAG);
        badge.setTextColor(0xFFFFFFFF);
        badge.setGravity(Gravity.CENTER);
        int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
        badge.setPadding(pad, 0, pad, 0);
        GradientDrawable dot = new GradientDrawable();
        dot.setColor(0xFFE5484D);
        dot.setCornerRadius(pad * 2);
        badge.setBackground(dot);
        badge.setContentDescription("Непрочитанные сообщения в чате");
        badge.setOnClickListener(v -> context.startActivity(new Intent().setClassName(context, "local.orderpopup.DriverCommunityActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        row.addView(badge);
    }

    /** Brings the floating icon's badge up to the unread count, from any thread (a chat push counted, chats read). */
    public static void refresh(final Context context) {
        SurgeIcon.UI.post(() -> {
            LinearLayout row = SurgeIcon.root.get();
            if (SurgeIcon.icon(row)) bind(context, row);
        });
    }

    /** Passes drags to the window's listener and keeps a tap for the badge's own click. */
    public static void touch(final View badge, final View.OnTouchListener drag) {
        final float[] down = new float[2];
        badge.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                down[0] = event.getRawX();
                down[1] = event.getRawY();
            }
            boolean tap = Math.hypot(event.getRawX() - down[0], event.getRawY() - down[1])
                    <= ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
            if (event.getActionMasked() == MotionEvent.ACTION_UP && tap) return v.performClick();
            return drag.onTouch(v, event);
        });
    }
}
