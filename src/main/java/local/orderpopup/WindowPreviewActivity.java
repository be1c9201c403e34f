package local.orderpopup;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Draws the overlay card inside this activity with fixed sample data, through the same S2.R0
 * statics the overlay uses. The "stage", "destination" and "tariff" extras choose the variant.
 */
public class WindowPreviewActivity extends Activity {
    /**
     * FLAG_SECURE is cleared here and in onCreate so the preview can be captured.
     */
    @Override public void onResume(){super.onResume();getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);}
    /**
     * Any Throwable, including a missing class, is shown as text in the activity and logged
     * instead of ending it.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(24,48,24,24);root.setBackgroundColor(0xFF0B1016);TextView title=new TextView(this);title.setText("Предпросмотр · тестовые данные");title.setTextColor(0xFFDCE4EF);title.setTextSize(16);root.addView(title);LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);root.addView(card,new LinearLayout.LayoutParams(-1,-2));setContentView(root);try{
        String stage=getIntent().getStringExtra("stage");if(stage==null)stage="incoming";
        boolean disposal=getIntent().getBooleanExtra("destination",false);
        // Any unlisted stage, including "driving", gets the driving heading.
        String heading="incoming".equals(stage)?"Новый заказ":"transporting".equals(stage)?"Клиент в машине":"waiting".equals(stage)?"На месте":"Едем к клиенту";
        String tariff=getIntent().getStringExtra("tariff");
        if(tariff==null)tariff="Эконом";
        String text="Тариф: "+tariff+"\nА: Тестовая улица, 10\nБ: "+(disposal?"Тестовый проспект, 25":"не указана")+"\nДо клиента: 2,3 км · 6 мин\nКоэффициент: ×2,5\nНадбавка: +500 ₽\nПробки: 4/10 · Самара\nОплата: Картой\nЦена Яндекса: "+(disposal?"650 ₽":"450 ₽")+"\nПредзаказ: НЕТ\n"+(disposal?"Маршрут OSRM: 8,4 км · 18 мин\nНаш расчёт: 620 ₽\nПоездка: 8,4 км · 18 мин\n":"")+(disposal?"🔎 Предположительно Яндекс":"🔎 Сервис: Fasten");
        // The argument order must match the OrderState constructor. The order id
        // "preview-only-order" is written into the primary card's key below as well.
        Constructor<?> constructor=Class.forName("app.orders.OrderState").getConstructor(String.class,String.class,long.class,String.class,String.class,String.class,String.class,String.class,List.class);Object order=constructor.newInstance(heading,text,System.currentTimeMillis(),"fleet-active","Тестовая улица, 10",disposal?"Тестовый проспект, 25":"",stage,"preview-only-order",Collections.emptyList());
        // The window width is the screen minus 48 px, matching the root's 24 px padding on each
        // side. The menu is closed and the primary card expanded before render() draws it.
        // The window's body comes from the order state (OrderPickerRepair.bindOverlay), so the sample order goes there too.
        OrderPickerRepair.live(this,new JSONObject().put("active",true).put("order_id","preview-only-order").put("status",stage).put("category",tariff).put("address_from","Тестовая улица, 10").put("address_to",disposal?"Тестовый проспект, 25":"").put("price_text",disposal?"650 ₽":"450 ₽").put("payment_method","cashless"));
        Class<?> s=Class.forName("app.orders.OrderOverlay");s.getField("appContext").set(null,this);s.getField("overlayRoot").set(null,card);WindowManager.LayoutParams p=new WindowManager.LayoutParams();p.width=getResources().getDisplayMetrics().widthPixels-48;s.getField("overlayParams").set(null,p);s.getField("pendingOrder").set(null,order);s.getField("collapsed").setBoolean(null,false);Object st=s.getField("primaryCard").get(null);st.getClass().getField("key").set(st,"preview-only-order");st.getClass().getField("stage").set(st,stage);st.getClass().getField("expanded").setBoolean(st,true);s.getMethod("render").invoke(null);
        // Drops any earlier "point_surge" row so the sample line is not shown twice.
        View old=card.findViewWithTag("point_surge");if(old!=null)card.removeView(old);
        // The surge sample is added only for "incoming" with a destination, and it is timestamped
        // now.
        if(disposal&&"incoming".equals(stage)){JSONObject surge=new JSONObject().put("tariffs",new JSONObject().put("econom",1.5).put("business",2.0)).put("at",Instant.now().toString());TextView line=new TextView(this);line.setText(DestinationSurgeRepair.display(surge,new HashSet<String>(Arrays.asList("Эконом","Комфорт")),System.currentTimeMillis()));line.setTextColor(0xFFE5EAF0);line.setTextSize(16);line.setPadding(12,8,12,8);card.addView(line);}
    }catch(Throwable t){TextView e=new TextView(this);e.setText("Ошибка предпросмотра: "+t);e.setTextColor(0xFFFFFFFF);root.addView(e);Log.e("PrideWindowPreview","render failed",t);}}
}
