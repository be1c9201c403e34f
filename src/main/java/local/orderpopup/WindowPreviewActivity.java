/*
 * Shows a standalone preview of the order card built from sample values. Intent extras choose the
 * stage, whether the sample has a destination, and the tariff. The destination variant adds price
 * and route lines and, for incoming orders, a surge line. Any failure while building the card
 * appears as text under the title and is logged.
 */
package local.orderpopup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Draws the overlay card inside this activity with fixed sample data, through the card builder
 * the overlay uses. The "stage", "destination" and "tariff" extras choose the variant.
 */
public class WindowPreviewActivity extends Activity {
    /**
     * FLAG_SECURE is cleared here and in onCreate, so screenshots and screen recording of the
     * preview are not blocked; it is cleared again each time the activity resumes.
     */
    @Override public void onResume(){super.onResume();getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);}
    /**
     * Builds a dark vertical root holding a title and an empty full-width card container, which
     * the try block fills.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(24,48,24,24);root.setBackgroundColor(0xFF0B1016);TextView title=new TextView(this);title.setText("Предпросмотр · тестовые данные");title.setTextColor(0xFFDCE4EF);title.setTextSize(16);root.addView(title);LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);root.addView(card,new LinearLayout.LayoutParams(-1,-2));setContentView(root);try{
        String stage=getIntent().getStringExtra("stage");if(stage==null)stage="incoming";
        boolean disposal=getIntent().getBooleanExtra("destination",false);
        String tariff=getIntent().getStringExtra("tariff");
        if(tariff==null)tariff="Эконом";
        // The lines follow the sample JSON. With a destination they show the B address, a 650 ₽
        // price and route estimates; without one, B reads as not given and the price is 450 ₽.
        String text="Тариф: "+tariff+"\nА: Тестовая улица, 10\nБ: "+(disposal?"Тестовый проспект, 25":"не указана")+"\nДо клиента: 2,3 км · 6 мин\nКоэффициент: ×2,5\nНадбавка: +500 ₽\nПробки: 4/10 · Самара\nОплата: Картой\nЦена Яндекса: "+(disposal?"650 ₽":"450 ₽")+"\nПредзаказ: НЕТ\n"+(disposal?"Маршрут OSRM: 8,4 км · 18 мин\nНаш расчёт Яндекс: ≈620 ₽\nНаш расчёт Fasten: ≈600 ₽\nПоездка: 8,4 км · 18 мин\n":"")+(disposal?"🔎 Предположительно Яндекс":"🔎 Сервис: Fasten");
        // The card is drawn here with the sample order and its lines, as the window draws one
        // (OrderPickerRepair.orderBody), without the driver's order state, the window or the relay.
        JSONObject sample=new JSONObject().put("active",true).put("order_id","preview-only-order").put("status",stage).put("category",tariff).put("address_from","Тестовая улица, 10").put("address_to",disposal?"Тестовый проспект, 25":"").put("price_text",disposal?"650 ₽":"450 ₽").put("payment_method","cashless");
        // orderBody is looked up by its exact parameter types; setAccessible lets the call through
        // whatever its access modifier, and the last argument is passed as false.
        Method body=OrderPickerRepair.class.getDeclaredMethod("orderBody",Context.class,LinearLayout.class,JSONObject.class,String.class,boolean.class);body.setAccessible(true);body.invoke(null,this,card,sample,text,false);
        // A view tagged point_surge, if orderBody added one, is removed, so the only surge line
        // shown is the sample one added below.
        View old=card.findViewWithTag("point_surge");if(old!=null)card.removeView(old);
        // Only for an incoming order with a destination. The sample surge carries the current time
        // and prices for econom and business, and display gets the Эконом and Комфорт tariffs and
        // the current clock.
        if(disposal&&"incoming".equals(stage)){JSONObject surge=new JSONObject().put("available",true).put("currency","RUB").put("ruble_tariffs",new JSONObject().put("econom",60).put("business",80)).put("at",Instant.now().toString());TextView line=new TextView(this);line.setText(DestinationSurgeRepair.display(surge,new HashSet<String>(Arrays.asList("Эконом","Комфорт")),System.currentTimeMillis()));line.setTextColor(0xFFE5EAF0);line.setTextSize(16);line.setPadding(12,8,12,8);card.addView(line);}
    }catch(Throwable t){TextView e=new TextView(this);e.setText("Ошибка предпросмотра: "+t);e.setTextColor(0xFFFFFFFF);root.addView(e);Log.e("PrideWindowPreview","render failed",t);}}
}
