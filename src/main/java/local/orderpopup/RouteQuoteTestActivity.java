package local.orderpopup;

import orders.ButtonClickListener;
import app.orders.RouteSelection;
import app.orders.TariffParser;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/**
 * Manual test screen built in code: route addresses, car class, coefficient, paid pickup and
 * options, then a button that writes the forecast into a selectable text.
 */
public final class RouteQuoteTestActivity extends Activity {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * Views appear in the order they are added, so the call order sets the field order on screen.
     */
    public static final EditText addHintedEditText(RouteQuoteTestActivity owner, LinearLayout parent, String hint) {
        EditText editText = new EditText(owner);
        editText.setHint(hint);
        parent.addView(editText);
        return editText;
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 40, 32, 32);
        // The root sits inside a scroll view because the option checkboxes can push the form past
        // the screen height.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(root);
        setContentView(scrollView);

        TextView title = new TextView(this);
        title.setText(
                "Тест тарифов\n"
                        + "Полные адреса с городом. Маршрут без пробок. Пустые поля означают неизвестные условия."
        );
        title.setTextSize(18f);
        root.addView(title);

        // The screen order is A, stops, B, while the listener receives them as from, to, stops.
        EditText from = addHintedEditText(this, root, "Адрес \u0410 с городом");
        EditText extraStops = addHintedEditText(this, root,
                "Остановки с городом — каждая с новой строки");
        EditText to = addHintedEditText(this, root, "Адрес \u0411 с городом");

        Spinner carClass = new Spinner(this);
        carClass.setAdapter(new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                CollectionsKt.plus(
                        RouteSelection.carClasses,
                        ArraysKt.asList(new String[]{"Бизнес", "Минивэн"})
                )
        ));
        root.addView(carClass);

        EditText kef1 = addHintedEditText(this, root,
                "Коэффициент из карточки, например 1,5");
        EditText prepayTariff = addHintedEditText(this, root,
                "Платная подача из карточки, ₽");
        // Insertion order keeps the checkbox map in the same order as the checkboxes on screen.
        LinkedHashMap<String, CheckBox> options = new LinkedHashMap<>();
        Map<String, String> supportedOptions = new LinkedHashMap<>();
        // Only these five option keys from the label map get a checkbox, and they keep the map's
        // order.
        for (Map.Entry<String, String> entry : TariffParser.childSeatLabels.entrySet())
            if (SetsKt.setOf(new String[]{
                    "pet", "skis", "childchair", "second_childchair", "booster"
            }).contains(entry.getKey()))
                supportedOptions.put(entry.getKey(), entry.getValue());
        for (Map.Entry<String, String> option : supportedOptions.entrySet()) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(option.getValue());
            root.addView(checkBox);
            options.put(option.getKey(), checkBox);
        }
        CheckBox allTariffs = new CheckBox(this);
        allTariffs.setText("Сравнить все тарифы на этом маршруте");
        root.addView(allTariffs);
        Button calculate = new Button(this);
        calculate.setText("Получить прогноз");
        root.addView(calculate);
        TextView result = new TextView(this);
        result.setTextSize(17f);
        result.setTextIsSelectable(true);
        root.addView(result);

        // The result view, the button and the activity are passed too, so the listener can write
        // output and reach them.
        calculate.setOnClickListener(new ButtonClickListener(
                from, to, extraStops, carClass, kef1, prepayTariff, result, options, allTariffs, calculate, this));
    }
}
