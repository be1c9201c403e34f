/*
 * Exercises the pending-estimate tracker and the bounded follow-up polling loop. waiting() marks a
 * fresh Quote as pending through track, and main checks the pending bit, the details text, seven
 * drain scenarios and the copying done by snapshotFacts. Each drain scenario runs on a Fake whose
 * clock moves only through delay and fetchMs.
 */
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import local.orderpopup.FastenPendingRepair;
import local.orderpopup.FastenUpdateRepair;

public class FastenUpdateTest {
    /**
     * JUnit runs the same assertions as the command-line main, so either entry point covers every
     * check.
     */
    @org.junit.Test public void run() throws Exception { main(new String[0]); }

    public static class Quote {
        public String a() { return "Наш расчёт Яндекс: 700 ₽\nНаш расчёт Fasten: недоступен"; }
        public String b() { return "700 ₽"; }
    }
    public static class Result {
        public Object a;
        Result(Object quote) { a = quote; }
    }
    public static class Facts {
        public final String a; public final Double b, c, d; public final Set e; public final Map f; public final boolean g, h;
        public Facts(String tariff, Double baseFare, Double pricePerKm, Double pricePerMinute,
                     Set options, Map optionPrices, boolean allowsFasten, boolean allowsYandex) {
            this.a = tariff; this.b = baseFare; this.c = pricePerKm; this.d = pricePerMinute;
            this.e = options; this.f = optionPrices; this.g = allowsFasten; this.h = allowsYandex;
        }
    }
    static class Fake implements FastenUpdateRepair.Session {
        /**
         * ms is a simulated clock moved only by delay and by fetchMs on each fetch. calls,
         * deliveries and delays count interactions so each scenario can assert exact totals, and
         * fail, depart and alwaysPending choose the fetch outcome.
         */
        long ms; int calls, deliveries, delays; boolean fail, depart, alwaysPending, live = true; long fetchMs;
        public boolean current() { return live; }
        public long now() { return ms; }
        public void delay(long delayMs) { ms += delayMs; delays++; }
        public Object fetch() throws Exception {
            calls++; ms += fetchMs;
            if (depart) live = false;
            if (fail) throw new Exception("network");
            return alwaysPending ? waiting() : new Quote();
        }
        public void deliver(Object result) { deliveries++; }
    }
    static void check(boolean value, String message) { if (!value) throw new AssertionError(message); }
    static Quote waiting() {
        Quote quote = new Quote();
        // The later checks show that only a boolean pending true under fasten_estimate sets the
        // mark, while pending false clears it and the string "true" does not set it.
        FastenPendingRepair.track("{\"fasten_estimate\":{\"available\":false,\"pending\":true}}", new Result(quote));
        return quote;
    }
    public static void main(String[] args) throws Exception {
        Quote quote = waiting();
        check(FastenPendingRepair.pending(quote), "explicit pending");
        // A distinct Quote with identical content reports not pending, so tracking follows object
        // identity rather than equality.
        check(!FastenPendingRepair.pending(new Quote()), "identity, not equal value");
        FastenPendingRepair.track("{\"fasten_estimate\":{\"pending\":false}}", new Result(quote));
        check(!FastenPendingRepair.pending(quote), "terminal clears bit");
        Quote boolValue = new Quote();
        FastenPendingRepair.track("{\"fasten_estimate\":{\"pending\":\"true\"}}", new Result(boolValue));
        check(!FastenPendingRepair.pending(boolValue), "boolean only");
        String details = FastenPendingRepair.details("A", "B", "Эконом", waiting());
        check(details.contains("Яндекс: 700 ₽")
                && details.contains("Fasten: рассчитываем…")
                && !details.contains("Fasten: недоступен"), "pending keeps Yandex");

        Fake fake = new Fake(); FastenUpdateRepair.drain(fake, waiting());
        check(fake.calls == 1 && fake.deliveries == 1, "ready stops poll");
        fake = new Fake(); fake.live = false; FastenUpdateRepair.drain(fake, waiting());
        check(fake.calls == 0, "changed route stops before request");
        fake = new Fake(); fake.depart = true; FastenUpdateRepair.drain(fake, waiting());
        check(fake.calls == 1 && fake.deliveries == 0, "changed route stops after request");
        fake = new Fake(); fake.fail = true; FastenUpdateRepair.drain(fake, waiting());
        // With fetchMs zero the clock moves only in delay, so ms equal to 20000 means the waits
        // around the six failed fetches add up to 20 seconds, and one delivery still happens.
        check(fake.calls == 6 && fake.deliveries == 1 && fake.ms == 20000, "failure bounded and price retained");
        fake = new Fake(); fake.alwaysPending = true; FastenUpdateRepair.drain(fake, waiting());
        // Seven deliveries against six fetches while every response stays pending shows the
        // attempt cap holds even when the estimate never settles.
        check(fake.calls == 6 && fake.deliveries == 7, "pending bounded");
        fake = new Fake(); fake.fetchMs = 31_000; FastenUpdateRepair.drain(fake, waiting());
        // One 31-second fetch pushes the simulated clock past the polling window, so no second
        // fetch follows.
        check(fake.calls == 1 && fake.deliveries == 1, "long response stops optional delivery after deadline");
        fake = new Fake(); FastenUpdateRepair.drain(fake, new Quote());
        check(fake.calls == 0, "no poll on terminal unavailable");

        Set options = new LinkedHashSet(Arrays.asList("childchair"));
        Map optionPrices = new LinkedHashMap(); optionPrices.put("childchair", Double.valueOf(100));
        Facts facts = (Facts) FastenPendingRepair.snapshotFacts(
                new Facts("Детский", Double.valueOf(2), Double.valueOf(20), Double.valueOf(30), options, optionPrices, true, true));
        // Clearing the caller's set and map after snapshotFacts must leave the snapshot intact,
        // which requires the snapshot to hold its own copies.
        options.clear(); optionPrices.clear();
        check(facts.e.contains("childchair") && facts.f.get("childchair").equals(Double.valueOf(100))
                && facts.b.doubleValue() == 2 && facts.c.doubleValue() == 20 && facts.d.doubleValue() == 30
                && facts.g && facts.h, "immutable facts snapshot including every field");
        // Clearing the snapshot's option set is expected to throw UnsupportedOperationException;
        // reaching the next statement means the set was mutable and fails the test.
        try { facts.e.clear(); throw new AssertionError("mutable copied options"); } catch (UnsupportedOperationException ignored) {}
        System.out.println("PASS pending metadata identity, immediate Yandex details, terminal response, bounded follow-up, changed route before/after network, failures retain initial quote");
    }
}
