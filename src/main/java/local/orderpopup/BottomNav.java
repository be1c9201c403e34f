/*
 * Installs an application-wide lifecycle hook that, after each resume of an activity accepted by
 * DriverEntry.route, wraps that activity's content in a vertical shell holding the original page,
 * a divider and a six-cell navigation row. Screens are matched by simple class name against
 * CLASSES, whose positions are shared with LABELS, the icon kinds and the click targets. The home
 * screen (position 0) also gets its decorations, has its legacy menu labels hidden and gains a
 * power button that exits the task. A tag on the shell makes repeated attach calls leave an
 * already wrapped screen alone, and pause and destroy events are forwarded to helper classes for
 * cleanup.
 */
package local.orderpopup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** Wraps the content of supported activities in a shell with a bottom navigation bar. */
public final class BottomNav {
    private static final String TAG = "pride_bottom_shell";
    /**
     * The array position is the navigation position and must stay aligned with LABELS; position 0
     * is the home screen that attach treats specially, and position 4 is the one rerouted for the
     * admin repair package.
     */
    private static final String[] CLASSES = {"MainActivity", "DriverCommunityActivity", "ParkNewsActivity", "TimetablesActivity", "StatisticsActivity", "ChatActivity"};
    private static final String[] LABELS = {"Главная", "Чат", "Новости", "Табло", "Статистика", "Поддержка"};
    private static WeakReference<View> exitButton = new WeakReference<>(null);
    /**
     * When true, the next home attach clicks the exitApp view once, clears the flag and skips
     * wrapping.
     */
    private static boolean exitRequested;

