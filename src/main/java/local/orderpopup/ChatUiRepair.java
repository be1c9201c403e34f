/*
 * Restyles the app's chat and driver community screens by reading their private fields and view
 * tree through reflection, and draws the message list itself once a screen is attached. prepare
 * copies the saved recipient choice into the intent. assistant, preferences, scope and outgoing
 * read the choice from there, and in assistant mode they switch storage, conversation scope and
 * outgoing text. attach captures per-activity views into a State, and render rebuilds the list
 * only when a key made of filter, theme, date and message JSON changes. header, roundTop and
 * lightTree round and retint window views, keeping per-view records in weak maps so work is not
 * repeated and light colors can be undone in dark mode.
 */
package local.orderpopup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatUiRepair {
    /**
     * Marker put in front of signed assistant questions; render cuts everything up to the first "]
     * " after it, so only the user's own words are shown and searched.
     */
    static final String PREFIX = "[Помощник:v1:";
    /**
     * All maps are weak-keyed, so entries drop once their activity or view is no longer strongly
     * reachable. A state holds its activity's views, so the chat screen removes it at destroy.
     */
    public static final WeakHashMap<Activity, State> states = new WeakHashMap<>();
    /**
     * Header bars that already carry the pre-draw listener from header, so repeated header calls
     * never stack a second listener on the same bar.
     */
    static final WeakHashMap<View, Boolean> guardedHeaders = new WeakHashMap<>();
    /**
     * Content views whose tree observer already has the roundTop and lightTree hooks from header.
     */
    static final WeakHashMap<View, Boolean> roundedScreens = new WeakHashMap<>();
    /**
     * The drawable roundTop last rounded for each view, so the same background is skipped on later
     * frames but a newly set one is handled again.
     */
    static final WeakHashMap<View, Drawable> roundedBackgrounds = new WeakHashMap<>();
    /**
     * Original and applied colors for every view lightTree changed, used to put the originals back
     * when the theme returns to dark.
     */
    static final WeakHashMap<View, ThemeSaved> lightSaved = new WeakHashMap<>();

    /**
     * Per-activity handles filled by attach; filter holds the lowercased search text, while
     * renderedKey and messages let render skip unchanged data and let search re-render without new
     * data.
     */
    static class State {
        LinearLayout list;
        EditText input, search;
        TextView mode, reply;
        boolean group;
        String external, filter = "", renderedKey = "";
        JSONArray messages;
    }


    /**
     * Walks from the runtime class up through every superclass, so a private field declared in a
     * parent is found too; after Object the class is null and NoSuchFieldException carries the
     * name.
     */
    static Object field(Object o, String name) throws Exception {
        Class<?> k = o.getClass();
        while (k != null) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) { k = k.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }
    /**
     * getMethod only finds public methods taking no arguments, and an exception thrown inside
     * arrives wrapped by reflection.
     */
    static Object call(Object o, String name) throws Exception {
        Method m = o.getClass().getMethod(name);
        return m.invoke(o);
    }
    /**
     * Converts dp to pixels with rounding; for example 10 dp at density 2.75 is 27.5, which rounds
     * to 28 px.
     */
    static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    /**
     * The stored mode defaults to "dark"; "dark" is always dark, "light" is always light, and any
     * other value follows the system night flag.
     */
    static boolean dark(Context c) {
        String m = c.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("mode", "dark");
        return "dark".equals(m) || (!"light".equals(m) && (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }
    static GradientDrawable shape(Context c, int color, int radius) { GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(c,radius)); return d; }
    static TextView label(Context c, String text, int sp, int color) { TextView t=new TextView(c); t.setText(text); t.setTextSize(sp); t.setTextColor(color); return t; }
    /**
     * Pill-shaped action with an 18 dp radius and a 36 dp minimum height, with text and fill
     * colors picked by dark().
     */
    static TextView button(Context c, String text) {
        TextView b=label(c,text,14,dark(c)?0xFF90CAFF:0xFF247BB2); b.setGravity(Gravity.CENTER); b.setMinHeight(dp(c,36)); b.setPadding(dp(c,12),dp(c,4),dp(c,12),dp(c,4)); b.setBackground(shape(c,dark(c)?0xFF253441:0xFFDBEAF2,18)); b.setClickable(true); return b;
    }
    /**
     * The mode lives only in the intent extra, defaulting to false; prepare and the recipient
     * dialog are what write it.
     */
    static boolean assistant(Activity a) { return a.getIntent().getBooleanExtra("pride_assistant_mode", false); }

    public static void prepare(Activity a) {
        // The saved choice is copied only when the intent lacks the extra, so a value the
        // recipient dialog put there before recreate wins.
        if (!a.getIntent().hasExtra("pride_assistant_mode")) a.getIntent().putExtra("pride_assistant_mode", a.getSharedPreferences("chat_ui_v366", Context.MODE_PRIVATE).getBoolean("assistant", false));
    }

    // Отдельное хранилище переписки с помощником для каждой учетной записи.
    public static SharedPreferences preferences(Object context, SharedPreferences base) {
        // Any other context, screen class or mode gets the caller's own preferences back
        // unchanged.
        if (!(context instanceof Activity) || !context.getClass().getName().equals("local.orderpopup.ChatActivity") || !assistant((Activity)context)) return base;
        Activity a=(Activity)context;
        try {
            // The file name uses the first 8 bytes of the SHA-256 of the phone as 16 hex digits,
            // so each account gets its own file and the number itself is not in the name.
            String phone=(String)call(a,"getPhone");
            byte[] hash=MessageDigest.getInstance("SHA-256").digest(phone.getBytes("UTF-8"));
            StringBuilder account=new StringBuilder();
            // hash[i]&255 turns a signed byte such as -1 into 255, which prints as "ff" rather
            // than a negative value.
            for (int i=0;i<8;i++) account.append(String.format(Locale.ROOT,"%02x",hash[i]&255));
            return a.getSharedPreferences("assistant_conversation_"+account,Context.MODE_PRIVATE);
        } catch (Exception e) { throw new IllegalStateException("Assistant account unavailable", e); }
    }

    public static String scope(Object context, String fallback) {
        // Same three checks as preferences; only the assistant chat screen switches to the fixed
        // assistant scope.
        if (!(context instanceof Activity) || !context.getClass().getName().equals("local.orderpopup.ChatActivity") || !assistant((Activity)context)) return fallback;
        return "support-assistant";
    }

    public static void attach(Activity a) {
        try {
            // A second call for the same activity returns at once, so views and listeners are
            // never added twice.
            if (states.containsKey(a)) return;
            State s=new State();
            // Any missing private field or method throws here, and the catch at the end abandons
            // the whole attach silently.
            s.list=(LinearLayout)field(a,"messageList"); s.input=(EditText)field(a,"inputField"); s.group=(Boolean)call(a,"isCommunityChat"); s.external=(String)call(a,"getPhone");
            // The page must be a LinearLayout as the first child of content; otherwise this
            // returns before registering state, so renderFirst keeps answering false.
            ViewGroup root=(ViewGroup)a.findViewById(android.R.id.content); if (root==null||root.getChildCount()==0||!(root.getChildAt(0) instanceof LinearLayout)) return; LinearLayout page=(LinearLayout)root.getChildAt(0);
            // The state is registered before restyling starts, so if a later step throws, render
            // still takes over with the fields already set.
            states.put(a,s);
            compactGroupHeader(a);

            page.setBackgroundColor(dark(a)?0xFF14212B:0xFFE8F0F4); s.list.setPadding(dp(a,10),dp(a,10),dp(a,10),dp(a,10));
            s.input.setHint("Сообщение");
            s.input.setMaxLines(5);
            s.input.setBackground(shape(a,dark(a)?0xFF253441:0xFFFFFFFF,22)); s.input.setPadding(dp(a,16),dp(a,10),dp(a,16),dp(a,10));
            TextView send=(TextView)field(a,"sendButton"); send.setText("➤"); send.setTextSize(22); send.setTextColor(0xFFFFFFFF); send.setBackgroundTintList(ColorStateList.valueOf(0xFF268BC5));
            LinearLayout tools=new LinearLayout(a);
            tools.setGravity(Gravity.CENTER_VERTICAL);
            TextView search=button(a,"Поиск");
            tools.addView(search);
            tools.setPadding(dp(a,10),dp(a,3),dp(a,10),dp(a,5));
            // The search box starts hidden and takes the remaining width of the tools row.
            s.search=new EditText(a); s.search.setSingleLine(true); s.search.setHint("Поиск в переписке"); s.search.setVisibility(View.GONE);
            tools.addView(s.search,new LinearLayout.LayoutParams(0,-2,1));
            // Closing the search clears its text, which fires the watcher below and resets the
            // filter to empty.
            search.setOnClickListener(v->{boolean open=s.search.getVisibility()!=View.VISIBLE;s.search.setVisibility(open?View.VISIBLE:View.GONE);if(open)s.search.requestFocus();else s.search.setText("");});
            s.search.addTextChangedListener(new TextWatcher(){
                // The filter is lowercased with Locale.ROOT to match how render lowercases message
                // text; a re-render only happens once some messages have been received.
                public void beforeTextChanged(CharSequence q,int b,int c,int d){} public void onTextChanged(CharSequence q,int b,int c,int d){s.filter=q.toString().toLowerCase(Locale.ROOT); if(s.messages!=null)render(a,s.messages);}
                public void afterTextChanged(Editable e){}});
            // The recipient switch exists only outside the community chat, so s.mode stays null
            // there and header skips the title tap.
            if(!s.group){
                s.mode=button(a,"Сотрудник");
                // The button starts from the mode already in the intent.
                LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(-2,-2); mp.leftMargin=dp(a,6); tools.addView(s.mode,mp); setMode(a,s,assistant(a));
                // Index 0 means assistant. The choice is saved and written to the intent before
                // recreate, so the next prepare, preferences and scope see it; if reading loading or initialized
                // fails, the switch goes ahead.
                s.mode.setOnClickListener(v->new AlertDialog.Builder(a,MediaChatRepair.dialogTheme(a)).setTitle("Кому написать?").setItems(new String[]{"Помощнику ИИ","Сотруднику поддержки"},(d,w)->{try{if((Boolean)field(a,"loading")||(Boolean)field(a,"initialized")){Toast.makeText(a,"Дождитесь завершения запроса",Toast.LENGTH_SHORT).show();return;}}catch(Exception ignored){} a.getSharedPreferences("chat_ui_v366",Context.MODE_PRIVATE).edit().putBoolean("assistant",w==0).apply(); a.getIntent().putExtra("pride_assistant_mode",w==0); a.recreate();}).show());
            }
            tools.setVisibility(View.GONE);
            // Inserted right after the header bar at index 1, or at index 0 when the page has no
            // children yet.
            page.addView(tools,Math.min(1,page.getChildCount()),new LinearLayout.LayoutParams(-1,-2));
            // Быстрая цитата показывает, на что именно отвечает пользователь, и закрывается без лишнего окна.
            s.reply=label(a,"",13,dark(a)?0xFFA8CCEC:0xFF30688E); s.reply.setPadding(dp(a,14),dp(a,4),dp(a,14),dp(a,4)); s.reply.setVisibility(View.GONE);
            s.reply.setOnClickListener(v->s.reply.setVisibility(View.GONE));
            int inputIndex=page.indexOfChild((View)s.input.getParent());
            // The banner goes just above the input row; if the input's parent isn't a direct child
            // of the page, the index is -1 and it goes at the end.
            page.addView(s.reply,inputIndex<0?page.getChildCount():inputIndex,new LinearLayout.LayoutParams(-1,-2));
            MediaChatRepair.attach(a);
            // header runs after s.mode exists, so the support title can be wired to open the
            // recipient dialog.
            header(a);
        } catch (Exception ignored) {}
    }

    // Пустой статус, «Общий чат» и «Подключаемся…» не стоят отдельной строчки.
    static boolean redundantGroupStatus(CharSequence value) {
        // Null counts as empty, and surrounding spaces are ignored before comparing.
        String text=value==null?"":value.toString().trim();
        return text.isEmpty() || text.equals("Общий чат") || text.equals("Подключаемся…");
    }

    /**
     * The subtitle is always hidden; the status line shows only on the community screen with a
     * meaningful status, and the watcher keeps that rule on each later text change.
     */
    static void compactGroupHeader(Activity a) throws Exception {
        View subtitle=(View)field(a,"subtitleView");
        subtitle.setVisibility(View.GONE);
        TextView status=(TextView)field(a,"statusView");
        // Group is judged by the activity's class name here, not by State.group.
        final boolean group=a.getClass().getSimpleName().equals("DriverCommunityActivity");
        status.setVisibility(group&&!redundantGroupStatus(status.getText())?View.VISIBLE:View.GONE);
        status.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence b,int c,int d,int e){}
            public void onTextChanged(CharSequence b,int c,int d,int e){status.setVisibility(group&&!redundantGroupStatus(b)?View.VISIBLE:View.GONE);}
            public void afterTextChanged(Editable e){}
        });
    }

    public static void header(final Activity a) {
        MediaChatRepair.app(a);
        View content=a.findViewById(android.R.id.content);
        // Hooks are added once per content view: the pre-draw hook re-rounds top views before each
        // frame, and the global layout hook reapplies light colors after each layout pass.
        if(content!=null&&!roundedScreens.containsKey(content)){ roundedScreens.put(content,true); content.getViewTreeObserver().addOnPreDrawListener(() -> { roundTop(a,content); return true; }); content.getViewTreeObserver().addOnGlobalLayoutListener(() -> lightTree(a,content)); }
        // Also applied right away so the first frame already has the current theme.
        if(content!=null)lightTree(a,content);
        boolean dark=dark(a);
        a.getWindow().setStatusBarColor(dark?0xFF061329:0xFFF4F6FF); a.getWindow().setNavigationBarColor(dark?0xFF061329:0xFFF4F6FF);
        // Both flag bits are cleared in dark mode and set in light mode, leaving other bits as
        // they were.
        android.view.View decor=a.getWindow().getDecorView(); int flags=decor.getSystemUiVisibility(); decor.setSystemUiVisibility(dark?(flags&~(0x10)&~(0x2000)):(flags|0x10|0x2000));
        // The header layout work below is only for the support chat and the community screen.
        if(!a.getClass().getSimpleName().equals("DriverCommunityActivity")&&!a.getClass().getSimpleName().equals("ChatActivity"))return; try{
            ViewGroup root=(ViewGroup)a.findViewById(android.R.id.content); if(root==null||root.getChildCount()==0||!(root.getChildAt(0) instanceof LinearLayout))return;
            LinearLayout page=(LinearLayout)root.getChildAt(0); if(page.getChildCount()==0||!(page.getChildAt(0) instanceof LinearLayout))return;
            // Whenever something else replaces the bar's background, the listener sets a fresh
            // rounded shape; comparing with the drawable it last set avoids rebuilding one every
            // frame.
            LinearLayout bar=(LinearLayout)page.getChildAt(0); if(!guardedHeaders.containsKey(bar)){guardedHeaders.put(bar,true); bar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){Drawable applied;@Override public boolean onPreDraw(){if(bar.getBackground()!=applied){String mode=a.getSharedPreferences("appearance",Context.MODE_PRIVATE).getString("mode","dark");boolean dark=("dark".equals(mode)||(!"light".equals(mode)&&dark(a)));applied=shape(a,dark?0xFF153452:0xFFE1EDFF,20);bar.setBackground(applied);bar.setElevation(0);bar.setClipToOutline(false);}return true;}});}
            // The title is the last bar child whose text is exactly one of the two labels; without
            // one the bar is left untouched.
            TextView title=null; for(int i=0;i<bar.getChildCount();i++){View v=bar.getChildAt(i); if(v instanceof TextView&&(("Чат водителей").contentEquals(((TextView)v).getText())||("Поддержка").contentEquals(((TextView)v).getText())))title=(TextView)v;}
            if(title==null)return;
            // The community screen hides its bar completely.
            if(a.getClass().getSimpleName().equals("DriverCommunityActivity")){bar.setVisibility(View.GONE);return;}
            // On a support chat with a recipient button, tapping the title opens the same dialog.
            State state=states.get(a); if(state!=null&&state.mode!=null){title.setContentDescription("Поддержка · выбрать получателя"); title.setOnClickListener(v->state.mode.performClick());}
            String elm=a.getSharedPreferences("appearance",Context.MODE_PRIVATE).getString("mode","dark");
            boolean himeji=("dark".equals(elm)||(!"light".equals(elm)&&dark(a)));
            page.setBackgroundColor(himeji?0xFF061329:0xFFF4F6FF);
            page.setElevation(0); page.setClipToOutline(false);
            bar.setBackground(shape(a,himeji?0xFF153452:0xFFE1EDFF,20));
            bar.setElevation(0);
            bar.setClipToOutline(false);
            // Верхняя полоса — это только заголовок: компактная высота с учётом масштаба шрифта,
            // остальные элементы полосы скрыты.
            bar.setMinimumHeight(0);
            bar.setPadding(dp(a,16),0,dp(a,16),0);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            // Height follows font scale but never goes below 48 dp; at fontScale 1.3 it is
            // round(62.4) = 62 dp.
            ViewGroup.LayoutParams slot=bar.getLayoutParams(); if(slot!=null){ slot.height=dp(a,Math.max(48,Math.round(48*a.getResources().getConfiguration().fontScale))); bar.setLayoutParams(slot); }
            // Every child except the title is hidden, so the title fills the bar alone.
            for(int i=0;i<bar.getChildCount();i++)if(bar.getChildAt(i)!=title)bar.getChildAt(i).setVisibility(View.GONE);
            title.setTextSize(19);
            title.setIncludeFontPadding(false);
            title.setPadding(0,0,0,0);
            title.setTextColor(himeji?0xFFE7EEF7:0xFF263448);
            title.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setLayoutParams(new LinearLayout.LayoutParams(-1,-1));
        }catch(Exception ignored){}
    }

    /**
     * Recurses through the tree from the content view and rounds backgrounds of mid-sized views
     * near the top of the screen.
     */
    static void roundTop(Activity a, View v) {
        if(!(v instanceof ViewGroup))return;
        int[] location=new int[2]; v.getLocationOnScreen(location);
        // Нижнюю часть экрана (ленту сообщений) не обходим.
        if(location[1]>=dp(a,180))return;
        // Only views between 36 and 230 dp tall get rounded corners.
        if(location[1]<dp(a,180)&&v.getHeight()>=dp(a,36)&&v.getHeight()<=dp(a,230)){
            Drawable old=v.getBackground();
            // Each background is handled once; GradientDrawable is rounded in place, ColorDrawable
            // is swapped for a rounded shape of the same color, other types stay as they are.
            if(old!=null&&roundedBackgrounds.get(v)!=old){
                if(old instanceof GradientDrawable){((GradientDrawable)old).setCornerRadius(dp(a,20)); roundedBackgrounds.put(v,old);}
                else if(old instanceof ColorDrawable){GradientDrawable d=shape(a,((ColorDrawable)old).getColor(),20); v.setBackground(d); roundedBackgrounds.put(v,d);}
            }
        }
        ViewGroup g=(ViewGroup)v; for(int i=0;i<g.getChildCount();i++)roundTop(a,g.getChildAt(i));
    }

    static int lightBackground(int c) {
        int r=Color.red(c), g=Color.green(c), b=Color.blue(c);
        // Opaque dark bluish fills become one of three light fills by their red value; for
        // 0xFF14212B, red 20 passes every check, isn't below 20 but is below 42, so it becomes
        // white.
        if(Color.alpha(c)>220&&r<80&&g>12&&g<120&&b>g&&b<180&&r<g) return r<20?0xFFEDF3FB:r<42?0xFFFFFFFF:0xFFDCE8F8;
        return c;
    }
    static int lightText(int c) {
        int r=Color.red(c), g=Color.green(c), b=Color.blue(c);
        // Checks run in order: warm tones first, then near-white, then light blue; 0xFFEDF3F8
        // fails the warm test because blue 248 is not below 237-25, and as near-white becomes
        // 0xFF263448.
        if(r>170&&g>110&&b<r-25) return 0xFF806015;
        if(r>145&&g>145&&b>145) return 0xFF263448;
        if(r<160&&g>115&&b>170) return 0xFF22618E;
        return c;
    }
    static void lightTree(Activity a, View v) {
        ThemeSaved saved=lightSaved.get(v); boolean dark=dark(a);
        if(dark){
            // In dark mode a value is restored only where the view still shows what lightTree
            // applied, so changes made by others since then are kept; then the record is dropped.
            if(saved!=null){if(v.getBackground()==saved.applied&&saved.original!=null)v.setBackground(saved.original); if(saved.text&&v instanceof TextView&&((TextView)v).getCurrentTextColor()==saved.appliedText)((TextView)v).setTextColor(saved.originalText); if(saved.tint&&v instanceof ImageView&&((ImageView)v).getImageTintList()==saved.appliedTint)((ImageView)v).setImageTintList(saved.originalTint); lightSaved.remove(v);}
        } else {
            // A record is created on the first light pass for each view.
            if(saved==null){saved=new ThemeSaved(); lightSaved.put(v,saved);} Drawable old=v.getBackground(); Drawable d=null;
            // Gradient colors are remapped on a mutated copy so other views sharing the drawable's
            // state keep theirs; a copy is made only when at least one color actually changes.
            if(old!=null&&old!=saved.applied){if(old instanceof GradientDrawable&&old.getConstantState()!=null){GradientDrawable g=(GradientDrawable)old; int[] original=g.getColors(); if(original!=null){int[] colors=original.clone(); boolean changed=false; for(int i=0;i<colors.length;i++){colors[i]=lightBackground(colors[i]); changed|=colors[i]!=original[i];} if(changed){d=old.getConstantState().newDrawable().mutate(); ((GradientDrawable)d).setColors(colors);}} else if(g.getColor()!=null){int c=g.getColor().getDefaultColor(),l=lightBackground(c); if(l!=c){d=old.getConstantState().newDrawable().mutate(); ((GradientDrawable)d).setColor(l);}}} else if(old instanceof ColorDrawable){int c=((ColorDrawable)old).getColor(),l=lightBackground(c); if(l!=c)d=new ColorDrawable(l);} if(d!=null){saved.original=old;saved.applied=d;v.setBackground(d);} }
            // Images are tinted when they have a tint, or when their drawable is a vector or a
            // small icon within 100 dp of the screen bottom; untinted ones get a fixed color, and
            // a tint this code already applied is left alone.
            if(v instanceof ImageView){ImageView iv=(ImageView)v; android.content.res.ColorStateList tint=iv.getImageTintList(); int[] loc=new int[2]; iv.getLocationOnScreen(loc); boolean bottomAction=iv.getHeight()>0&&iv.getHeight()<=dp(a,48)&&loc[1]>=a.getResources().getDisplayMetrics().heightPixels-dp(a,100); if((!saved.tint||tint!=saved.appliedTint)&&(tint!=null||(iv.getDrawable()!=null&&(bottomAction||iv.getDrawable().getClass().getSimpleName().contains("VectorDrawable"))))){int color=tint==null?0xFF365B7A:lightText(tint.getDefaultColor()); if(tint==null||color!=tint.getDefaultColor()){saved.originalTint=tint;saved.appliedTint=android.content.res.ColorStateList.valueOf(color);saved.tint=true;iv.setImageTintList(saved.appliedTint);}}}
            // The original text color is kept so dark mode can restore it.
            if(v instanceof TextView){TextView t=(TextView)v; int c=t.getCurrentTextColor(),l=lightText(c);if(l!=c){saved.originalText=c;saved.appliedText=l;saved.text=true;t.setTextColor(l);}}
        }
        // Every child is visited in both modes.
        if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)lightTree(a,((ViewGroup)v).getChildAt(i));
    }
    /**
     * The text and tint flags mark which parts were changed, since a default 0 color or null tint
     * can't show that.
     */
    static class ThemeSaved { Drawable original, applied; int originalText, appliedText; boolean text, tint; android.content.res.ColorStateList originalTint, appliedTint; }

    /**
     * The tag holds the boolean mode alongside the visible label and input hint.
     */
    static void setMode(Activity a,State s,boolean ai){s.mode.setText(ai?"Помощник ИИ":"Сотрудник");s.mode.setTag(ai);s.input.setHint(ai?"Вопрос помощнику":"Сообщение поддержке");}

    // Вопрос помощнику подписывается HMAC-SHA256 с ключом из хэша токена устройства.
    public static String outgoing(Object context,String text){
        // Outside an activity or outside assistant mode the text goes out unchanged.
        if(!(context instanceof Activity)) return text; Activity a=(Activity)context;
        if(!assistant(a)) return text;
        // Questions over 4000 characters are rejected before any signing.
        if(text.length()>4000) throw new IllegalArgumentException("Вопрос помощнику: максимум 4000 символов");
        try{
            String device=a.getSharedPreferences("relay_settings_v12",Context.MODE_PRIVATE).getString("device_token","");
            if(device.isEmpty()) throw new IllegalStateException("Войдите в приложение");
            // The timestamp is in Unix seconds and the nonce is a random UUID without dashes, 32
            // hex characters.
            String account=(String)call(a,"getPhone"),ts=Long.toString(System.currentTimeMillis()/1000L),nonce=UUID.randomUUID().toString().replace("-","");
            // The HMAC key is the SHA-256 of the device token, not the token itself.
            byte[] secret=MessageDigest.getInstance("SHA-256").digest(device.getBytes("UTF-8"));
            Mac mac=Mac.getInstance("HmacSHA256");mac.init(new SecretKeySpec(secret,"HmacSHA256"));
            // The signed input is account, timestamp, nonce and text joined by newlines, in that
            // order.
            byte[] sig=mac.doFinal((account+"\n"+ts+"\n"+nonce+"\n"+text).getBytes("UTF-8"));
            StringBuilder signature=new StringBuilder();for(byte b:sig)signature.append(String.format(Locale.ROOT,"%02x",b&255));
            // The result reads PREFIX, timestamp, nonce, then 64 hex digits of signature, then "]
            // " and the original text.
            return PREFIX+ts+":"+nonce+":"+signature+"] "+text;
        }catch(Exception e){throw new IllegalStateException("Не удалось подтвердить вход для помощника",e);}
    }

    static int authorColor(JSONObject m,boolean dark,boolean text){
        // Without an external id the key falls back to sender type plus display name.
        String id=m.optString("external_user_id"); if(id.isEmpty())id=m.optString("sender_type")+":"+m.optString("display_name");
        // The masked hash mod 6 picks the same slot in the fill and label arrays, so an author
        // keeps one color pair; a hash of -7 masks to 2147483641, which gives slot 1.
        int n=(id.hashCode()&0x7fffffff)%6;
        int[] fillDark={0xFF243D55,0xFF3D344C,0xFF254642,0xFF4A3C2F,0xFF3F3340,0xFF293D4B};
        int[] fillLight={0xFFE3EFFA,0xFFEEE6FA,0xFFE0F2ED,0xFFF6EBDC,0xFFF4E3EE,0xFFE3EDF2};
        int[] labelsDark={0xFF8BC8FF,0xFFC8A9F2,0xFF83D6BC,0xFFEFC18B,0xFFECA8CD,0xFF9CCDE0};
        int[] labelsLight={0xFF245B88,0xFF704B98,0xFF236D56,0xFF805921,0xFF8A456C,0xFF2C657A};
        return text?(dark?labelsDark[n]:labelsLight[n]):(dark?fillDark[n]:fillLight[n]);
    }
    /**
     * A missing or unparseable created_at yields an empty date, so no divider is added for that
     * message.
     */
    static String date(JSONObject o){try{return OffsetDateTime.parse(o.optString("created_at")).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate().toString();}catch(Exception e){return"";}}
    /**
     * Same fallback: an empty time string leaves the time label blank.
     */
    static String time(JSONObject o){try{return OffsetDateTime.parse(o.optString("created_at")).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"));}catch(Exception e){return"";}}
    /**
     * Today and yesterday get words; other dates use a Russian long format, and unparseable input
     * is returned as it came.
     */
    static String dateTitle(String d){try{LocalDate x=LocalDate.parse(d); return x.equals(LocalDate.now())?"Сегодня":x.equals(LocalDate.now().minusDays(1))?"Вчера":x.format(DateTimeFormatter.ofPattern("d MMMM yyyy",new Locale("ru")));}catch(Exception e){return d;}}

    public static boolean renderFirst(Object context,JSONArray messages){
        // True means this class has drawn the list for the activity.
        if(context instanceof Activity&&states.containsKey((Activity)context)){render(context,messages);return true;}
        return false;
    }
    public static void render(Object context,JSONArray messages){
        // Nothing happens for an unattached or finishing activity.
        if(!(context instanceof Activity)) return; Activity a=(Activity)context; State s=states.get(a); if(s==null||a.isFinishing())return;
        MediaChatRepair.applyDeletes(messages);
        // Filter, theme and today's date are part of the key, so a search change, theme switch or
        // day rollover re-renders the same messages.
        StringBuilder key=new StringBuilder(s.filter).append(dark(a)).append(LocalDate.now());
        // Expired or non-object entries are left out of the key just as they are left out of the
        // list.
        for(int i=0;i<messages.length();i++){JSONObject m=messages.optJSONObject(i); if(m!=null&&!MediaChatRepair.expired(m))key.append(m.toString());}
        String signature=key.toString();
        // An identical key means the list on screen is current.
        if(signature.equals(s.renderedKey))return;
        // The whole list is rebuilt from scratch on every change.
        s.renderedKey=signature; s.messages=messages; s.list.removeAllViews();
        int plain=dark(a)?0xFFEDF3F8:0xFF142638,muted=dark(a)?0xFFAEC4D3:0xFF52758B;
        String lastDate=""; int rendered=0;
        for(int i=0;i<messages.length();i++){
            JSONObject m=messages.optJSONObject(i); if(m==null||MediaChatRepair.expired(m)) continue; String text=m.optString("body"); String d=date(m);

            // The signature header is removed before search, display, copy and quoting.
            if(text.startsWith(PREFIX)){int close=text.indexOf("] ");if(close>0)text=text.substring(close+2);}
            // Search matches the lowercased stripped text only.
            if(!s.filter.isEmpty()&&!text.toLowerCase(Locale.ROOT).contains(s.filter))continue;
            // A divider is added whenever the date differs from the last shown message's date.
            if(!d.isEmpty()&&!d.equals(lastDate)){TextView divider=label(a,dateTitle(d),12,muted);divider.setGravity(Gravity.CENTER);divider.setPadding(0,dp(a,8),0,dp(a,8));s.list.addView(divider);lastDate=d;}
            // In the community chat a message is own when its external id equals this phone;
            // otherwise own means sender type "user".
            boolean own=s.group?s.external.equals(m.optString("external_user_id")):"user".equals(m.optString("sender_type"));
            boolean system="system".equals(m.optString("sender_type"));
            LinearLayout bubble=new LinearLayout(a); bubble.setOrientation(LinearLayout.VERTICAL); bubble.setPadding(dp(a,12),dp(a,9),dp(a,12),dp(a,7));
            boolean takenChatTheme=dark(a);
            bubble.setBackground(shape(a,own?(takenChatTheme?0xFF245548:0xFFDAF0CE):authorColor(m,takenChatTheme,false),18));
            // Own messages read "Вы"; group messages use the display name with a fallback; others
            // are labelled by whether the sender type is "ai".
            String author=own?"Вы":s.group?m.optString("display_name","Водитель"):"ai".equals(m.optString("sender_type"))?"Помощник ИИ":"Поддержка";
            if(!own&&!system){TextView head=label(a,author,12,authorColor(m,dark(a),true)); bubble.addView(head);}
            TextView body=label(a,text,16,plain);
            body.setTextIsSelectable(true);
            body.setLineSpacing(dp(a,2),1);
            bubble.addView(body);
            // Сообщение с файлом показывается карточкой файла, без текста тела.
            if(m.optJSONObject("media")!=null)body.setVisibility(View.GONE);
            MediaChatRepair.addMedia(a,bubble,m);
            TextView when=label(a,time(m),11,muted); when.setGravity(Gravity.END); bubble.addView(when);
            String quoteAuthor=author; String messageText=text; JSONObject media=m.optJSONObject("media");
            // Text width is capped at the screen width minus 78 dp.
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2); lp.gravity=own?Gravity.END:Gravity.START; lp.topMargin=dp(a,3); lp.bottomMargin=dp(a,3); body.setMaxWidth(a.getResources().getDisplayMetrics().widthPixels-dp(a,78));
            // System messages are centered, small and muted, with no fill and no time.
            if(system){lp.gravity=Gravity.CENTER;body.setTextSize(12);body.setTextColor(muted);bubble.setBackgroundColor(0);when.setVisibility(View.GONE);}
            // Reply quotes at most 400 characters plus an ellipsis, prefixes each line with "> ",
            // puts the quote ahead of the existing draft and shows the reply banner.
            View.OnLongClickListener opts=view->{
                // Delete appears only on own messages with media, so choice 2 exists only where
                // media is set.
                new AlertDialog.Builder(a,MediaChatRepair.dialogTheme(a)).setItems(own&&media!=null?new String[]{"Ответить","Копировать","Удалить"}:new String[]{"Ответить","Копировать"},(dialog,pick)->{
                if(pick==2)MediaChatRepair.delete(a,m,media.optString("id"));
                else if(pick==1){((ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Сообщение",messageText));Toast.makeText(a,"Скопировано",Toast.LENGTH_SHORT).show();}
                else{String quote=messageText.length()>400?messageText.substring(0,400)+"…":messageText; String old=s.input.getText().toString(); s.input.setText("> "+quoteAuthor+": "+quote.replace("\n","\n> ")+"\n\n"+old); s.input.setSelection(s.input.length()); s.input.requestFocus(); s.reply.setText("Ответ на сообщение · нажмите, чтобы скрыть"); s.reply.setVisibility(View.VISIBLE);} }).show();return true;};
            // The same menu opens from the bubble and from the body.
            bubble.setOnLongClickListener(opts); body.setOnLongClickListener(opts);
            s.list.addView(bubble,lp); rendered++;
        }
        // With nothing shown, the placeholder tells an empty chat apart from a search with no
        // match.
        if(rendered==0){TextView empty=label(a,s.filter.isEmpty()?"Напишите первое сообщение":"Ничего не найдено",15,muted);empty.setGravity(Gravity.CENTER);empty.setPadding(0,dp(a,28),0,0);s.list.addView(empty);}
    }
}
