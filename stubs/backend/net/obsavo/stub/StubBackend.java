// Stub backend: stands in for the app's servers (aliexpress.php, api.php, json.php, products.php),
// which can't be had here. It serves them over TLS on 127.0.0.1:443 for every host name the app
// uses (a hosts file given to the JVM points those names here), from its own data file: balances
// are computed from each user's purchases and payments, lists are paged, searched, filtered by
// category position and sorted, and logins are checked or registered in memory.
package net.obsavo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubBackend {

    static final int PAGE_SIZE = 5;
    final JSONObject data;

    StubBackend(JSONObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        StubBackend backend = new StubBackend(new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)));
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("stub backend listening on https://127.0.0.1:443");
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
        q.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        JSONObject answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), q);
        } catch (JSONException | NumberFormatException e) {
            answer = error("Неверный запрос: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static Map<String, String> params(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null) return map;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    synchronized JSONObject answer(String path, Map<String, String> q) throws JSONException {
        switch (path) {
            case "/aliexpress.php":
                return new JSONObject().put("items", new JSONArray().put(data.getJSONObject("app")));
            case "/api.php":
                return api(q);
            case "/json.php":
                return q.containsKey("promocode") ? promocodes(q) : shops(q);
            case "/products.php":
                return q.containsKey("activate_cashback") ? activation(q) : products(q);
            default:
                return error("Нет такой страницы");
        }
    }

    JSONObject api(Map<String, String> q) throws JSONException {
        if (q.containsKey("login")) return login(q);
        JSONObject user = find(data.getJSONArray("users"), "id_user", q.get("id_user"));
        if (user == null || !user.getString("token").equals(q.get("token"))) {
            return error("Неверный токен, войдите снова");
        }
        if (q.containsKey("buys")) {
            return new JSONObject().put("info", page(list(user.getJSONArray("buys")), int0(q, "page")));
        }
        if (q.containsKey("payments")) {
            JSONArray items = page(list(user.getJSONArray("payments")), int0(q, "page"));
            for (int i = 0; i < items.length(); i++) items.getJSONObject(i).put("id_user", user.getString("id_user"));
            return new JSONObject().put("items", items);
        }
        return new JSONObject().put("info", info(user));
    }

    JSONObject info(JSONObject user) throws JSONException {
        double credited = 0, hold = 0, paid = 0, activeMoney = 0;
        int active = 0;
        JSONArray buys = user.getJSONArray("buys");
        for (int i = 0; i < buys.length(); i++) {
            JSONObject buy = buys.getJSONObject(i);
            String status = buy.getString("status_approve");
            if (status.equals("1")) credited += buy.getDouble("open_commission");
            if (status.equals("0")) hold += buy.getDouble("open_commission");
        }
        JSONArray payments = user.getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            if (payment.getString("status").equals("В обработке")) {
                active++;
                activeMoney += payment.getDouble("money");
            } else {
                paid += payment.getDouble("money");
            }
        }
        return new JSONObject()
                .put("name_first", user.getString("name_first"))
                .put("name_last", user.getString("name_last"))
                .put("balance", money(credited - paid - activeMoney))
                .put("balance_hold", money(hold))
                .put("balance_ref", user.getString("balance_ref"))
                .put("count_buy", String.valueOf(buys.length()))
                .put("count_pay", String.valueOf(payments.length()))
                .put("count_pay_money", money(paid))
                .put("active_payments", active)
                .put("s_active_payments", active == 0 ? "Выплат в обработке нет"
                        : "В обработке выплат: <b>" + active + "</b> на сумму <b>" + money(activeMoney) + " руб.</b>");
    }

    JSONObject login(Map<String, String> q) throws JSONException {
        String email = q.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        String pass = q.getOrDefault("pass", "");
        if (email.isEmpty() || pass.isEmpty()) return error("Введите email и пароль");
        JSONArray users = data.getJSONArray("users");
        JSONObject user = find(users, "email", email);
        if (user == null) {
            int next = 1;
            for (int i = 0; i < users.length(); i++) next = Math.max(next, users.getJSONObject(i).getInt("id_user") + 1);
            user = new JSONObject().put("id_user", String.valueOf(next)).put("email", email).put("pass", pass)
                    .put("token", UUID.randomUUID().toString()).put("name_first", "").put("name_last", "")
                    .put("balance_ref", "0.00").put("referrer", q.getOrDefault("referrer", ""))
                    .put("push_token", q.getOrDefault("push_token", ""))
                    .put("buys", new JSONArray()).put("payments", new JSONArray());
            users.put(user);
        } else if (!user.getString("pass").equals(pass)) {
            return error("Неверный пароль");
        }
        return new JSONObject().put("info", new JSONObject().put("id_user", user.getString("id_user")).put("token", user.getString("token")));
    }

    JSONObject shops(Map<String, String> q) throws JSONException {
        JSONObject codes = data.getJSONObject("promocodes");
        List<JSONObject> shops = filter(list(data.getJSONArray("shops")), q);
        JSONArray items = page(shops, int0(q, "page") - 1);
        for (int i = 0; i < items.length(); i++) {
            JSONObject shop = items.getJSONObject(i);
            JSONArray offerCodes = codes.optJSONArray(shop.getString("id_offer"));
            shop.put("count_promo", String.valueOf(offerCodes == null ? 0 : offerCodes.length()));
        }
        return new JSONObject().put("items", items).put("categories", data.getJSONArray("shop_categories"));
    }

    JSONObject promocodes(Map<String, String> q) throws JSONException {
        JSONArray codes = data.getJSONObject("promocodes").optJSONArray(q.getOrDefault("id_offer", ""));
        return new JSONObject().put("items", codes == null ? new JSONArray() : codes);
    }

    JSONObject products(Map<String, String> q) throws JSONException {
        JSONArray categories = data.getJSONArray("product_categories");
        List<JSONObject> products = filter(list(data.getJSONArray("products")), q);
        String order = q.getOrDefault("order_by", "random");
        Comparator<JSONObject> by = null;
        if (order.equals("popular")) by = Comparator.comparingInt((JSONObject p) -> p.optInt("count_buys")).reversed();
        if (order.equals("low")) by = Comparator.comparingDouble((JSONObject p) -> p.optDouble("price"));
        if (order.equals("high")) by = Comparator.comparingDouble((JSONObject p) -> p.optDouble("price")).reversed();
        if (by == null) Collections.shuffle(products);
        else products.sort(by);
        JSONArray items = page(products, int0(q, "page"));
        for (int i = 0; i < items.length(); i++) {
            JSONObject product = items.getJSONObject(i);
            product.put("name_category", categories.getJSONObject(product.getInt("id_category") - 1).getString("name"));
        }
        return new JSONObject().put("items", items).put("categories", categories);
    }

    JSONObject activation(Map<String, String> q) throws JSONException {
        JSONObject user = find(data.getJSONArray("users"), "id_user", q.get("id_user"));
        if (user == null) return error("Пользователь не найден");
        String url = data.getString("activation_url").replace("_id_user_", user.getString("id_user"));
        return new JSONObject().put("result", new JSONObject().put("url", url));
    }

    /** Keeps the rows of category position K (0 = all) whose name holds the search, in any case. */
    static List<JSONObject> filter(List<JSONObject> rows, Map<String, String> q) {
        String category = q.getOrDefault("id_category", "0");
        String search = q.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject row : rows) {
            boolean inCategory = category.equals("0") || category.equals(row.optString("id_category"));
            if (inCategory && row.optString("name").toLowerCase(Locale.ROOT).contains(search)) kept.add(row);
        }
        return kept;
    }

    static JSONArray page(List<JSONObject> rows, int page) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = Math.max(page, 0) * PAGE_SIZE; i < rows.size() && i < (Math.max(page, 0) + 1) * PAGE_SIZE; i++) {
            out.put(new JSONObject(rows.get(i).toString()));
        }
        return out;
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) return array.getJSONObject(i);
        }
        return null;
    }

    static int int0(Map<String, String> q, String key) {
        String value = q.getOrDefault(key, "");
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    static JSONObject error(String message) {
        return new JSONObject(Collections.singletonMap("error", message));
    }
}
