package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the GSI altitude server that EditGsiListener posts to (setting PK_GSIALT_URL).
 * Request: a POST form with a = longitudes and b = latitudes in degrees, comma separated.
 * Answer: one altitude a point, colon separated. Rule: a point takes the altitude of the nearest
 * grid point of stubs/gsi-heights.tsv (lines "lat TAB lon TAB altitude", '#' starts a comment);
 * a point farther than 0.1 degree from every grid point has no map altitude and gets "e".
 * Runs on 127.0.0.1 on a free port.
 */
public final class GsiAltitudeServer {
    private final HttpServer server;
    private final List<double[]> grid = new ArrayList<>();

    public GsiAltitudeServer(File heights) throws IOException {
        for (String[] c : rows(heights)) {
            grid.add(new double[]{Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2])});
        }
        server = DriveServer.serve(this::handle);
    }

    /** The URL the app's setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/altGet";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = DriveServer.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] lons = form.getOrDefault("a", "").split(",");
        String[] lats = form.getOrDefault("b", "").split(",");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(lons.length, lats.length); i++) {
            if (i > 0) out.append(':');
            out.append(altitude(Double.parseDouble(lats[i]), Double.parseDouble(lons[i])));
        }
        answer(ex, out.toString());
    }

    /** The tab-separated rows of a data file, without its comment and blank lines; the city stand-in reads its places with it too. */
    static List<String[]> rows(File f) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath())) {
            if (!line.startsWith("#") && !line.isBlank()) out.add(line.split("\t"));
        }
        return out;
    }

    /** A 200 answer with the text as its body; the city stand-in answers with it too. */
    static void answer(HttpExchange ex, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private String altitude(double lat, double lon) {
        double[] best = null;
        double bestD = 0.1;
        for (double[] g : grid) {
            double d = Math.hypot(g[0] - lat, g[1] - lon);
            if (d <= bestD) {
                best = g;
                bestD = d;
            }
        }
        return best == null ? "e" : String.valueOf(best[2]);
    }
}
