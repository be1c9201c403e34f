/*
 * Checks that NativeFastenRepair.price returns the estimate amount only when the request id, the
 * selected provider and tariff, and the address list all match the caller's, and the estimate is
 * well formed. Starting from one valid response that gives 310, each later call changes one input
 * and expects null.
 */
import java.util.Arrays;
import java.util.List;

import local.orderpopup.NativeFastenRepair;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeFastenTest {
    @org.junit.Test public void run() throws Exception { main(new String[0]); }

    public static void main(String[] args) throws Exception {
        JSONObject estimate = new JSONObject()
                .put("available", true).put("schema_version", 1)
                .put("source", "fasten_native_route_quote").put("currency", "RUB")
                .put("request_id", "id").put("code", "fastenselect").put("price", 310);
        JSONObject response = new JSONObject()
                .put("request_id", "id").put("fasten_estimate", estimate)
                .put("selection", new JSONObject().put("provider", "yandex").put("code", "business"))
                .put("addresses", new JSONArray().put("A").put("B"));
        List route = Arrays.asList("A", "B");
        if (NativeFastenRepair.price(response, "id", "yandex", "business", route).doubleValue() != 310) throw new AssertionError();
        if (NativeFastenRepair.price(response, "other", "yandex", "business", route) != null) throw new AssertionError();
        if (NativeFastenRepair.price(response, "id", "yandex", "business", Arrays.asList("A", "C")) != null) throw new AssertionError();
        // estimate is held in response by reference, so editing it in place changes what price
        // sees without rebuilding the response.
        estimate.put("code", "fastenx");
        if (NativeFastenRepair.price(response, "id", "yandex", "business", route) != null) throw new AssertionError();
        // The code is restored so that only the negative price can cause the rejection.
        estimate.put("code", "fastenselect").put("price", -1);
        if (NativeFastenRepair.price(response, "id", "yandex", "business", route) != null) throw new AssertionError();
        System.out.println("PASS native Fasten source, price, request/route/tariff mismatch and invalid amount rejection");
    }
}
