package stubs.airport;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an airport's seasonal schedule page (/schedule/), in-process on the loopback
 * address: an HTML table of the rows it holds, eight cells each (departure, arrival, days,
 * period, from, flight, aircraft, origin code). The app finds it through its schedule setting
 * (timetables "schedule_url").
 */
public final class ScheduleServer implements AutoCloseable {
    public final List<String[]> rows = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ScheduleServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/schedule/", exchange -> {
            StringBuilder html = new StringBuilder("<html><body><table>\n<tr><th>Вылет</th><th>Прилёт</th><th>Дни</th>"
                    + "<th>Период</th><th>Откуда</th><th>Рейс</th><th>Самолёт</th><th>Код</th></tr>\n");
            for (String[] row : rows) {
                html.append("<tr>");
                for (String cell : row) html.append("<td>").append(cell.replace("&", "&amp;").replace("<", "&lt;")).append("</td>");
                html.append("</tr>\n");
            }
            byte[] body = html.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** A seasonal row: departure and arrival times, days ("ежедневно" or "пн, ср"), period ("28 окт / 29 мар"). */
    public void row(String departure, String arrival, String days, String period, String from, String flight, String aircraft, String origin) {
        rows.add(new String[]{departure, arrival, days, period, from, flight, aircraft, origin});
    }

    /** The schedule page's address, for the app's setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/schedule/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
