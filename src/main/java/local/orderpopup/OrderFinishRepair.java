/*
 * Adds a finish-order button to an order's button row when the order is in the transporting stage
 * and has a non-blank id; a tap passes that id to OneTapFinishRepair.finish. attach reads stage
 * and orderId by reflection, and any failure leaves the row unchanged.
 */
package local.orderpopup;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class OrderFinishRepair {
  private static String token(Context c){
    return c.getSharedPreferences("relay_settings_v12",0).getString("device_token","");
  }
  public static boolean eligible(String status,String orderId){return "transporting".equals(status)&&orderId!=null&&!orderId.trim().isEmpty();}
  /**
   * True only for active facts about the given order that are still transporting and have
   * can_complete set.
   */
  public static boolean sameOrder(JSONObject facts,String orderId){return facts!=null&&facts.optBoolean("active")&&orderId.equals(facts.optString("order_id"))&&"transporting".equals(facts.optString("status"))&&facts.optBoolean("can_complete");}
  public static void attach(final Context c, LinearLayout host, Object order){
    try{
      String status=(String)order.getClass().getField("stage").get(order);
      final String orderId=(String)order.getClass().getField("orderId").get(order);
      if(!eligible(status,orderId))return;
      String pkg=c.getPackageName();
      // The layout is found by name at runtime; if the lookup fails, inflation throws and the
      // catch skips the button.
      int layout=c.getResources().getIdentifier("repair_platform_button","layout",pkg);
      Button button=(Button)LayoutInflater.from(new ContextThemeWrapper(c,R.style.WindowButton)).inflate(layout,host,false);
      button.setVisibility(View.VISIBLE);button.setText("Завершить заказ");
      button.setOnClickListener(new View.OnClickListener(){public void onClick(View v){OneTapFinishRepair.finish(c,orderId);}});
      host.addView(button);
    }catch(Exception ignored){}
  }
  public static void begin(Activity a){}
  public static void ready(Activity a){}
}
