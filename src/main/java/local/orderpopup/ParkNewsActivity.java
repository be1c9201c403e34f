/*
 * Shows a list of news cards fetched from a backend for the connected driver, and offers a static
 * hook that inserts a button opening this screen into another activity's scrolling layout.
 * onCreate builds the whole layout in code with colors picked from a stored appearance setting,
 * then calls load. load runs the request on a single background thread and passes the parsed JSON
 * array back to render on the UI thread. render builds one card per item and queues photo
 * downloads and read marks on the same executor, so all network work runs one task at a time in
 * submission order.
 */
package local.orderpopup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkNewsActivity extends Activity {
    final String base = "https://backend.example";
    /**
     * With a single thread, the news list, every photo download and every read POST run one after
     * another in the order they were submitted.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because onDestroy writes it on the UI thread while executor tasks read it before
     * posting results back.
     */
    volatile boolean closing = false;
    LinearLayout cards;
    TextView status;

    /**
     * These are the dark defaults; onCreate overwrites all four colors when the stored mode is
     * "light".
     */
    boolean dark = true;
    int ink = 0xFFE7EEF7;
    int muted = 0xFFB5C6D9;
    int panel = 0xFF10263F;
    int background = 0xFF061329;

    /**
     * Returns an empty string when no token has been saved, and load treats that as a driver not
     * yet connected.
     */
    String token() { return getSharedPreferences("relay_settings_v12", MODE_PRIVATE).getString("device_token", ""); }
    /**
     * Rounds to the nearest pixel, e.g. 14 dp at density 2.75 gives 38.5 + 0.5 = 39.0, so 39 px.
     */
    int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }

    TextView label(String text, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(sp); t.setTextColor(color); t.setIncludeFontPadding(false); return t;
    }

    void round(View view, int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(radius)); view.setBackground(d);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any stored value other than "light", and a missing value that defaults to "dark", keeps
        // the dark palette.
        dark = !"light".equals(getSharedPreferences("appearance", MODE_PRIVATE).getString("mode", "dark"));
        if (!dark) { ink = 0xFF172130; muted = 0xFF5C6C84; panel = 0xFFFFFFFF; background = 0xFFF4F6FF; }
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        // The light status bar flag switches the system icons to dark so they stay visible on the
        // light background.
        getWindow().getDecorView().setSystemUiVisibility(dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(14), dp(10), dp(14), 0);
        root.setBackgroundColor(background);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label("Новости парка", 23, ink);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button chat = new Button(this);
        chat.setText("♬");
        chat.setTextSize(20);
        chat.setTextColor(dark ? 0xFFEBC16E : 0xFF765900);
        chat.setContentDescription("Уведомления новостей и чата");
        chat.setMinWidth(0); chat.setMinimumWidth(0); chat.setPadding(0, 0, 0, 0);
        round(chat, dark ? 0xFF214568 : 0xFFE5EDFF, 12);
        top.addView(chat, new LinearLayout.LayoutParams(dp(44), dp(44)));
        // A fresh dialog is built on every tap. After ChatNotificationRepair.settings fills the
        // box, only its direct TextView children are recolored (Button is a TextView subclass, so
        // buttons are too); nested views keep their colors.
        chat.setOnClickListener(v -> {
            android.widget.LinearLayout box = new android.widget.LinearLayout(this);
            box.setOrientation(android.widget.LinearLayout.VERTICAL);
            box.setPadding(dp(16), dp(16), dp(16), dp(16));
            ChatNotificationRepair.settings(this, box);
            for (int i = 0; i < box.getChildCount(); i++) {
                View child = box.getChildAt(i);
                if (child instanceof TextView) ((TextView) child).setTextColor(ink);
            }
            AlertDialog settingsDialog = new AlertDialog.Builder(this)
                    .setTitle("Уведомления").setView(box)
                    .setPositiveButton("Готово", null).create();
            settingsDialog.show();
            PrideVisual.dialog(settingsDialog);
            // Setting the window background last overrides any background set earlier on the same
            // window.
            settingsDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(panel));
        });

        LinearLayout topLine = new LinearLayout(this);
        topLine.setGravity(Gravity.CENTER_VERTICAL);
        status = label("Новости от администрации парка", 12, muted);
        topLine.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button refresh = new Button(this);
        refresh.setText("Обновить");
        refresh.setTextSize(12);
        refresh.setTextColor(dark ? 0xFFEBC16E : 0xFF765900);
        refresh.setAllCaps(false); round(refresh, dark ? 0xFF214568 : 0xFFE5EDFF, 12);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(dp(105), dp(44));
        rp.setMargins(dp(8), dp(8), 0, dp(8)); topLine.addView(refresh, rp);
        // Each tap queues another load; render clears the cards first, so the last response to
        // finish is what stays on screen.
        refresh.setOnClickListener(v -> load());

        root.addView(top); root.addView(topLine);
        ScrollView scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false);
        cards = new LinearLayout(this); cards.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 makes the scroll view take all the height left below the two
        // header rows.
        scroll.addView(cards); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // load must run after status is created, because it writes to status immediately.
        setContentView(root); load();
    }

    /**
     * Blocking call that must run off the UI thread. Any status other than 200 becomes an
     * IOException. The body is read in 8 KB chunks and rejected once it passes 3,000,000 bytes,
     * checked after each write, so up to one extra chunk may be read first. The finally block
     * disconnects on success and on failure.
     */
    byte[] request(String path, String method) throws Exception {
        URL url = new URL(app.relay.RelayKt.applySmsRelayUrl(this) + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method); c.setConnectTimeout(20000); c.setReadTimeout(20000);
        c.setRequestProperty("Authorization", "Bearer " + token());
        try {
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) { byte[] buffer = new byte[8192]; int n; while ((n=in.read(buffer))!=-1) { b.write(buffer,0,n); if (b.size()>3000000) throw new IOException("Too large"); } }
            return b.toByteArray();
        } finally { c.disconnect(); }
    }

    void load() {
        // No request is sent without a token; only the status line changes.
        if (token().isEmpty()) { status.setText("Сначала подключите водителя к парку"); return; }
        status.setText("Загрузка новостей…");
        executor.execute(() -> {
            // The response must be a JSON array; HTTP errors, oversize bodies and parse failures
            // all show the same retry message.
            try { JSONArray array = new JSONArray(new String(request("/api/drivers/news", "GET"), "UTF-8")); if (!closing) runOnUiThread(() -> render(array)); }
            catch (Exception e) { if (!closing) runOnUiThread(() -> status.setText("Не удалось загрузить новости. Проверьте подключение и нажмите «Обновить».")); }
        });
    }

    /**
     * Rebuilds every card from scratch; entries that are not JSON objects are skipped and produce
     * no card.
     */
    void render(JSONArray array) {
        cards.removeAllViews();
        status.setText(array.length() == 0 ? "Новостей пока нет" : "Новости от администрации парка");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i); if (item == null) continue;
            // optLong gives 0 when "id" is missing, and that value is then used in the photo and
            // read paths.
            long id = item.optLong("id");
            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(14), dp(14), dp(14), dp(14)); round(card, panel, 18);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.setMargins(0, dp(4), 0, dp(10));
            cards.addView(card, cp);
            String date = item.optString("published").replace('T', ' ');
            // After 'T' is replaced by a space, only the first 16 characters are kept, which cuts
            // an ISO-style timestamp after the minutes; shorter strings are shown whole.
            if (!date.isEmpty()) { TextView d = label(date.substring(0, Math.min(16, date.length())), 11, muted); d.setPadding(0, 0, 0, dp(8)); card.addView(d); }
            TextView newsTitle = label(item.optString("title"), 19, dark ? 0xFFEBC16E : 0xFF795E00); newsTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD); newsTitle.setPadding(0, 0, 0, dp(10)); card.addView(newsTitle);
            // A 200 dp rounded placeholder is added at once and the bitmap arrives later; if the
            // download or decode fails, the placeholder stays empty and has no click action.
            if (item.optBoolean("photo")) {
                ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setContentDescription("Фото к новости: " + item.optString("title"));
                round(image, dark ? 0xFF214568 : 0xFFE5EDFF, 14); image.setClipToOutline(true);
                card.addView(image, new LinearLayout.LayoutParams(-1, dp(200)));
                // The full-size dialog reuses the same bitmap object, fitted to the width and
                // scrollable when it is taller than the screen.
                executor.execute(() -> { try { byte[] b = request("/api/drivers/news/" + id + "/photo", "GET"); android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(b,0,b.length); if (!closing && bmp!=null) runOnUiThread(() -> { image.setImageBitmap(bmp); image.setOnClickListener(v->{ android.widget.ImageView full=new ImageView(this); full.setImageBitmap(bmp); full.setAdjustViewBounds(true); full.setScaleType(ImageView.ScaleType.FIT_CENTER); ScrollView sc=new ScrollView(this); sc.addView(full,new FrameLayout.LayoutParams(-1,-2)); PrideVisual.showBuilder(new AlertDialog.Builder(this).setView(sc).setPositiveButton("Закрыть", null)); }); }); } catch(Exception ignored){} });
                TextView hint = label("Нажмите на фото, чтобы открыть полностью", 11, muted); hint.setPadding(0,dp(6),0,dp(6)); card.addView(hint);
            }
            String body = item.optString("text");
            // Bodies that are empty or only whitespace add no text view.
            if (!body.trim().isEmpty()) {
                // The plain text set by label is replaced right away with the linkified version.
                TextView text = label(body, 15, ink); text.setText(telegramText(body)); text.setPadding(0, dp(6), 0, dp(4)); text.setLineSpacing(dp(3),1f); text.setTextIsSelectable(true);
                // LinkMovementMethod is what makes the spans added by telegramText respond to
                // taps.
                text.setMovementMethod(LinkMovementMethod.getInstance()); text.setLinkTextColor(dark ? 0xFF5ECBFF : 0xFF1663B0);
                card.addView(text);
            }
            // Queued on each render for every item still marked unread, so a refresh before the
            // server records the read sends the POST again; failures are ignored.
            if (!item.optBoolean("read")) executor.execute(() -> { try { request("/api/drivers/news/" + id + "/read", "POST"); } catch (Exception ignored) {} });
        }
    }

    /** Makes web links and Telegram-style @mentions tappable. */
    public static SpannableString telegramText(String source) {
        // A null source yields an empty, link-free string.
        SpannableString spannable = new SpannableString(source == null ? "" : source);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        Linkify.addLinks(spannable, Pattern.compile("(?<![A-Za-z0-9_@])@([A-Za-z][A-Za-z0-9_]{4,31})\\b"),
                "https://t.me/", null, new Linkify.TransformFilter() {
                    // Group 1 is the name without the @, which Linkify appends to the t.me prefix.
                    @Override public String transformUrl(Matcher match, String url) { return match.group(1); }
                });
        return spannable;
    }

    /**
     * The flag is set before shutdownNow interrupts the worker, so a task that finishes anyway
     * skips posting to destroyed views.
     */
    @Override public void onDestroy() { closing = true; executor.shutdownNow(); super.onDestroy(); }


    /**
     * Depth-first search in child order that returns the first ScrollView found, or null when the
     * tree has none.
     */
    static ScrollView findScroll(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) { ScrollView s = findScroll(group.getChildAt(i)); if (s != null) return s; }
        return null;
    }

    /** Adds the news button to the first scrolling layout, just before the exit button. */
    public static void attach(Activity activity) {
        ScrollView scroll = findScroll(activity.findViewById(android.R.id.content));
        // Gives up silently unless the first scroll view's single content child is a LinearLayout
        // to insert into.
        if (scroll == null || scroll.getChildCount() == 0 || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) scroll.getChildAt(0);
        // The tag check means calling attach again on the same screen adds no second button.
        if (parent.findViewWithTag("park_news_button") != null) return;
        // getIdentifier returns 0 when no such id exists, and that is mapped to a null view below.
        int exitId = activity.getResources().getIdentifier("exitApp", "id", activity.getPackageName());
        int statisticsId = activity.getResources().getIdentifier("statisticsButton", "id", activity.getPackageName());
        View exit = exitId == 0 ? null : activity.findViewById(exitId);
        View anchor = statisticsId == 0 ? null : activity.findViewById(statisticsId);
        // The insert position is just before the exit button when it is in this layout, otherwise
        // just after the statistics button, otherwise at the end.
        int index = exit == null ? -1 : parent.indexOfChild(exit);
        // Without the exit button, place the news button below the statistics button.
        if (index < 0 && anchor != null) {
            int statisticsIndex = parent.indexOfChild(anchor);
            if (statisticsIndex >= 0) index = statisticsIndex + 1;
        }
        if (index < 0) index = parent.getChildCount();
        Button button = new Button(activity);
        button.setTag("park_news_button");
        button.setText("Новости парка");
        button.setAllCaps(false);
        float scale = activity.getResources().getDisplayMetrics().density;
        button.setTextSize(14);
        button.setMinHeight((int) (48 * scale));
        button.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        // Text colors and background are copied only when the exit view is a TextView; otherwise
        // the platform default button style remains.
        if (exit instanceof TextView) {
            button.setTextColor(((TextView) exit).getTextColors());
            // mutate gives the copy its own state, so later changes to this background do not leak
            // into the exit button's drawable.
            if (exit.getBackground() != null && exit.getBackground().getConstantState() != null) {
                // Copy the exit button's background so both buttons look alike.
                button.setBackground(exit.getBackground().getConstantState().newDrawable(activity.getResources()).mutate());
            }
        }
        // Here dp values are truncated by the int cast rather than rounded as in dp(), e.g. 12 dp
        // at density 2.75 gives 33 px.
        button.setPadding((int) (12*scale), (int) (4*scale), (int) (12*scale), (int) (4*scale));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = (int) (4*scale); params.bottomMargin = (int) (2*scale);
        button.setOnClickListener(v -> activity.startActivity(new Intent(activity, ParkNewsActivity.class)));
        // Inserting at index shifts the exit button and everything after it down by one.
        parent.addView(button, index, params);
    }
}
