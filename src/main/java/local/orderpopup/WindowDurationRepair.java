/*
 * Supplies the overlay window duration in milliseconds and lets the user change it on a settings
 * screen, both through "seconds" in the "order_window" preferences. attach adds a button beside
 * the permission status view; its dialog accepts 3 to 300, saves the value and then relabels the
 * button. suppress combines two other checks on an order record.
 */
package local.orderpopup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class WindowDurationRepair {
    /**
     * Clamps the stored seconds to 3..300 and scales them to ms; for example, 20 gives 20000 and
     * 500 gives 300000. With no context, or on any exception, it returns 20000.
     */
    public static long milliseconds() {
        try {
            Object context = Class.forName("app.orders.OrderOverlay").getField("appContext").get(null);
            if (context != null) {
                android.content.SharedPreferences preferences = ((Context) context).getSharedPreferences("order_window", 0);
                return Math.max(3, Math.min(300, WindowDurationDefaults.read(preferences, "seconds", 15))) * 1000L;
            }
        } catch (Exception ignored) {}
        return 20_000L;
    }
    /**
     * Depth-first search that returns the first LinearLayout found as the direct child of a
     * ScrollView, or null.
     */
    private static LinearLayout find(View v){if(v instanceof ScrollView){View c=((ScrollView)v).getChildAt(0);if(c instanceof LinearLayout)return(LinearLayout)c;}if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++){LinearLayout l=find(g.getChildAt(i));if(l!=null)return l;}}return null;}
    /**
     * Nothing is added if the status view or its LinearLayout parent is missing. The tag check
     * stops a second button when attach runs again on the same row. The save listener is set on
     * the dialog's own button in onShow, so a non-number or an out-of-range entry shows an error
     * and keeps the dialog open.
     */
    public static void attach(final Activity a){View status=a.findViewById(a.getResources().getIdentifier("permissionStatus","id",a.getPackageName()));LinearLayout row=(status!=null&&status.getParent() instanceof LinearLayout)?(LinearLayout)status.getParent():null;if(row==null||row.findViewWithTag("window_duration")!=null)return;final Button b=(Button)LayoutInflater.from(a).inflate(a.getResources().getIdentifier("repair_platform_button","layout",a.getPackageName()),row,false);b.setVisibility(View.VISIBLE);b.setTextSize(12);b.setMinimumHeight((int)(a.getResources().getDisplayMetrics().density*40));b.getLayoutParams().height=(int)(a.getResources().getDisplayMetrics().density*40);b.setTag("window_duration");b.setAllCaps(false);label(a,b);row.addView(b);b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){final EditText e=new EditText(a);e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);e.setText(String.valueOf(WindowDurationDefaults.read(a.getSharedPreferences("order_window",0),"seconds",15)));final AlertDialog d=new AlertDialog.Builder(a).setTitle("Время показа окна, секунды").setMessage("От 3 до 300 секунд").setView(e).setPositiveButton("Сохранить",null).setNegativeButton("Отмена",null).create();d.setOnShowListener(new DialogInterface.OnShowListener(){public void onShow(DialogInterface x){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){public void onClick(View y){try{int value=Integer.parseInt(e.getText().toString());if(value<3||value>300)throw new Exception();a.getSharedPreferences("order_window",0).edit().putInt("seconds",value).apply();label(a,b);d.dismiss();}catch(Exception ex){e.setError("Укажите от 3 до 300");}}});}});d.show();PrideVisual.dialog(d);}});}
    static void label(Activity a, Button b){int s=WindowDurationDefaults.read(a.getSharedPreferences("order_window", 0), "seconds", 15);b.setText("Время показа окна: "+s+" сек.");}
    /**
     * True when either check says to suppress; FleetOrderRepair is asked only when
     * NoDestinationWindow returns false.
     */
    public static boolean suppress(Object r){boolean disposal=NoDestinationWindow.suppress(r);return disposal||FleetOrderRepair.suppress(r);}
}
