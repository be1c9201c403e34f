/*
 * Exercises the incoming-order traffic helpers and the history detector through main, which runs
 * plain boolean checks and prints one line only if every check passes. The JUnit method and the
 * command line take the same path.
 */
import java.util.Arrays;
import java.util.List;

import local.orderpopup.HistoricalOrderRepair;
import local.orderpopup.IncomingTrafficRepair;

public class RepairTest {
    @org.junit.Test public void run() throws Exception { main(new String[0]); }

    static void check(boolean value) {
        // Throws with no message, so a failure is located only by its stack trace.
        if (!value) throw new AssertionError();
    }

    public static void main(final String[] args) {
        check(IncomingTrafficRepair.eligible("incoming", "Городок, Примерная улица, 1А"));
        check(IncomingTrafficRepair.eligible("waiting", "Адрес А"));
        check(!IncomingTrafficRepair.eligible("transporting", "Адрес А"));
        // An empty address makes even an incoming order ineligible.
        check(!IncomingTrafficRepair.eligible("incoming", ""));
        check(IncomingTrafficRepair.append("Цена: 261 ₽", "Пробки: 6/10").contains("Пробки: 6/10"));
        // When the text already holds a traffic line, append returns it unchanged instead of
        // adding a second one.
        check(IncomingTrafficRepair.append("Пробки: 5/10", "Пробки: 6/10").equals("Пробки: 5/10"));
        final String[] historicalStatuses = {
                "Завершён", "Завершен", "Заказ завершён", "Ваш доход", "Начисления по заказу"
        };
        for (final String status : historicalStatuses)
            check(HistoricalOrderRepair.history(Arrays.asList("Откуда", "Куда", status)));
        check(!HistoricalOrderRepair.history(Arrays.asList("Начать поездку", "Оплата картой", "Комфорт+")));
        // The finish-trip button shares its stem with the completed labels but must not count as
        // history.
        check(!HistoricalOrderRepair.history(Arrays.asList("Завершить поездку", "Куда")));
        check(!HistoricalOrderRepair.history(Arrays.asList("Принять", "Примерная улица, 1А")));

        final String[] statuses = {"incoming", "driving", "waiting"};
        for (final String status : statuses) {
            final List<String> tree = Arrays.asList(
                    "Тариф: Комфорт+", "Пробки: 6/10", "Цена Яндекса: 261 ₽",
                    "Расчёт: Яндекс недоступен · Fasten недоступен");
            // With an empty destination the filter drops exactly one of the four lines for each
            // status. With a destination all four lines survive.
            check(IncomingTrafficRepair.filter(tree, status, "").size() == 3);
            check(IncomingTrafficRepair.filter(tree, status, "Адрес Б").size() == 4);
        }
        System.out.println("Incoming traffic without destination and history guards: passed");
    }
}
