// Stand-in for the city lookup server that AddCityFragment.queryRemote asks: GET query.php?city=<prefix> answers a JSON array of CITY, LAT, LONG, COUNTRY.
package lookupserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class LookupServer {

    /** Small towns a small bundled database lacks: name, latitude, longitude, ISO country code. */
    private static final String[][] PLACES = {
            {"Hallstatt", "47.5622", "13.6493", "AT"},
            {"Giethoorn", "52.7400", "6.0800", "NL"},
            {"Bibury", "51.7597", "-1.8339", "GB"},
            {"Reine", "67.9325", "13.0890", "NO"},
            {"Rothenburg ob der Tauber", "49.3772", "10.1797", "DE"},
            {"Oia", "36.4618", "25.3753", "GR"},
            {"Alberobello", "40.7844", "17.2378", "IT"},
            {"Chefchaouen", "35.1688", "-5.2636", "MA"},
            {"Banff", "51.1784", "-115.5708", "CA"},
            {"Telluride", "37.9375", "-107.8123", "US"},
            {"Paraty", "-23.2178", "-44.7131", "BR"},
            {"Akaroa", "-43.8036", "172.9683", "NZ"},
    };

    private static HttpServer server;

    /** Starts the server on a free loopback port (once) and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/query.php", LookupServer::handleQuery);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handleQuery(HttpExchange exchange) throws IOException {
        String city = "";
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith("city=")) {
                    city = URLDecoder.decode(pair.substring(5), "UTF-8");
                }
            }
        }
        String prefix = city.toLowerCase(Locale.ROOT);

        StringBuilder json = new StringBuilder("[");
        for (String[] place : PLACES) {
            if (place[0].toLowerCase(Locale.ROOT).startsWith(prefix)) {
                if (json.length() > 1) {
                    json.append(',');
                }
                json.append("{\"CITY\":\"").append(place[0]).append("\",\"LAT\":\"").append(place[1])
                        .append("\",\"LONG\":\"").append(place[2]).append("\",\"COUNTRY\":\"").append(place[3])
                        .append("\"}");
            }
        }
        json.append(']');

        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start());
    }
}
