package local.orderpopup;

import android.content.Context;

import org.json.JSONObject;

class OrderPickerRepair$5$1
  implements Runnable
{
  // Field of type: long
  private final long revision;
  // Field of type: String
  private final String owner;
  // Field of type: Context
  private final Context context;
  // Field of type: JSONObject
  private final JSONObject response;
  // Field of type: boolean
  private final boolean following;
  // Field of type: String
  private final String parent;
  // Field of type: String
  private final String failure;
  final local.orderpopup.OrderPickerRepair$5 outer;

  OrderPickerRepair$5$1(local.orderpopup.OrderPickerRepair$5 outer, long revision, String owner, Context context, JSONObject response, boolean following, String parent, String failure)
  {
    this.outer = outer;
    this.revision = revision;
    this.owner = owner;
    this.context = context;
    this.response = response;
    this.following = following;
    this.parent = parent;
    this.failure = failure;
  }

  /**
   * Only the latest revision clears refreshing, and only under the unchanged token is it applied.
   * Following with a parent stores the raw response as the next order, following alone stores it
   * mapped as live, and otherwise it becomes current. A failure records an empty next order and
   * the failure text.
   */
  public void run()
  {
    if (this.revision != OrderPickerRepair.refreshRevision)
      return;
    OrderPickerRepair.refreshing = false;
    if (!this.owner.equals(OrderPickerRepair.token(this.context)))
      return;
    if (this.response != null)
    {
      if ((this.following) && (!this.parent.isEmpty()))
        OrderPickerRepair.state.next(this.parent, this.response, System.currentTimeMillis());
      else if (this.following)
        OrderPickerRepair.state.live(OrderPickerRepair.mapped(this.response),System.currentTimeMillis());
      else if (!this.following)
        OrderPickerRepair.state.current(OrderPickerRepair.mapped(this.response),System.currentTimeMillis());
      JSONObject incoming = OrderPickerRepair.state.get(true,System.currentTimeMillis());
      // Clearing BotIncomingRepair.key makes read() process the incoming order again.
      if ((this.following) && (incoming != null))
        try {
          java.lang.reflect.Field key = Class.forName("local.orderpopup.BotIncomingRepair").getDeclaredField("key");
          key.setAccessible(true);
          key.set(null, "");
          BotIncomingRepair.read(context, incoming);
        } catch (Exception ignored) {}
    }
    else
    {
      if ((this.following) && (!this.parent.isEmpty()))
        OrderPickerRepair.state.next(this.parent, new JSONObject(),System.currentTimeMillis());
      OrderPickerRepair.feedback = this.failure;
    }
    OrderPickerRepair.changed();
  }
}
