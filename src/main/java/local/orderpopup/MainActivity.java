package local.orderpopup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.orders.ActionClickListener;
import app.orders.DeviceTokenRegistrar;
import app.orders.OrderAction;
import app.orders.RegistrationRunnable;
import app.orders.ToggleListener;
import app.registry.OrderRegistry;
import kotlin.Unit;
import app.relay.RelayKt;
import app.util.AppUtils;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

/**
 * The home screen: the driver's registration while there is no device token, then the driver's
 * status, current and next order and their actions. DriverEntry decides which of the two shows.
 */
public class MainActivity extends Activity {
    /** Where the home screen is: 0 not shown, 1 created, 2 in front. */
    public static int state;

    /** The order action that waits for the relay's answer, if any. */
    public static final class OrderSlot {
        public OrderAction current;
    }

    public final OrderSlot orderSlot = new OrderSlot();
    /** The current order as last fetched, and the key (driver) it was fetched under. */
    public JSONObject currentOrderJson;
    public String orderKey = "";
    public String orderFallbackText = "";
    public String activeOrderId = "";
    /** Whether a next-order fetch is in flight. */
    public boolean nextOrderLoading;
    public boolean paymentModeBusy;
    public boolean paymentModeConfirmed;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        state = 1;
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.versionName)).setText(versionName());
        findViewById(R.id.registerDriver).setOnClickListener(v -> register());
        findViewById(R.id.changeDriver).setOnClickListener(v -> {
            AppUtils.resetRelaySettings(this);
            recreate();
        });
        findViewById(R.id.exitApp).setOnClickListener(new ExitClickListener(this, 14));
        findViewById(R.id.statisticsButton).setOnClickListener(v -> open("StatisticsActivity"));
        findViewById(R.id.citySurge).setOnClickListener(v -> open("CitySurgeActivity"));
        findViewById(R.id.appSettings).setOnClickListener(v -> open("AppSettingsActivity"));
        SharedPreferences controls = getSharedPreferences("driver_controls", Context.MODE_PRIVATE);
        CompoundButton chair = findViewById(R.id.childChair), cashless = findViewById(R.id.cashless);
        chair.setChecked(controls.getBoolean("child_chair", false));
        chair.setOnCheckedChangeListener(new ToggleListener(this, 1));
        cashless.setChecked(controls.getBoolean("cashless", true));
        cashless.setOnCheckedChangeListener(new ToggleListener(this, 0));
        refreshDriverInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        state = 2;
        refreshDriverInfo();
        DeviceTokenRegistrar.tryRegisterDevice(this);
    }

    /** The driver is let in (DriverEntry): the home screen's order panel, park and platform orders. */
    /** Reads the payment mode that the relay confirms and sets the cashless switch to it. */
    public void syncPaymentMode() {
        if (paymentModeBusy) return;
        sendRequest("/api/payment-mode", "GET", null, token(), (code, reply) -> {
            if (code == 200 && reply.optBoolean("ok") && reply.opt("cashless") instanceof Boolean && !paymentModeBusy) {
                paymentModeConfirmed = true;
                boolean value = reply.optBoolean("cashless");
                getSharedPreferences("driver_controls", Context.MODE_PRIVATE).edit().putBoolean("cashless", value).apply();
                CompoundButton cashless = findViewById(R.id.cashless);
                cashless.setOnCheckedChangeListener(null);
                cashless.setChecked(value);
                cashless.setOnCheckedChangeListener(new ToggleListener(this, 0));
                refreshDriverInfo();
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * The next step of the current order as a button (with a confirmation), disabled while an
     * action waits for the relay.
     */
    public void refreshOrderButtons() {
        LinearLayout row = findViewById(R.id.orderProgressActions);
        row.removeAllViews();
        JSONObject current = orderKey.equals(buildOrderKey()) ? currentOrderJson : null;
        String action = current == null ? "" : CurrentOrderPanelRepair.action(current);
        final OrderAction order = OrderRegistry.find(current, action, buildOrderKey());
        // One step row: the panel's own step button stands for it while the panel shows one.
        if (order == null || findViewById(R.id.finishOrder).getVisibility() == View.VISIBLE) return;
        Button step = new Button(this);
        step.setAllCaps(false);
        step.setText("waiting".equals(action) ? "Я на месте" : "transporting".equals(action) ? "Начать поездку" : "Завершить заказ");
        step.setEnabled(orderSlot.current == null);
        step.setOnClickListener(v -> PrideVisual.dialog(new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Подтвердите действие").setMessage(step.getText())
                .setPositiveButton("Да", new ActionClickListener(this, order, java.util.UUID.randomUUID().toString()))
                .setNegativeButton("Нет", null).show()));
        row.addView(step);
        row.setVisibility(View.VISIBLE);
    }

    void entered() {
        if (getSharedPreferences("orders", Context.MODE_PRIVATE).getBoolean("enabled", true))
            startForegroundService(new Intent(this, RelayPollingService.class));
        CurrentOrderPanelRepair.bind(this);
        syncCurrentOrder();
        DriverOrdersRepair.bind(this);
        ParkHeader.attach(this);
        syncPaymentMode();
    }

    /** The current order as the panel or the relay gives it: the step row and the type line follow it. */
    public void showOrder(JSONObject current) {
        currentOrderJson = current;
        orderKey = token();
        activeOrderId = current.optBoolean("active") ? current.optString("order_id") : "";
        refreshOrderButtons();
        DriverOrdersRepair.bind(this);
    }

    /** Reads the current order from the relay and shows it with its actions. */
    public void syncCurrentOrder() {
        CurrentOrderPanelRepair.refresh(this);
        final String token = token();
        sendRequest("/api/orders/current", "GET", null, token, (code, reply) -> {
            if (code != 200 || !token.equals(token())) return Unit.INSTANCE;
            showOrder(reply);
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void onPause() {
        state = 1;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        state = 0;
        worker.shutdown();
        super.onDestroy();
    }

    String versionName() {
        try {
            return "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    void open(String screen) {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), "local.orderpopup." + screen);
        startActivity(intent);
    }

    String token() {
        return getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("device_token", "");
    }

    /** The id of the current order that the screen shows. */
    public String selectedOrderId() {
        return currentOrderJson == null ? "" : currentOrderJson.optString("order_id");
    }

    /** The key the current order belongs to: the driver's device token. */
    public String buildOrderKey() {
        return token();
    }

    /** Registers the phone given in the form; an empty or malformed number is refused here. */
    void register() {
        EditText field = findViewById(R.id.registrationPhone);
        final String phone = AppUtils.normalizePhone(field.getText().toString());
        if (field.getText().toString().trim().isEmpty()) {
            field.setError("Укажите номер телефона");
            return;
        }
        if (phone.isEmpty()) {
            field.setError("Номер телефона указан неверно");
            return;
        }
        final Button button = findViewById(R.id.registerDriver);
        button.setEnabled(false);
        worker.execute(() -> {
            new RegistrationRunnable(2, getApplicationContext(), phone).run();
            main.post(() -> {
                button.setEnabled(true);
                if (isFinishing() || token().isEmpty()) return;
                refreshDriverInfo();
                BottomNav.ready(this);
            });
        });
    }

    /** The driver's name, or the invitation to sign in, in the header. */
    public void refreshDriverInfo() {
        String name = getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("driver_name", "");
        ((TextView) findViewById(R.id.status)).setText(token().isEmpty() ? "Водитель не подключён"
                : name.isEmpty() ? "Водитель подключён" : name);
        CompoundButton cashless = findViewById(R.id.cashless);
        if (!paymentModeBusy) CashlessVisualLock.end(cashless);
        // The form stays for a driver without a token; DriverEntry shows it alone then.
        findViewById(R.id.registrationSection).setVisibility(token().isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends a request to the relay as the driver with this token; the callback gets the HTTP code
     * (0 when the relay could not be reached) and the JSON reply (empty when there is none) on the
     * main thread.
     */
    public void sendRequest(final String path, final String method, final JSONObject body, final String token,
                            final Function2<Integer, JSONObject, ?> callback) {
        final Context app = getApplicationContext();
        worker.execute(() -> {
            int code = 0;
            JSONObject reply = new JSONObject();
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(RelayKt.applySmsRelayUrl(app) + path).openConnection();
                try {
                    http.setRequestMethod(method);
                    http.setConnectTimeout(7000);
                    http.setReadTimeout(12000);
                    http.setRequestProperty("Authorization", "Bearer " + token);
                    if (body != null) {
                        http.setDoOutput(true);
                        http.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = http.getOutputStream()) {
                            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    code = http.getResponseCode();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream()) {
                        byte[] buffer = new byte[4096];
                        for (int n; in != null && (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                    }
                    if (bytes.size() > 0) reply = new JSONObject(bytes.toString("UTF-8"));
                } finally {
                    http.disconnect();
                }
            } catch (Exception ignored) {
            }
            final int status = code;
            final JSONObject result = reply;
            main.post(() -> callback.invoke(status, result));
        });
    }
}
