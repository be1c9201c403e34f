/*
 * Gates the driver app's main screen behind a server-side access check. apply() is the entry
 * point: with no stored device token it hides everything but a registration section, and otherwise
 * it covers the screen until a background check succeeds. Each gated activity gets one State that
 * is kept in a weak map. That State holds the cover view, a busy flag and a handler that re-checks
 * every 60 seconds. Results from the single worker thread are posted back to the main thread. A
 * success is cached in static fields shared by all activities, and a denial deletes the token and
 * returns to registration.
 */
package local.orderpopup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class DriverEntry {
    /**
     * checkedToken and checked hold the last successful check for the whole process. The
     * single-thread worker runs checks one at a time, even across activities. The WeakHashMap keys
     * let an activity's State be dropped once nothing else references the activity.
     */
    static String checkedToken="";static long checked;private static final ExecutorService worker=Executors.newSingleThreadExecutor();private static final Map<Activity,State>states=new WeakHashMap<>();
    /**
     * All three flags must be present and favourable. A missing "blocked" counts as blocked, so
     * {"allowed":true,"found":true} is refused.
     */
    static boolean allowed(JSONObject o){return o!=null&&o.optBoolean("allowed",false)&&o.optBoolean("found",false)&&!o.optBoolean("blocked",true);}
    static String token(Context c){return c.getSharedPreferences("relay_settings_v12",Context.MODE_PRIVATE).getString("device_token","");}

    /**
     * Views are looked up by resource name at runtime, and this returns null when the name does
     * not exist in the package.
     */
    private static View named(Activity a,String name){
        int id=a.getResources().getIdentifier(name,"id",a.getPackageName());
        return id==0?null:a.findViewById(id);
    }
    private static int dp(Activity a,int value){
        return Math.round(value*a.getResources().getDisplayMetrics().density);
    }
    /**
     * Searches depth-first for the first LinearLayout that is the first child of a ScrollView, and
     * treats it as the screen's section list.
     */
    private static LinearLayout body(View root){
        if(root instanceof ScrollView&&((ScrollView)root).getChildCount()>0&&
                ((ScrollView)root).getChildAt(0) instanceof LinearLayout)
            return (LinearLayout)((ScrollView)root).getChildAt(0);
        if(!(root instanceof ViewGroup))return null;
        for(int index=0;index<((ViewGroup)root).getChildCount();index++){
            LinearLayout nested=body(((ViewGroup)root).getChildAt(index));
            if(nested!=null)return nested;
        }
        return null;
    }

    /**
     * Returns true when the main screen may be shown; otherwise shows the
     * registration form or the access cover and starts a check.
     */
    public static boolean apply(Activity a){
        // Only MainActivity is gated, and every other activity passes straight through.
        if(a.isFinishing())return false;
        if(!(a.getClass().getSimpleName().equals("MainActivity")))return true;
        State s=state(a);
        String token=token(a);
        if(token.isEmpty()){registration(s);return false;}
        else if(s.registration){
            a.recreate();return false;
        }
        // The cached pass is reused only for the same token, a matching park and less than 60,000
        // ms of age. For example, a check 61 s ago forces a new one.
        if(!token.equals(checkedToken)||!ParkSync.matches(a)||System.currentTimeMillis()-checked>=60_000){
            cover(s,"Проверяю доступ водителя…");
            check(s);
            return false;
        }
        clear(s);return true;
    }

    /**
     * Without a token, any activity except MainActivity and the two listed admin activities is
     * replaced by MainActivity. CLEAR_TOP is used so that an existing MainActivity instance is
     * reused.
     */
    public static boolean route(Activity a){
        if(a.getPackageName().equals("local.pridepark.admin.repair")&&
                (a.getClass().getSimpleName().equals("AdminAccessActivity")||
                 a.getClass().getSimpleName().equals("AdminSupportActivity")))
            return true;
        if(!token(a).isEmpty()||a.getClass().getSimpleName().equals("MainActivity"))return true;
        Intent i=new Intent();
        i.setClassName(a.getPackageName(),"local.orderpopup.MainActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);a.startActivity(i);a.finish();return false;
    }

    /**
     * The first call per activity also schedules the periodic re-check. The tick re-posts itself
     * every 60 s until closed is set by destroy().
     */
    private static State state(Activity a){
        State existing=states.get(a);if(existing!=null)return existing;
        State created=new State();created.a=a;
        created.tick=new Runnable(){@Override public void run(){if(created.closed)return;if(!token(a).isEmpty())check(created);created.handler.postDelayed(this,60_000);}};
        created.handler.postDelayed(created.tick,60_000);states.put(a,created);return created;
    }

    /** Leaves only the header and the registration section visible. */
    static void registration(State s){
        s.registration=true;clear(s);
        Activity a=s.a;LinearLayout root=body(a.findViewById(android.R.id.content));
        View section=named(a,"registrationSection");if(root==null||section==null)return;
        // Child 0 (the header) and the registration section stay visible, and every other child is
        // hidden.
        for(int index=0;index<root.getChildCount();index++)
            root.getChildAt(index).setVisibility(index==0||root.getChildAt(index)==section?View.VISIBLE:View.GONE);
        View settings=named(a,"appSettings");if(settings!=null)settings.setVisibility(View.GONE);
        // The tags make the note and admin button idempotent, so repeated calls add each view only
        // once. The note goes at index 1, just under the section's first child.
        if(section instanceof LinearLayout&&section.findViewWithTag("entry_note")==null){
            TextView note=new TextView(a);note.setTag("entry_note");
            note.setText("Вход доступен действующим водителям парка. Укажите номер, зарегистрированный в парке. "+
                    "Если водитель не найден или заблокирован, доступ не откроется.");
            note.setTextColor(0xFFB5C6D9);note.setTextSize(14);
            note.setPadding(0,dp(a,10),0,dp(a,12));
            ((LinearLayout)section).addView(note,1);
        }
        if(a.getPackageName().equals("local.pridepark.admin.repair")&&section instanceof LinearLayout&&
                section.findViewWithTag("admin_access_login")==null){
            Button admin=new Button(a);admin.setTag("admin_access_login");
            admin.setText("Вход администратора");admin.setAllCaps(false);
            ((LinearLayout)section).addView(admin);admin.setOnClickListener(v->{
                Intent i=new Intent();i.setClassName(a.getPackageName(),
                        "local.orderpopup.AdminAccessActivity");a.startActivity(i);
            });
        }
        View bottomView=a.findViewById(android.R.id.content).findViewWithTag("pride_bottom_shell");
        // When the bottom shell has more than two children, only its last child is hidden.
        if(bottomView instanceof LinearLayout&&((LinearLayout)bottomView).getChildCount()>2)
            ((LinearLayout)bottomView).getChildAt(((LinearLayout)bottomView).getChildCount()-1).setVisibility(View.GONE);
    }

    static void cover(State s,String text){
        Activity a=s.a;
        // The cover is built once and reused, so later calls only change the message. It assumes
        // the content root is a FrameLayout. The high elevation and clickable flag keep it above
        // the screen and stop taps from reaching the views beneath.
        if(s.cover==null){
            s.cover=new FrameLayout(a);s.cover.setTag("pride_entry_gate");
            s.cover.setBackgroundColor(0xFF061329);s.cover.setElevation(dp(a,90));
            s.cover.setClickable(true);
            LinearLayout content=new LinearLayout(a);content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);content.setPadding(dp(a,28),dp(a,28),dp(a,28),dp(a,28));
            TextView logo=new TextView(a);logo.setText("");
            logo.setTextColor(0xFFEBC16E);logo.setTextSize(27);logo.setGravity(Gravity.CENTER);
            content.addView(logo);
            s.message=new TextView(a);s.message.setTextSize(16);s.message.setTextColor(0xFFE7EEF7);
            s.message.setGravity(Gravity.CENTER);s.message.setPadding(0,dp(a,24),0,dp(a,24));
            content.addView(s.message);
            Button retry=new Button(a);retry.setText("Повторить проверку");retry.setAllCaps(false);
            content.addView(retry);retry.setOnClickListener(v->check(s));
            Button openPro=new Button(a);openPro.setAllCaps(false);
            openPro.setText("Открыть Яндекс Про");content.addView(openPro);
            openPro.setOnClickListener(v->ParkSync.openPro(s.a));
            s.cover.addView(content,new FrameLayout.LayoutParams(-1,-1));
            ((FrameLayout)a.findViewById(android.R.id.content)).addView(s.cover,new FrameLayout.LayoutParams(-1,-1));
        }
        s.message.setText(text);
    }

    /**
     * Nulling the field makes the next cover() build a fresh overlay.
     */
    static void clear(State s){if(s.cover!=null){if(s.cover.getParent() instanceof ViewGroup)((ViewGroup)s.cover.getParent()).removeView(s.cover);s.cover=null;}}

    private static void check(State s){
        // The busy flag prevents overlapping requests from the tick, the retry button and apply().
        // The token is captured as key, so a result for a token that has since changed is
        // discarded.
        if(s.closed||s.busy||token(s.a).isEmpty())return;
        String key=token(s.a);s.busy=true;
        worker.execute(()->{JSONObject response=null;int code=0;try{
            // The API base URL is the relay setting, app.relay.applySmsRelayUrl(Context).
            String base=(String)Class.forName("app.relay.RelayKt").getMethod("applySmsRelayUrl",Context.class).invoke(null,s.a);
            HttpURLConnection c=(HttpURLConnection)new URL(base+"/api/app/access").openConnection();
            try{c.setRequestProperty("Authorization","Bearer "+key);c.setConnectTimeout(7000);
            // Only a 200 response is parsed. Other codes leave response null but keep the status
            // for the 401/403 branch.
            c.setReadTimeout(7000);code=c.getResponseCode();if(code==200){InputStream i=c.getInputStream();
            ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]b=new byte[2048];int n;
            // Bodies over 16384 bytes throw, and the catch turns that into a null response.
            while((n=i.read(b))!=-1){if(o.size()+n>16384)throw new IOException();o.write(b,0,n);}
            i.close();response=new JSONObject(o.toString("UTF-8"));}}finally{c.disconnect();}
        }catch(Exception ignored){}JSONObject result=response;int status=code;s.handler.post(()->{
            s.busy=false;if(s.closed||s.a.isFinishing()||!key.equals(token(s.a)))return;
            if(result!=null)ParkSync.remember(s.a,result);
            // An allowed driver whose park is not yet chosen or does not match stays covered while
            // the park sync runs. The cached pass is not updated.
            if(result!=null&&result.optBoolean("allowed")&&(result.optBoolean("selection_required")||!ParkSync.matches(s.a))){
                cover(s,"Откройте профиль Яндекс Про. Приложение автоматически определит выбранный парк.");
                ParkSync.sync(s.a);return;}
            if(allowed(result)){
                // BottomNav.ready runs only if a cover was actually removed.
                checkedToken=key;checked=System.currentTimeMillis();boolean restored=s.cover!=null;
                clear(s);if(restored)BottomNav.ready(s.a);
            }else if(result!=null&&result.has("allowed")&&result.has("found")&&result.has("blocked")||
                    status==401||status==403){
                checkedToken="";checked=0;
                String reason=result==null?"session_revoked":result.optString("reason");
                // Deleting the token makes the next apply() and route() treat the device as
                // unregistered.
                s.a.getSharedPreferences("relay_settings_v12",Context.MODE_PRIVATE).edit().remove("device_token").apply();
                try{Intent stop=new Intent();stop.setClassName(s.a.getPackageName(),
                        "local.orderpopup.RelayPollingService");s.a.stopService(stop);}catch(Exception ignored){}
                clear(s);registration(s);Toast.makeText(s.a,reason.equals("blocked")?
                        "Доступ к приложению заблокирован администратором":
                        "Водитель не найден или сессия отозвана. Выполните вход",Toast.LENGTH_LONG).show();
            }else cover(s,"Не удалось проверить доступ. Проверьте интернет и повторите. "+
                    "Это не означает, что водитель заблокирован.");
        });});
    }

    /**
     * Setting closed stops the tick and makes any in-flight result be ignored. Removing the
     * callbacks cancels the pending tick and any queued results.
     */
    public static void destroy(Activity a){State s=states.remove(a);if(s!=null){s.closed=true;s.handler.removeCallbacksAndMessages(null);}}
    /**
     * The constructor is private, so States come only from state(), which registers the tick and
     * map entry. All fields are touched on the main thread except a, which the worker reads for
     * the token and URL.
     */
    static class State{Activity a;FrameLayout cover;TextView message;boolean busy,closed,registration;final Handler handler=new Handler(Looper.getMainLooper());Runnable tick;private State(){}}
}
