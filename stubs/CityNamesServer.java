package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the city-names server that the track list's city names (ExternalUtil.loadCityNames
 * and fetchViaCity) post to, under the base URL of the setting PK_CITY_URL. A coordinate travels as
 * the app codes it: degrees x 1E6, XORed with 71, in base 36.
 * - cityGet2: a = longitudes, b = latitudes, comma separated; the answer is one name a point,
 *   colon separated.
 * - viaCityGet: a, b = the track's start; c, d = sampled longitudes and latitudes. The answer is
 *   "lon:lat:name" of the first sampled point whose name differs from the start's, or "NG".
 * A name is "prefecture,city" of the nearest place in stubs/city-places.tsv (lines "lat TAB lon TAB
 * prefecture,city", '#' starts a comment); a point farther than 0.05 degree from every place has
 * no name (""). Runs on 127.0.0.1 on a free port.
 */
public final class CityNamesServer {
    private final HttpServer server;
    private final List<String[]> places;

    public CityNamesServer(File placesFile) throws IOException {
        places = GsiAltitudeServer.rows(placesFile);
        server = DriveServer.serve(this::handle);
    }

    /** The base URL the app's setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = DriveServer.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] lons = form.getOrDefault("a", "").split(",");
        String[] lats = form.getOrDefault("b", "").split(",");
        StringBuilder out = new StringBuilder();
        if (ex.getRequestURI().getPath().endsWith("/viaCityGet")) {
            String start = name(lats[0], lons[0]);
            String[] sLons = form.getOrDefault("c", "").split(",");
            String[] sLats = form.getOrDefault("d", "").split(",");
            for (int i = 0; i < Math.min(sLons.length, sLats.length) && out.length() == 0; i++) {
                String via = name(sLats[i], sLons[i]);
                if (!via.isEmpty() && !via.equals(start)) out.append(sLons[i]).append(':').append(sLats[i]).append(':').append(via);
            }
            if (out.length() == 0) out.append("NG");
        } else {
            for (int i = 0; i < Math.min(lons.length, lats.length); i++) {
                if (i > 0) out.append(':');
                out.append(name(lats[i], lons[i]));
            }
        }
        GsiAltitudeServer.answer(ex, out.toString());
    }

    private String name(String latCode, String lonCode) {
        double lat = (Integer.parseInt(latCode, 36) ^ 71) / 1E6;
        double lon = (Integer.parseInt(lonCode, 36) ^ 71) / 1E6;
        String best = "";
        double bestD = 0.05;
        for (String[] p : places) {
            double d = Math.hypot(Double.parseDouble(p[0]) - lat, Double.parseDouble(p[1]) - lon);
            if (d <= bestD) {
                best = p[2];
                bestD = d;
            }
        }
        return best;
    }
}