    public static void install(final Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            // Posting to the main looper defers the work until the current resume dispatch has
            // finished, so the activity's content is in place when attach inspects it; the
            // settings screen also gets its extra helpers attached before the generic attach.
            public void onActivityResumed(final Activity a) { if (!DriverEntry.route(a)) return; new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { PrideVisual.refresh(a); String n = a.getClass().getSimpleName(); if (n.contains("Chat") || n.contains("Community")) PrideVisual.refresh(a); if ("AppSettingsActivity".equals(n)) { Elm327.attach(a); CarReminders.attach(a); AdminAccessActivity.attach(a); PrideVisual.refresh(a); } attach(a); } }); }
            // Pause and destroy are forwarded for every activity, with no CLASSES check, so the
            // helpers must ignore activities they never attached to.
            public void onActivityPaused(Activity a) { HomeNearby.pause(a); HomeDaily.pause(a); }
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) { HomeNearby.destroy(a); HomeDaily.destroy(a); DriverEntry.destroy(a); DriverOrdersRepair.destroy(a); }
        });
    }

    /**
     * Exact linear match on the simple class name; any other name gives -1, which makes attach
     * return at once, e.g. "ChatActivity" gives 5.
     */
    static int index(String n) { for (int i = 0; i < CLASSES.length; i++) if (CLASSES[i].equals(n)) return i; return -1; }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel, e.g. 66dp at density 2.75 is 181.5
     * + 0.5 = 182 px.
     */
    private static int dp(Activity a, float v) { return (int)(v * a.getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Walks the tree depth first and sets GONE on TextViews whose whole text equals one of the
     * listed labels; partial matches stay visible.
     */
    private static void hideLegacy(View v) {
        if (v instanceof TextView) {
            String t = ((TextView)v).getText().toString();
            if (t.equals("Статистика") || t.equals("Чат водителей") || t.equals("Новости парка") || t.equals("Поезда и самолёты · табло") || t.equals("Выйти из приложения") || t.equals("Поддержка") || t.equals("Сменить водителя")) v.setVisibility(View.GONE);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup)v;
            // Children are processed before the row check below, so that check sees their final
            // visibility.
            for (int i=0;i<g.getChildCount();i++) hideLegacy(g.getChildAt(i));
            // A horizontal row whose children are all hidden is collapsed as well.
            if (g instanceof LinearLayout && ((LinearLayout)g).getOrientation() == LinearLayout.HORIZONTAL && g.getChildCount() > 0) {
                boolean empty = true;
                // Only GONE counts as hidden; an INVISIBLE or VISIBLE child keeps the row shown.
                for (int i=0;i<g.getChildCount();i++) if (g.getChildAt(i).getVisibility() != View.GONE) empty = false;
                if (empty) g.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Public entry that runs the same attach as the resume path, letting an activity trigger it
     * directly.
     */
    public static void ready(Activity a) { attach(a); }

    static void attach(final Activity a) {
        try {
            final int selected = index(a.getClass().getSimpleName());
            // Unknown screens and finishing or destroyed activities are left untouched.
            if (selected < 0 || a.isFinishing() || a.isDestroyed()) return;
            FrameLayout content = (FrameLayout)a.findViewById(android.R.id.content);
            // The content frame must already hold the inflated page; otherwise nothing is wrapped
            // and a later resume or ready call tries again.
            if (content == null || content.getChildCount() == 0) return;
            if (selected == 0) {
                // The home screen is decorated only once a driver entry applies.
                if (!DriverEntry.apply(a)) return;
                HomeDaily.attach(a); HomeExpenses.attach(a); HomeNearby.attach(a);
                if (a instanceof MainActivity) ((MainActivity) a).entered();
                CarReminders.check(a); CarReminders.schedule(a);
                // getIdentifier returns 0 when no id named exitApp exists, which the next line
                // turns into a null view.
                int cid = a.getResources().getIdentifier("exitApp", "id", a.getPackageName());
                View old = cid == 0 ? null : a.findViewById(cid);
                if (old != null) exitButton = new WeakReference<>(old);
                mainPower(a);
                // Returning here skips wrapping, so a home screen that survives the click is
                // wrapped on its next attach.
                if (exitRequested && old != null) { exitRequested = false; old.performClick(); return; }
            }
            View already = content.findViewWithTag(TAG);
            // The tag makes attach idempotent: other screens return unchanged, while home re-runs
            // hideLegacy on the wrapped page so labels shown since the last pass are hidden again.
            if (already != null) { if (selected == 0 && already instanceof LinearLayout) hideLegacy(((LinearLayout)already).getChildAt(0)); return; }
            if (selected > 0 && !a.getClass().getSimpleName().equals("TimetablesActivity") && !a.getClass().getSimpleName().equals("ParkNewsActivity")) PrideVisual.refresh(a);
            View page = content.getChildAt(0);
            if (selected == 0) hideLegacy(page);
            // The page must leave content before shell.addView, because a view can have only one
            // parent and addView throws otherwise.
            content.removeView(page);

            LinearLayout shell = new LinearLayout(a);
            shell.setTag(TAG); shell.setOrientation(LinearLayout.VERTICAL); shell.setBackgroundColor(0xff061329);
            // Height 0 with weight 1 gives the page all height left after the 1dp rule and the
            // 66dp bar.
            shell.addView(page, new LinearLayout.LayoutParams(-1, 0, 1f));
            View rule = new View(a); rule.setBackgroundColor(0xff29455f);
            shell.addView(rule, new LinearLayout.LayoutParams(-1, dp(a, 1)));
            LinearLayout nav = new LinearLayout(a); nav.setGravity(Gravity.CENTER); nav.setBackgroundColor(0xff091b31);
            shell.addView(nav, new LinearLayout.LayoutParams(-1, dp(a, 66)));
            for (int i=0;i<CLASSES.length;i++) {
                // The accessibility description adds a suffix to position 3 and marks the selected
                // cell.
                final int target=i; LinearLayout b=new LinearLayout(a); b.setOrientation(LinearLayout.VERTICAL); b.setGravity(Gravity.CENTER); b.setPadding(0, dp(a,5), 0, dp(a,3)); b.setContentDescription(LABELS[i] + (i == 3 ? " · поезда и самолёты" : "") + (i == selected ? " · выбрано" : "")); b.setSelected(i == selected); b.setFocusable(true);
                GradientDrawable cell = new GradientDrawable(); cell.setColor(i == selected ? 0xff254b6d : 0xff183858); cell.setCornerRadius(dp(a,12)); cell.setStroke(dp(a,1), i == selected ? 0xffebc16e : 0xff6687a5); b.setBackground(cell);
                // Position 5 is drawn with icon kind 6, keeping kind 5 for the power button;
                // position 4 falls through to the bar chart branch in Icon.
                int shade = i == selected ? 0xffebc16e : 0xffd4e8ff; b.addView(new Icon(a, i == 5 ? 6 : i, shade), new LinearLayout.LayoutParams(dp(a,27), dp(a,27)));
                TextView label=new TextView(a); label.setText(LABELS[i]); label.setTextSize(10f); label.setAutoSizeTextTypeUniformWithConfiguration(8,10,1,2); label.setTextColor(shade); label.setGravity(Gravity.CENTER); label.setSingleLine(true); label.setIncludeFontPadding(false); label.setPadding(0, dp(a,4), 0, 0); b.addView(label, new LinearLayout.LayoutParams(-1,-2));
                // Zero width with weight 1 splits the row equally among the six cells.
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(a,58),1f); p.setMargins(dp(a,3),dp(a,4),dp(a,3),dp(a,4)); nav.addView(b,p);
                // Clicking the current cell does nothing; in the admin repair package statistics
                // opens AdminAccessActivity with an extra, every other target is built from its
                // CLASSES name, and the flags bring an existing instance to the front instead of
                // stacking a new copy.
                b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ if(target==selected) return; Intent it=new Intent(); if(target==4 && a.getPackageName().equals("local.pridepark.admin.repair")) { it.setClassName(a.getPackageName(),"local.orderpopup.AdminAccessActivity"); it.putExtra("park_statistics",true); } else it.setClassName(a.getPackageName(),"local.orderpopup."+CLASSES[target]); it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); a.startActivity(it); a.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out); }});
            }
            content.addView(shell, 0, new FrameLayout.LayoutParams(-1,-1));
            // Pad the shell by the part of the system bar insets that overlaps the content frame.
            shell.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener(){public WindowInsets onApplyWindowInsets(View v,WindowInsets i){ int[] c=new int[2]; content.getLocationOnScreen(c); Point rs=new Point(); a.getWindowManager().getDefaultDisplay().getRealSize(rs); int bottom=Math.max(0,i.getSystemWindowInsetBottom()-Math.max(0,rs.y-c[1]-content.getHeight())); int top=Math.max(0,i.getSystemWindowInsetTop()-c[1]); v.setPadding(i.getSystemWindowInsetLeft(),top,i.getSystemWindowInsetRight(),bottom); return i.consumeSystemWindowInsets(); }});
            // Recomputes the same padding after each layout, since the content frame's position
            // and height can change after insets arrive; padding is only reset when it differs, so
            // this listener does not keep triggering layouts. Example: screen 2400 px, content top
            // 0, content height 2274, bottom inset 126 gives 126 - max(0, 2400 - 0 - 2274) = 0, so
            // no bottom padding.
            shell.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){public void onGlobalLayout(){WindowInsets i=shell.getRootWindowInsets(); if(i==null)return;int[] c=new int[2];content.getLocationOnScreen(c);Point rs=new Point();a.getWindowManager().getDefaultDisplay().getRealSize(rs);int t=Math.max(0,i.getSystemWindowInsetTop()-c[1]);int b=Math.max(0,i.getSystemWindowInsetBottom()-Math.max(0,rs.y-c[1]-content.getHeight())); if(shell.getPaddingTop()!=t||shell.getPaddingBottom()!=b) shell.setPadding(i.getSystemWindowInsetLeft(),t,i.getSystemWindowInsetRight(),b);}});
            // Asks for an insets pass so the listener runs for the newly added shell.
            shell.requestApplyInsets();
            Log.i("PrideNav","Attached " + CLASSES[selected]);
        } catch (Exception e) { Log.e("PrideNav","Navigation unavailable", e); }
    }

    /**
     * Stroke icons drawn on a 28 by 28 grid that is scaled to the view, so one set of coordinates
     * serves every size.
     */
    private static final class Icon extends View {
        final int kind, color; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Icon(Activity a,int k,int c){super(a);kind=k;color=c;}
        /**
         * Scaling maps grid units to pixels, e.g. a 27dp view at density 3 is 81 px wide and gets
         * a factor of 81 / 28, about 2.89; save pairs with the restore at the end.
         */
        protected void onDraw(Canvas c){super.onDraw(c); c.save(); c.scale(getWidth()/28f,getHeight()/28f); p.setColor(color); p.setStrokeWidth(2f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setStyle(Paint.Style.STROKE); Path q=new Path();
            if(kind==0){q.moveTo(3,13);q.lineTo(14,4);q.lineTo(25,13);c.drawPath(q,p);c.drawRoundRect(new RectF(7,12,21,25),2,2,p);c.drawLine(13,24,13,18,p);c.drawLine(17,24,17,18,p);}
            else if(kind==1){c.drawRoundRect(new RectF(3,4,25,21),4,4,p);q.moveTo(7,21);q.lineTo(7,25);q.lineTo(12,21);c.drawPath(q,p);p.setStyle(Paint.Style.FILL);for(int i=8;i<=20;i+=6)c.drawCircle(i,12,1.2f,p);} 
            else if(kind==2){c.drawRoundRect(new RectF(4,4,24,24),2,2,p);c.drawLine(8,9,20,9,p);c.drawLine(8,14,20,14,p);c.drawLine(8,19,16,19,p);}
            else if(kind==3){p.setStyle(Paint.Style.FILL); q.moveTo(13,3);q.lineTo(16,3);q.lineTo(17,12);q.lineTo(25,17);q.lineTo(25,20);q.lineTo(17,17);q.lineTo(17,23);q.lineTo(21,25);q.lineTo(21,27);q.lineTo(14,25);q.lineTo(7,27);q.lineTo(7,25);q.lineTo(11,23);q.lineTo(11,17);q.lineTo(3,20);q.lineTo(3,17);q.lineTo(11,12);q.close();c.drawPath(q,p);}
            else if(kind==6){c.drawArc(new RectF(4,4,24,24),180,180,false,p);c.drawRoundRect(new RectF(3,13,7,23),2,2,p);c.drawRoundRect(new RectF(21,13,25,23),2,2,p);c.drawLine(23,23,20,26,p);c.drawLine(20,26,15,26,p);}
            else if(kind==5){c.drawArc(new RectF(4,4,24,24),-50,280,false,p);c.drawLine(14,2,14,14,p);}
            else {p.setStyle(Paint.Style.FILL); c.drawRoundRect(new RectF(4,16,8,25),1,1,p); c.drawRoundRect(new RectF(12,10,16,25),1,1,p); c.drawRoundRect(new RectF(20,4,24,25),1,1,p);} 
            // Undoes the scale so later drawing on the same canvas is not affected.
            c.restore();}
    }

    /**
     * Adds a power button to the row that holds the appSettings view, once per row thanks to the
     * tag; an existing button is only re-bound to the current activity.
     */
    private static void mainPower(Activity a) {
        int id=a.getResources().getIdentifier("appSettings", "id", a.getPackageName());
        // The button is placed only when appSettings sits directly inside a LinearLayout.
        View h=a.findViewById(id); if(h==null||h.getParent()==null||!(h.getParent() instanceof LinearLayout)) return;
        LinearLayout row=(LinearLayout)h.getParent(); View existing=row.findViewWithTag("pride_power_exit");
        if(existing!=null){bindPower(a,existing);return;}
        FrameLayout power=new FrameLayout(a); power.setTag("pride_power_exit"); power.setContentDescription("Выйти из приложения"); power.setTooltipText("Выйти из приложения"); power.setFocusable(true); GradientDrawable back=new GradientDrawable(); back.setColor(0xff1c3a58); back.setCornerRadius(dp(a,12)); power.setBackground(back); FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(dp(a,25),dp(a,25),Gravity.CENTER); power.addView(new Icon(a,5,0xffebc16e),ip); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(a,48),dp(a,48)); p.setMargins(dp(a,8),0,0,0); row.addView(power,p); bindPower(a,power);
    }
    /**
     * The listener builds ExitClickListener by reflection with a constructor that must take
     * exactly this activity's runtime class and an int, then clicks it and finishes the app task
     * whose id was read before the click. Any failure, including a missing class or constructor,
     * is logged and falls back to clicking the exitApp view if one exists.
     */
    private static void bindPower(final Activity a,View v){v.setOnClickListener(new View.OnClickListener(){public void onClick(View x){try{View.OnClickListener real=(View.OnClickListener)Class.forName("local.orderpopup.ExitClickListener").getConstructor(a.getClass(),int.class).newInstance(a,14); int task=a.getTaskId(); real.onClick(x); ActivityManager am=(ActivityManager)a.getSystemService(Context.ACTIVITY_SERVICE); for(ActivityManager.AppTask t:am.getAppTasks()) if(t.getTaskInfo().id==task) t.finishAndRemoveTask();}catch(Exception e){Log.e("PrideNav","Native exit unavailable",e); int id=a.getResources().getIdentifier("exitApp","id",a.getPackageName()); View old=a.findViewById(id); if(old!=null)old.performClick();}}});}
}
