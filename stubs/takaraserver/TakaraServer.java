/*
 * Stand-in for the takara server, which can't be had: a plain HTTP server that does the server's part of
 * each job in memory. It speaks RNCryptor (through JNCryptor) with Constants3's keys as the app does.
 * Runs on its own: TakaraServer [port] (default 8080), on this machine's loopback address.
 * /charge is its stand-in for paying into an address: it sets the balances that
 * /getTakaraBlockchainInfo reports.
 */
package takaraserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zaltarix.takara.Constants3;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class TakaraServer implements HttpHandler {

    // How near a player must be to claim a takara, in metres
    static final double DISTANCE_THRESHOLD = 100;
    static final String[] BALANCES = {"btc_balance", "btc_unconfirmed_balance", "token_balance", "token_unconfirmed_balance"};

    final Map<String, Map<String, Object>> balances = new ConcurrentHashMap<String, Map<String, Object>>();
    final Map<String, Map<String, Object>> takaras = new ConcurrentHashMap<String, Map<String, Object>>();
    final Map<String, List<String>> claims = new ConcurrentHashMap<String, List<String>>();
    final AtomicInteger nextLinkId = new AtomicInteger(1);
    final JNCryptor cryptor = new AES256JNCryptor();
    final Gson gson = new Gson();

    public static HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new TakaraServer());
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        HttpServer http = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Takara stand-in server on http://localhost:" + http.getAddress().getPort());
    }

    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int code = 200;
        byte[] reply;
        try {
            reply = answer(ex, ex.getRequestURI().getPath(), q);
        } catch (Exception e) {
            code = 400;
            reply = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (reply == null) {
            code = 404;
            reply = new byte[0];
        }
        ex.sendResponseHeaders(code, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    byte[] answer(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String key1 = Constants3.getKey1();
        String key2 = Constants3.getKey2();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String reply;
        switch (path) {
            case "/getTakaraBlockchainInfo":
                reply = gson.toJson(balance(q.get("wallet_address")));
                break;
            case "/charge":
                Map<String, Object> balance = balance(q.get("wallet_address"));
                for (String name : BALANCES) {
                    if (q.containsKey(name)) {
                        balance.put(name, Double.parseDouble(q.get(name)));
                    }
                }
                if (q.containsKey("token")) {
                    balance.put("token", q.get("token"));
                }
                balances.put(q.get("wallet_address"), balance);
                reply = gson.toJson(balance);
                break;
            case "/getPinImage":
            case "/campaignImage":
                ex.getResponseHeaders().set("Content-Type", "image/png");
                int width = q.containsKey("width") ? Integer.parseInt(q.get("width")) : 300;
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB), "png", png);
                return png.toByteArray();
            case "/getTakaraMap":
                String type = (String) gson.fromJson(decrypt(q.get("data"), key1), Map.class).get("takara_type");
                List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> takara : takaras.values()) {
                    if (type.equals("All") || type.equalsIgnoreCase((String) takara.get("token"))) {
                        found.add(takara);
                    }
                }
                reply = encrypt(gson.toJson(found), key1);
                break;
            case "/getDistanceThreshold":
                reply = encrypt(String.valueOf(DISTANCE_THRESHOLD), key1);
                break;
            case "/dropTakara":
                if (decrypt(q.get("data1"), key1).isEmpty()) {
                    throw new IllegalArgumentException("no private key");
                }
                Map<String, Object> takara = gson.fromJson(decrypt(q.get("data2"), key2), Map.class);
                String linkId = String.valueOf(nextLinkId.getAndIncrement());
                takara.put("link_id", linkId);
                takara.put("lat", Double.parseDouble(q.get("lat")));
                takara.put("lng", Double.parseDouble(q.get("lng")));
                takaras.put(linkId, takara);
                reply = gson.toJson(Collections.singletonMap("link_id", linkId));
                break;
            case "/claimTakara":
                Map<String, Object> claim = gson.fromJson(decrypt(q.get("data"), key2), Map.class);
                Map<String, Object> claimed = takaras.remove(String.valueOf(claim.get("link_id")));
                String message = "This takara was already claimed.";
                if (claimed != null) {
                    String what = claimed.get("amount") + " " + claimed.get("token");
                    claims.computeIfAbsent((String) claim.get("address"), a -> new ArrayList<String>()).add(what);
                    message = "You claimed " + what + "!";
                }
                reply = encrypt(gson.toJson(Collections.singletonMap("message", message)), key2);
                break;
            case "/getCampaigns":
                Map<String, String> campaign = new HashMap<String, String>();
                campaign.put("image", base + "/campaignImage");
                campaign.put("url_web", base + "/campaign");
                campaign.put("url_reg", base + "/campaign?register=1");
                campaign.put("url_reg_2", base + "/campaign?register=2");
                campaign.put("url_msg", "Takara campaign");
                campaign.put("url_sig", base + "/campaign?signature=1");
                reply = gson.toJson(Collections.singletonList(campaign));
                break;
            case "/campaign":
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                reply = "<html><body><h1>Takara campaign</h1><p>Claim a takara on the map to take part.</p></body></html>";
                break;
            case "/checkStatus":
                List<String> claimedBy = claims.get(q.get("address"));
                reply = gson.toJson(Collections.singletonMap("message", claimedBy == null
                        ? q.get("address") + " has claimed no takara yet."
                        : q.get("address") + " claimed " + String.join(", ", claimedBy) + "."));
                break;
            default:
                return null;
        }
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    Map<String, Object> balance(String address) {
        Map<String, Object> balance = balances.get(address);
        if (balance == null) {
            balance = new HashMap<String, Object>();
            for (String name : BALANCES) {
                balance.put(name, 0.0);
            }
            balance.put("token", "notset");
        }
        return balance;
    }

    String encrypt(String plain, String key) throws CryptorException {
        return Base64.getEncoder().encodeToString(cryptor.encryptData(plain.getBytes(StandardCharsets.UTF_8), key.toCharArray()));
    }

    String decrypt(String encrypted, String key) throws CryptorException {
        return new String(cryptor.decryptData(Base64.getMimeDecoder().decode(encrypted), key.toCharArray()), StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String s) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
