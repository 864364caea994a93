// Stand-in for the schedule site, which can't be reached here: a small HTTP server on this machine
// that renders the stop list page and each stop's timetable page from a data file of stops, in the
// markup that BusStopList and ScheduleView read.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the list at LIST_PATH and stop n, counted from 1, at LIST_PATH plus n and a slash, with
 * 404 for any other path or number. Blank and # lines are skipped, and each line gets two extra
 * bars so a missing field splits to an empty string; an empty group is left out and the next takes
 * its schedule id.
 */
public class ScheduleSite {
    static final String LIST_PATH = "/molodechno/city-bus/stop/";

    private final List<String[]> stops = new ArrayList<>();
    private final HttpServer server;

    /** Reads the data file (one stop a line: "name|weekday times|weekend times") and starts serving. */
    public ScheduleSite(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                stops.add((line + "||").split("\\|", -1));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(LIST_PATH, this::serve);
        server.start();
    }

    /** The stop list page's address, for the setting that BusStopList reads. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + LIST_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String rest = exchange.getRequestURI().getPath().substring(LIST_PATH.length());
        String page = rest.isEmpty() ? listPage() : null;
        if (rest.matches("\\d{1,6}/")) {
            int number = Integer.parseInt(rest.substring(0, rest.length() - 1));
            if (number >= 1 && number <= stops.size()) {
                page = stopPage(stops.get(number - 1));
            }
        }
        byte[] body = (page == null ? "<h1>Not found</h1>" : page).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String listPage() {
        StringBuilder page = new StringBuilder(head("Остановки")).append("<div class=\"items\">\n");
        for (int i = 0; i < stops.size(); i++) {
            page.append("<div class=\"item filtering-item column6\"><a href=\"").append(i + 1).append("/\">")
                    .append(escape(stops.get(i)[0])).append("</a></div>\n");
        }
        return page.append("</div></body></html>").toString();
    }

    /** The stop's groups in order: the first under schedule-2, a second under schedule-3. */
    private String stopPage(String[] stop) {
        StringBuilder page = new StringBuilder(head(stop[0])).append("<div class=\"item-rasp-tab\">\n");
        int id = group(page, 2, "будни", stop[1]);
        group(page, id, "выходные", stop[2]);
        return page.append("</div></body></html>").toString();
    }

    private static int group(StringBuilder page, int id, String heading, String times) {
        if (times.trim().isEmpty()) {
            return id;
        }
        page.append("<div id=\"schedule-").append(id).append("\"><h3>").append(heading).append("</h3>");
        for (String time : times.trim().split("\\s+")) {
            page.append("<i>").append(escape(time)).append("</i> ");
        }
        page.append("</div>\n");
        return id + 1;
    }

    private static String head(String title) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
