package local.orderpopup;

import android.content.Context;

import java.net.URLEncoder;

import org.json.JSONObject;

class OrderPickerRepair$8 implements Runnable {
  // Field of type: Context
  private final Context context;
  // Field of type: String
  private final String owner;
  // Field of type: boolean
  private final boolean following;
  // Field of type: String
  private final String parent;
  // Field of type: long
  private final long revision;

OrderPickerRepair$8( Context context,String owner,boolean following,String parent,long revision)
{
{
  this.context = context;
}
{
  this.owner = owner;
}
{
  this.following = following;
}
{
  this.parent = parent;
}
{
  this.revision = revision;
}
}

/**
 * Runs on its own thread. A parent selects the next-order path with the URL-encoded parent id,
 * otherwise the live or current path is used. Any failure leaves payload null. The result is
 * always posted to the main thread, so a latest-revision request always clears refreshing.
 */
public void run() {
      JSONObject payload = null;
      String failure = "Не удалось обновить заказ";
      try {
        String path = following && !parent.isEmpty() ? "/api/orders/next?current_order_id=" + URLEncoder.encode(parent, "UTF-8") : following ? "/api/orders/live" : "/api/orders/current";
        payload = OrderPickerRepair.request(context, owner, path);
        failure = "";
      } catch (Exception ignored) {}
      OrderPickerRepair.handler.post(new OrderPickerRepair$8$1(this, revision, owner, context, payload,
              following, parent, failure));
    }

}
