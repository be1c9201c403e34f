package app.orders;

import android.content.Context;
import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.relay.RelayKt;
import app.util.AppUtils;
import helpers.ActivityHelper;
import local.orderpopup.BotIncomingRepair;
import local.orderpopup.FastenArrivalMode;
import local.orderpopup.QuoteClockRepair;
import local.orderpopup.QuotePayloadSnapshot;
import local.orderpopup.RadarLocationRepair;

/**
 * Asks the relay for the published-tariff price of a route and checks the reply with
 * TariffQuoteParser, and keeps each quoted order for the statistics' profit estimate; records each
 * order entry that the window shows in the event log.
 */
public final class QuoteEngine {
    public static final QuoteEngine INSTANCE = new QuoteEngine();

    private QuoteEngine() {
    }

    /** A route as a quote asks for it; key names the order, tariff and every address on it. */
    public static final class Route {
        public final String key, from, to;

        Route(String key, String from, String to) {
            this.key = key;
            this.from = from;
            this.to = to;
        }
    }

    public static Route route(Context context, JSONObject order) {
        String from = order.optString("address_from"), to = order.optString("address_to");
        JSONArray stops = order.optJSONArray("stops");
        return new Route(order.optString("order_id") + "|" + order.optString("category") + "|" + from + "|"
                + (stops == null ? "[]" : stops.toString()) + "|" + to, from, to);
    }

    /** Records an order entry that is about to be shown. */
    public void record(Context context, OrderState entry) {
        EventLog.logger.record(context, "order_shown", entry.pickup + " → " + entry.destination + "\n" + entry.summary);
    }

    /**
     * The price of from → stops → to in the tariff named, for the card's pricing facts. Throws with
     * the server's reason when there is no price.
     */
    public static Response quote(Context context, String from, String to, List stops, String tariff, PricingFacts facts, String orderId) throws Exception {
        RouteSelection selection = RouteSelection.forTariff(tariff);
        if (selection == null) throw new IllegalStateException("Нет актуальных ставок для города и тарифа");
        ArrayList<String> addresses = new ArrayList<>();
        addresses.add(from);
        for (Object stop : stops) addresses.add(String.valueOf(stop));
        addresses.add(to);
        String requestId = UUID.randomUUID().toString();
        JSONObject body = new JSONObject().put("request_id", requestId).put("order_id", orderId == null ? "" : orderId)
                .put("address_from", from).put("address_to", to).put("stops", new JSONArray(stops))
                .put("tariff", new JSONObject().put("provider", selection.provider).put("code", selection.code).put("label", selection.label))
                .put("pricing_facts", facts.fingerprint());
        Location location = RadarLocationRepair.current(context);
        if (location != null) body.put("current_lat", location.getLatitude()).put("current_lon", location.getLongitude());
        String token = context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("device_token", "");
        byte[] encoded = FastenArrivalMode.body(QuotePayloadSnapshot.body(body.toString()), context).getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(RelayKt.applySmsRelayUrl(context) + "/api/orders/quote").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(encoded.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(encoded);
            }
            int code = connection.getResponseCode();
            QuoteClockRepair.bind(context, connection);
            if (code != 200) throw new IOException("Сервер расчёта ответил " + code);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    if (reply.size() + read > 262_144) throw new IOException("Ответ сервера расчёта слишком большой");
                    reply.write(chunk, 0, read);
                }
            }
            Response response = TariffQuoteParser.INSTANCE.parseAndTrack(reply.toString("UTF-8"), new Request(requestId, addresses, selection, facts));
            recordTrip(context, orderId == null || orderId.isEmpty() ? from + "|" + to : orderId, from, to, stops, facts, response.a);
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Keeps the quoted order among the trip records (prefs order_trips "items", the last 500) whose
     * profit the statistics screen sums, priced with the driver's costs of now.
     */
    static void recordTrip(Context context, String key, String from, String to, List stops, PricingFacts facts, Quote quote) {
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences("order_trips", Context.MODE_PRIVATE);
            JSONArray items = new JSONArray(prefs.getString("items", "[]"));
            JSONObject existing = null;
            int index = items.length();
            for (int i = 0; i < items.length(); i++) {
                String recorded = items.getJSONObject(i).optString("order_key");
                String[] route = recorded.split("\\|", -1);
                // The relay's offer also finds the record of its card, kept under the card's route, and takes it on.
                if (key.equals(recorded) || route.length == 2 && sameRoute(from, to, route[0], route[1])) {
                    existing = items.getJSONObject(i);
                    index = i;
                }
            }
            OrderState order = new OrderState("", "", existing != null ? existing.optLong("at") : System.currentTimeMillis(), "quote", from, to, "incoming", key, stops);
            // The road to the client is read from a card of this route only.
            Timing read = TripMessageParser.last;
            List<String> card = TripMessageParser.lastRoute;
            Double pickupKm = read == null || card.size() < 2 || !sameRoute(from, to, card.get(0), card.get(card.size() - 1))
                    ? null : ((Number) read.pickup.getFirst()).doubleValue();
            JSONObject trip = AppUtils.buildTripJson(existing, order, facts, pickupKm, ActivityHelper.getTripSettings(context));
            JSONObject priced = AppUtils.updateTripJson(trip, order, facts, quote);
            items.put(index, (priced != null ? priced : trip).put("order_key", key));
            while (items.length() > 500) items.remove(0);
            prefs.edit().putString("items", items.toString()).apply();
        } catch (Exception error) {
            EventLog.logger.record(context, "trip_record_failed", String.valueOf(error.getMessage()));
        }
    }

    /** Whether an order's pickup and destination are those of a card (BotIncomingRepair.sameAddress). */
    static boolean sameRoute(String from, String to, String cardFrom, String cardTo) {
        return BotIncomingRepair.sameAddress(from, cardFrom) && BotIncomingRepair.sameAddress(to, cardTo);
    }
}
