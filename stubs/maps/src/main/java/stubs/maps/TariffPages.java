package stubs.maps;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the taxi platform's published tariff pages (/{region}/tariff/{code}/), in-process
 * on the loopback address: each page it holds is written out in the page's layout (main column
 * with the minimum, what it includes and the city rates; other columns with the options), valid
 * until the date given. The app's setting "published_tariffs" origin points at it.
 */
public final class TariffPages implements AutoCloseable {
    /** A tariff as its page states it. */
    public static final class Tariff {
        public String title = "Эконом";
        public double minimum = 99, includedMinutes = 5, includedKm = 2, perKm = 12, perMinute = 8;
        public LocalDate validUntil = LocalDate.now().plusMonths(1);
        public final Map<String, Double> options = new LinkedHashMap<>();
    }

    /** "region/code" → its tariff. */
    public final Map<String, Tariff> tariffs = new LinkedHashMap<>();
    private final HttpServer server;

    public TariffPages() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            Tariff tariff = parts.length == 4 && parts[2].equals("tariff") ? tariffs.get(parts[1] + "/" + parts[3]) : null;
            byte[] body = (tariff == null ? "<html><body>Нет такой страницы</body></html>" : page(tariff)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(tariff == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The origin for the app's setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Tariff tariff(String region, String code) {
        Tariff tariff = new Tariff();
        tariffs.put(region + "/" + code, tariff);
        return tariff;
    }

    static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value).replace('.', ',');
    }

    static String page(Tariff tariff) {
        StringBuilder options = new StringBuilder();
        for (Map.Entry<String, Double> option : tariff.options.entrySet())
            options.append("<div>").append(option.getKey()).append(" — ").append(number(option.getValue())).append("&nbsp;₽</div>");
        return "<html><head><script>window.__data={\"tz\":\"+0300\"}</script></head><body><div class=\"MainPrices\">"
                + "<div class=\"MainPrices__col MainPrices__col_type_main\"><div class=\"MainPrices__title\">" + tariff.title
                + " — включено " + number(tariff.includedMinutes) + " мин и " + number(tariff.includedKm) + " км — "
                + number(tariff.minimum) + "&nbsp;₽</div><div>Далее по городу — " + number(tariff.perKm) + " ₽/км, "
                + number(tariff.perMinute) + " ₽/мин</div></div><div class=\"MainPrices__col\">" + options + "</div></div>"
                + "<p>Тариф действителен до " + tariff.validUntil.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "</p></body></html>";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
