/*
 * Builds a JSON record of an incoming order card from both addresses, the category and a pricing
 * object. Its public fields b, c and d are read by reflection as coefficient, pickup and surge,
 * with null ones left out. The id, stops and facts signature come from CardScreenBridge. A blank
 * address gets a partial receipt instead of the screen order, and any exception is only logged.
 */
package local.orderpopup;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IncomingWindowBridge{public static void bind(Context c,String from,String to,String category,Object f){try{JSONObject o=new JSONObject().put("active",true).put("status","incoming").put("screen_card",true).put("order_id",CardScreenBridge.id(from,to,category,f)).put("address_from",from).put("address_to",to).put("category",category);JSONObject pr=new JSONObject();String[][] n={{"b","coefficient"},{"c","pickup"},{"d","surge"}};for(String[] p:n){Object v=f.getClass().getField(p[0]).get(f);if(v!=null)pr.put(p[1],v);}o.put("pricing_facts",pr).put("stops",new JSONArray(CardScreenBridge.stops(o.optString("order_id")))).put("facts_signature",CardScreenBridge.factsSignature(f));if(from.trim().isEmpty()||to.trim().isEmpty())CardPartialReceipt.partial(c,null);else OrderPickerRepair.screen(c,o);}catch(Exception e){Log.w("PrideIncomingWindow","bind",e);}}}
