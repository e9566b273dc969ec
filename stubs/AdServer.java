// Stand-in for the ad SDK's servers (m2m1, m2m2, cdn1, www, test01 and test02 .adserver.example),
// which can't be had. It answers clientRequestAd as AdLoader reads it and serves the ad images
// kept beside this file. It listens on loopback, on port 80 and on 8080; stubs/hosts points the
// servers' names at this machine.
// Start, from the project's folder: java stubs/AdServer.java APP_ID [APP_ID ...]
// Its images are placeholder art: ad.png and the animated ad.gif take turns, house.png is the house ad.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

    static final Path IMAGES = Path.of("stubs");
    /** Each ad's image and its keywords */
    static final String[][] ADS = {{"ad.png", "baseball,sports"}, {"ad.gif", "games,fun"}};
    static final String HOUSE_AD = "house.png";
    /** How long a kept-open socket waits between the headers and the body, as a slow server does */
    static final int SOCKET_PAUSE_MILLIS = 300;

    static List<String> appIds;
    static int nextAd = 0;
    static int nextClientId = 1000;

    public static void main(String[] args) throws IOException {
        appIds = Arrays.asList(args);
        for (int port : new int[] {80, 8080}) {
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            new Thread(() -> accept(server)).start();
        }
        System.out.println("ad server: listening on ports 80 and 8080 for " + appIds);
    }

    static void accept(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers the requests of one connection until the client closes it */
    static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            String requestLine;
            while ((requestLine = in.readLine()) != null) {
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                }
                String[] parts = requestLine.split(" ");
                if (parts.length < 2) {
                    return;
                }
                String target = parts[1];
                // a kept-open socket sends the full URL
                boolean fullUrl = target.startsWith("http://");
                if (fullUrl) {
                    int pathStart = target.indexOf('/', "http://".length());
                    target = pathStart < 0 ? "/" : target.substring(pathStart);
                }
                respond(out, target, fullUrl);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("ad server: " + e);
        }
    }

    static void respond(OutputStream out, String target, boolean fullUrl) throws IOException, InterruptedException {
        int query = target.indexOf('?');
        String path = query < 0 ? target : target.substring(0, query);
        byte[] body;
        String type;
        int code = 200;
        if (path.endsWith("/clientRequestAd")) {
            body = answerAdRequest(parseQuery(query < 0 ? "" : target.substring(query + 1))).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } else if (path.startsWith("/ads/") && Files.isRegularFile(IMAGES.resolve(path.substring(5)))) {
            body = Files.readAllBytes(IMAGES.resolve(path.substring(5)));
            type = path.endsWith(".gif") ? "image/gif" : "image/png";
        } else {
            code = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        System.out.println("ad server: " + target + " -> " + code + (fullUrl ? ", on a kept-open socket" : ""));
        String headers = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        if (fullUrl) {
            Thread.sleep(SOCKET_PAUSE_MILLIS);
        }
        out.write(body);
        out.flush();
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The text AdLoader parses, from the request's own parameters */
    static synchronized String answerAdRequest(Map<String, String> params) {
        String aid = params.getOrDefault("aid", "");
        String cid = params.getOrDefault("cid", "-1");
        if (!appIds.contains(aid)) {
            return "Error=\"Unknown AppID\" Client Id=\"" + cid + "\"";
        }
        if (!params.containsKey("w") || !params.containsKey("h")) {
            return "Error=\"Invalid Input\" Client Id=\"" + cid + "\"";
        }
        if (cid.equals("-1")) {
            cid = String.valueOf(nextClientId++);
        }
        String status = "OK";
        String image = null;
        String keywords = params.get("k");
        for (int i = 0; i < ADS.length && image == null; i++) {
            String[] ad = ADS[(nextAd + i) % ADS.length];
            if (keywords == null || matches(keywords, ad[1])) {
                image = ad[0];
                nextAd = (nextAd + i + 1) % ADS.length;
            }
        }
        if (image == null) {
            status = "House Ad";
            image = HOUSE_AD;
        }
        return "Error=\"" + status + "\" Client Id=\"" + cid + "\"\n"
                + "<tns:URL>http://www.adserver.example/click?aid=" + aid + "&amp;cid=" + cid + "&amp;ad=" + image + "</tns:URL>\n"
                + "<tns:Image>http://cdn1.adserver.example/ads/" + image + "?aid=" + aid + "&amp;cid=" + cid + "</tns:Image>\n";
    }

    static boolean matches(String keywords, String adKeywords) {
        for (String keyword : keywords.split(",")) {
            if (Arrays.asList(adKeywords.split(",")).contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
