package elevation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the elevation web service that DataForm asks
 * (https://elevation-api.example/getElevation?lat=..&lng=..), on 127.0.0.1:443. It answers with
 * the elevation in metres of the nearest point of a points file (lines "lat,lng,metres"), and
 * with 400 for a missing or bad lat or lng. Its key is the trust store that the build makes
 * (javax.net.ssl.trustStore); the hosts file stubs/hosts points the name at this machine.
 */
public class ElevationServer {

        public static HttpsServer start(String pointsFile) throws Exception {
                List<double[]> points = new ArrayList<>();
                for (String line : Files.readAllLines(Paths.get(pointsFile))) {
                        String[] fields = line.split(",");
                        points.add(new double[]{Double.parseDouble(fields[0]), Double.parseDouble(fields[1]),
                                        Double.parseDouble(fields[2])});
                }

                char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                        keyStore.load(in, password);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keyStore, password);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), null, null);

                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.createContext("/getElevation", exchange -> answer(exchange, points));
                server.start();
                return server;
        }

        private static void answer(HttpExchange exchange, List<double[]> points) throws IOException {
                Map<String, String> query = new HashMap<>();
                String rawQuery = exchange.getRequestURI().getRawQuery();
                for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
                        String[] keyValue = pair.split("=", 2);
                        if (keyValue.length == 2)
                                query.put(keyValue[0], keyValue[1]);
                }

                int status = 200;
                String body;
                try {
                        double lat = Double.parseDouble(query.get("lat"));
                        double lng = Double.parseDouble(query.get("lng"));
                        double[] nearest = points.get(0);
                        for (double[] point : points) {
                                if (Math.hypot(point[0] - lat, point[1] - lng) < Math.hypot(nearest[0] - lat, nearest[1] - lng))
                                        nearest = point;
                        }
                        body = String.valueOf(nearest[2]);
                } catch (NullPointerException | NumberFormatException e) {
                        status = 400;
                        body = "lat and lng must be numbers";
                }

                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                }
        }
}
