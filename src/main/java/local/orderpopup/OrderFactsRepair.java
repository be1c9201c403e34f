/*
 * Fetches missing price and payment facts for the picker's current and next orders from the relay
 * server and writes them into the picker's shared state. schedule posts four delayed checks on the
 * main thread, and each check hands refresh to a two-thread pool. refresh posts the server's
 * answer back to the main thread, where applyToVisible matches it against the live order. Every
 * step re-checks that the device token, session epoch and order identity are unchanged, while
 * result and allowPoll share one back-off deadline. preserve keeps facts already known when a less
 * complete copy of the same order is sent out.
 */
package local.orderpopup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class OrderFactsRepair {
  private static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Runs the network calls of refresh off the main thread; with two threads, any further refreshes
   * wait in the queue.
   */
  static final ExecutorService workers = Executors.newFixedThreadPool(2);
  /**
   * Wall-clock time in ms before which polling is refused; 0 means no back-off.
   */
  private static long blockedUntil;
  /**
   * Dedup key to the time it was last scheduled, kept in insertion order so the oldest entry is
   * evicted first.
   */
  private static final Map<String, Long> scheduled = new LinkedHashMap<>();
  /**
   * Keys of order states the server has confirmed; schedule and its delayed checks skip these once
   * both fact groups are present.
   */
  private static final Set<String> verified = new LinkedHashSet<>();
  /**
   * Device token the three caches above belong to; scope compares the stored token with the
   * current one.
   */
  private static String owner = "";
  // Reads the picker's shared state object by reflection.
  private static Object state()throws Exception{Field f=Class.forName("local.orderpopup.OrderPickerRepair").getDeclaredField("state");f.setAccessible(true);return f.get(null);}
  /**
   * next=false asks for the current order and next=true for the next or incoming one, passing the
   * current time; callers treat null as no order.
   */
  static JSONObject get(boolean next)throws Exception{Object s=state();return (JSONObject)s.getClass().getMethod("get",boolean.class,long.class).invoke(s,next,System.currentTimeMillis());}
  static String token(Context c){return c.getSharedPreferences("relay_settings_v12",0).getString("device_token","");}
  static long epoch(){try{return Class.forName("app.orders.OrderSession").getField("epoch").getLong(null);}catch(Exception e){return -1;}}
  // Resets all per-device caches when the device token changes.
  private static synchronized void scope(android.content.Context c){String t=token(c);if(!owner.equals(t)){owner=t;blockedUntil=0;scheduled.clear();verified.clear();}}
  /**
   * Uses the same four fields that same() compares, so verified() matches exactly the order states
   * that same() treats as equal.
   */
  private static String verificationKey(JSONObject o){return o.optString("order_id")+"|"+o.optString("status")+"|"+o.optString("address_from")+"|"+o.optString("address_to");}
  static synchronized boolean verified(JSONObject o){return verified.contains(verificationKey(o));}
  /**
   * Once 512 keys are stored, the whole set is dropped rather than trimmed, so earlier
   * confirmations are requested again.
   */
  private static synchronized void confirm(JSONObject o){if(verified.size()>=512)verified.clear();verified.add(verificationKey(o));}

  public static boolean validateMissing(Context c,String t,long e,boolean n,JSONObject o,JSONObject r){
    try{
      // Acts only on an explicit found:false, so an absent or non-boolean found returns false. The
      // token, epoch and order slot must also still match the request, so a late answer can't mark
      // a different order as missing.
      if(!Boolean.FALSE.equals(r.opt("found"))||!t.equals(token(c))||e!=epoch()||!same(o,get(n)))return false;
      DispatchParkGuard.missing(c,t,o.optString("order_id"));return true;
    }catch(Exception ignored){return false;}
  }

  public static synchronized boolean allowPoll(android.content.Context c){scope(c);return DispatchParkGuard.allowed(c)&&System.currentTimeMillis()>=blockedUntil;}
  // Backs off polling on throttling or gateway errors, honouring Retry-After (seconds or HTTP date), clamped to 5s..1 day.
  public static synchronized void result(android.content.Context c,HttpURLConnection h,int code){
    // scope runs first so that a changed token starts without the old back-off; a 200 response
    // lifts any back-off.
    scope(c);if(code==200){blockedUntil=0;return;}
    // Only throttling and gateway errors back off; every other code leaves the deadline untouched.
    if(code!=429&&code!=502&&code!=503&&code!=504)return;
    long wait=15;String ra=h.getHeaderField("Retry-After");
    // Retry-After is read first as seconds, then as an HTTP date rounded up to whole seconds. For
    // example, a date 1500 ms ahead gives (1500+999)/1000 = 2. Anything unparseable falls back to
    // 15.
    if(ra!=null){try{wait=Long.parseLong(ra.trim());}catch(Exception first){try{wait=(ZonedDateTime.parse(ra,DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()-System.currentTimeMillis()+999)/1000;}catch(Exception second){wait=15;}}}
    // "2" is raised to 5 s and "200000" is capped at 86400. Math.max stops a shorter answer from
    // cutting short a back-off that is already running.
    wait=Math.max(5,Math.min(86400,wait));blockedUntil=Math.max(blockedUntil,System.currentTimeMillis()+wait*1000);
  }
  public static boolean exact(JSONObject f){
    if(f==null||!Arrays.asList("order","report","card","fleet_official","dispatcher_order_details").contains(f.optString("price_source")))return false;
    // A numeric price counts only if it is positive and finite; zero, NaN or infinity fall through
    // to the text check.
    Object p=f.opt("price");if(p instanceof Number){double d=((Number)p).doubleValue();if(d>0&&!Double.isInfinite(d)&&!Double.isNaN(d))return true;}
    // Matches text such as "1 250,50 ₽", with plain, no-break or narrow no-break spaces between
    // thousands groups and one or two decimals.
    return f.optString("price_text").matches("\\s*\\d+(?:[ \\u00a0\\u202f]\\d{3})*(?:[.,]\\d{1,2})?\\s*₽\\s*");
  }
  public static boolean showActual(JSONObject f){return f!=null&&("waiting".equals(f.optString("status"))||exact(f));}
  static boolean payment(JSONObject f){return f!=null&&Arrays.asList("cash","cashless","card","corporate").contains(f.optString("payment_method"));}
  static boolean same(JSONObject a,JSONObject b){
    return a!=null&&b!=null&&a.optString("order_id").equals(b.optString("order_id"))
      &&a.optString("status").equals(b.optString("status"))
      &&a.optString("address_from").equals(b.optString("address_from"))
      &&a.optString("address_to").equals(b.optString("address_to"));
  }
  private static void copyFacts(JSONObject r,JSONObject target)throws Exception{
    // Each group is copied only when the response's own group is valid, and only the keys it
    // actually has, so the target's other keys survive.
    if(exact(r))for(String k:new String[]{"price","price_text","price_source","price_type"})if(r.has(k))target.put(k,r.opt(k));
    if(payment(r))for(String k:new String[]{"payment_method","client_type"})if(r.has(k))target.put(k,r.opt(k));
  }
  public static boolean applyToVisible(JSONObject live,JSONObject r){
    try{
      // The response must be for this exact order and status and must carry at least one usable
      // fact group.
      if(!r.optBoolean("found")||!live.optString("order_id").equals(r.optString("for_order_id"))||!live.optString("status").equals(r.optString("status"))||(!exact(r)&&!payment(r)))return false;
      // Holds the state object's lock so the lookup and the slot replacement can't interleave with
      // other code that locks it. An order without a park_id accepts any park.
      Object s=state();synchronized(s){JSONObject current=get("incoming".equals(live.optString("status")));if(!same(live,current))return false;if(!current.optString("park_id").isEmpty()&&!current.optString("park_id").equals(r.optString("park_id")))return false;
        // Incoming orders may sit in screen or next and others in current. The first matching slot
        // gets a modified copy rather than an in-place edit.
        for(String slot:"incoming".equals(live.optString("status"))?new String[]{"screen","next"}:new String[]{"current"}){java.lang.reflect.Field f=s.getClass().getDeclaredField(slot);f.setAccessible(true);JSONObject o=(JSONObject)f.get(s);if(same(o,current)){JSONObject n=new JSONObject(o.toString());copyFacts(r,n);f.set(s,n);return true;}}
      }
    }catch(Exception ignored){}
    return false;
  }
  public static JSONObject preserve(JSONObject outgoing){
    // Leaves outgoing untouched unless it is the same order state as the current one; fills in
    // only groups that outgoing lacks and current has valid.
    try{JSONObject current=get("incoming".equals(outgoing.optString("status")));if(!same(current,outgoing))return outgoing;JSONObject n=new JSONObject(outgoing.toString());
      if(!exact(outgoing)&&exact(current))for(String k:new String[]{"price","price_text","price_source","price_type"})if(current.has(k))n.put(k,current.opt(k));
      if(!payment(outgoing)&&payment(current))for(String k:new String[]{"payment_method","client_type"})if(current.has(k))n.put(k,current.opt(k));return n;
    }catch(Exception e){return outgoing;}
  }
  // Schedules a few delayed fact refreshes per order, at most once per two minutes for the same order state.
  public static void schedule(Context ctx){
    if(ctx==null)return;
    scope(ctx);Context app;try{app=ctx.getApplicationContext()==null?ctx:ctx.getApplicationContext();}catch(Exception e){return;}
    // Both slots are checked. An order is skipped if it is inactive, has no id, or already has
    // verified price and payment, and so is any order while there is no device token.
    try{for(boolean next:new boolean[]{false,true}){JSONObject o=get(next);if(o==null||!o.optBoolean("active")||o.optString("order_id").isEmpty()||(exact(o)&&payment(o)&&verified(o)))continue;final String t=token(app);if(t.isEmpty())continue;final long e=epoch();final JSONObject order=o;
    // The token is part of the key, so after a token change the same order can be scheduled again
    // at once.
    String key=t+"|"+o.optString("order_id")+"|"+o.optString("status")+"|"+o.optString("address_from")+"|"+o.optString("address_to");
    // The same order state is scheduled at most once per 120000 ms. Once 128 keys are held, the
    // oldest ones are removed to make room.
    synchronized(OrderFactsRepair.class){long nowKey=System.currentTimeMillis();Long previousKey=scheduled.get(key);if(previousKey!=null&&nowKey-previousKey<120000L)continue;while(scheduled.size()>=128)scheduled.remove(scheduled.keySet().iterator().next());scheduled.put(key,nowKey);}
    // Checks run at 1 s, 4 s, 10 s and 25 s. Each re-checks the token, epoch, order and
    // verification, and the back-off, so later checks do nothing once facts arrive or the order
    // changes.
    for(int d:new int[]{1000,4000,10000,25000})main.postDelayed(new Runnable(){public void run(){try{JSONObject current=get(next);if(!t.equals(token(app))||e!=epoch()||!same(order,current)||(exact(current)&&payment(current)&&verified(current)))return;if(!allowPoll(app))return;workers.execute(new Runnable(){public void run(){refresh(app,t,e,next,order);}});}catch(Exception ignored){}}},d);}
    }catch(Exception ignored){}
  }
  static void refresh(Context ctx,String t,long e,boolean next,JSONObject o){
    HttpURLConnection h=null;
    try{
      // This is checked again on the worker, because state may have changed while the task waited
      // in the pool queue.
      if(!same(o,get(next))||!t.equals(token(ctx))||e!=epoch()||!allowPoll(ctx))return;
      String base=(String)Class.forName("app.relay.RelayKt").getMethod("applySmsRelayUrl",android.content.Context.class).invoke(null,ctx);
      h=(HttpURLConnection)new URL(base+"/api/orders/facts").openConnection();h.setRequestMethod("POST");h.setConnectTimeout(4000);h.setReadTimeout(6000);h.setDoOutput(true);h.setRequestProperty("Authorization","Bearer "+t);h.setRequestProperty("Content-Type","application/json; charset=UTF-8");
      // result is called before the body is read, so error codes set the back-off even though the
      // method then returns.
      JSONObject body=new JSONObject();for(String k:new String[]{"order_id","status","address_from","address_to"})body.put(k,o.optString(k));byte[] bytes=body.toString().getBytes("UTF-8");h.setFixedLengthStreamingMode(bytes.length);OutputStream out=h.getOutputStream();out.write(bytes);out.close();int code=h.getResponseCode();result(ctx,h,code);if(code!=200)return;
      // The body is read in 2048-byte chunks and aborts once it would pass 65536 bytes.
      ByteArrayOutputStream b=new ByteArrayOutputStream();InputStream in=h.getInputStream();byte[] buf=new byte[2048];int n;try{while((n=in.read(buf))!=-1){if(b.size()+n>65536)throw new IOException("Response too large");b.write(buf,0,n);}}finally{in.close();}
      // A missing-order answer is handed to validateMissing on the main thread, which re-checks it
      // against live state.
      JSONObject r=new JSONObject(new String(b.toByteArray(),"UTF-8"));if(Boolean.FALSE.equals(r.opt("found"))){main.post(new Runnable(){public void run(){validateMissing(ctx,t,e,next,o,r);}});return;}
      if(!r.optBoolean("found")||!o.optString("order_id").equals(r.optString("for_order_id"))||!o.optString("status").equals(r.optString("status")))return;
      // Back on the main thread this re-checks everything and marks the state verified even if
      // applyToVisible then finds no slot. Only a successful apply calls the picker's changed
      // method.
      main.post(new Runnable(){public void run(){try{JSONObject current=get(next);if(!t.equals(token(ctx))||e!=epoch()||!same(o,current))return;if(!current.optString("park_id").isEmpty()&&!current.optString("park_id").equals(r.optString("park_id")))return;confirm(current);if(applyToVisible(o,r)){Class<?> p=Class.forName("local.orderpopup.OrderPickerRepair");java.lang.reflect.Method m=p.getDeclaredMethod("changed");m.setAccessible(true);m.invoke(null);}}catch(Exception ignored){}}});
    }catch(Exception ignored){}finally{if(h!=null)h.disconnect();}
  }
}
