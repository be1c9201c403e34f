package local.orderpopup;

import android.content.Context;
import android.view.View;

class OrderPickerRepair$6 implements View.OnClickListener {
  // Field of type: Context
  private final Context context;

OrderPickerRepair$6( Context context)
{
{
  this.context = context;
}
}

/**
 * Selects the current order, not the next one.
 */
public void onClick(View ignored) {
      OrderPickerRepair.select(context, false);
    }

}
