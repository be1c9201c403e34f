/*
 * Exercises TariffQuoteParser's checks on a price reply, plus one QuoteEngine failure.
 * PublishedTariffs computes a reply for a fixed request body that carries the card's pricing-facts
 * fingerprint. Parsing that reply with the matching Request yields the computed price and the
 * comparison price. The same reply is then parsed against Requests that differ in id, tariff or
 * pricing facts, and refusal collects each exception message. Finally QuoteEngine is asked to
 * price a route whose pickup the relay cannot place.
 */
package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.orders.PricingFacts;
import app.orders.QuoteEngine;
import app.orders.Request;
import app.orders.RouteSelection;
import app.orders.TariffQuoteParser;
import stubs.relay.PublishedTariffs;
import stubs.relay.RelayServer;

/** The checks a price reply passes before its price is shown, with the Fasten price beside it. */
@RunWith(RobolectricTestRunner.class)
public class QuoteRulesTest {
    /**
     * These pricing facts carry a coefficient of 1.5 and no other surcharges. Their fingerprint
     * goes into the request body, so a Request with other facts no longer matches the reply.
     */
    static final PricingFacts CARD = new PricingFacts("Эконом", 1.5, null, null, Collections.emptySet(), Collections.emptyMap(), false, false);

    /**
     * Returns the message of the exception that parseAndTrack throws. If the reply is accepted
     * instead, fail raises an AssertionError, which catch (Exception) does not catch, so the test
     * fails.
     */
    static String refusal(String reply, Request request) {
        try {
            TariffQuoteParser.INSTANCE.parseAndTrack(reply, request);
            fail("accepted");
            return "";
        } catch (Exception refused) {
            return refused.getMessage();
        }
    }

    @Test
    public void aReplyForAnotherRequestTariffOrSurchargeIsRefusedAndAnUnplacedAddressGivesTheServersReason() throws Exception {
        RouteSelection econom = RouteSelection.forTariff("Эконом");
        JSONObject body = new JSONObject().put("request_id", "r1").put("address_from", "Садовая улица, 1").put("address_to", "Ленина улица, 5")
                .put("tariff", new JSONObject().put("provider", "yandex").put("code", "econom").put("label", "Эконом"))
                .put("pricing_facts", CARD.fingerprint());
        JSONObject computed = new PublishedTariffs().quote(body);
        String reply = computed.toString();
        ArrayList<String> route = new ArrayList<>(Arrays.asList("Садовая улица, 1", "Ленина улица, 5"));
        app.orders.Quote accepted = TariffQuoteParser.INSTANCE.parseAndTrack(reply, new Request("r1", route, econom, CARD)).a;
        assertEquals(computed.getDouble("price"), accepted.a, 0);
        // A card without pickup or surge keeps the Fasten price beside ours.
        assertEquals(computed.getJSONObject("service_comparison").getDouble("price"), accepted.k, 0);

        assertEquals("Ответ относится к другому заказу", refusal(reply, new Request("r2", route, econom, CARD)));
        assertEquals("Сервер рассчитал другой тариф", refusal(reply, new Request("r1", route, RouteSelection.forTariff("Комфорт"), CARD)));
        PricingFacts noCoefficient = new PricingFacts("Эконом", null, null, null, Collections.emptySet(), Collections.emptyMap(), false, false);
        // Dropping the coefficient makes the card's facts differ from the fingerprint the reply
        // was computed for.
        assertEquals("Сервер изменил доплаты из карточки", refusal(reply, new Request("r1", route, econom, noCoefficient)));

        try (RelayServer relay = AppDriver.signedIn()) {
            // QuoteEngine reports the unplaced pickup as an IllegalStateException that carries the
            // server's reason.
            QuoteEngine.quote(AppDriver.app(), "Безымянная улица, 3", "Ленина улица, 5", Collections.emptyList(), "Эконом", CARD, "o1");
            fail("priced");
        } catch (IllegalStateException refused) {
            assertEquals("Сервер не определил адрес однозначно", refused.getMessage());
        }
    }
}
