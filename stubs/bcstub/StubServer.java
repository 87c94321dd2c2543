package bcstub;

import com.bc.bc_abookn.kisa;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the school's servers that the app talks to, on one local port: the main school
 * server under /main/, the consultation server under /consult/ and /consultd/, and the roll/chat
 * server under /roll/. It keeps its data in memory, seeded from data.json beside this file, and
 * answers from what it holds and what it receives. Encrypted fields use the app's own kisa.
 */
public class StubServer {

    /** An endpoint answers a JSONObject, sent encrypted, or a String, sent as it is. */
    interface Endpoint {
        Object handle(Request request) throws Exception;
    }

    /** One request: its form fields, the decrypted JSON of its "ikey"/"key" field and its session user. */
    static class Request {
        Map<String, String> form = new HashMap<>();
        JSONObject json = new JSONObject();
        String user;
        String setCookie;
    }

    final kisa cipher = new kisa();
    final HttpServer server;
    final Map<String, Endpoint> endpoints = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();

    final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    final JSONArray categories;
    final Map<Integer, JSONObject> consults = new LinkedHashMap<>();
    /** Per consultation: its result rows (c_add_result_list) and its images (c_save_img). */
    final Map<Integer, List<JSONObject>> results = new HashMap<>(), images = new HashMap<>();
    int nextConsult = 1;

    public StubServer(int port) throws IOException, JSONException {
        JSONObject data = new JSONObject(read(StubServer.class.getResourceAsStream("/bcstub/data.json")));
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            accounts.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        categories = data.getJSONArray("categories");
        list = data.getJSONArray("consults");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            String day = dayFromToday(c.getInt("day"));
            addConsult(c.getString("cs"), c.getString("ct"), day + c.getString("start"), day + c.getString("end"), c.getJSONArray("categories"));
        }
        registerMain();
        registerConsult();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(Integer.getInteger("stub.port", 18080));
        stub.start();
        System.out.println("stub server on 127.0.0.1:" + stub.server.getAddress().getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- the main school server (/main/) ----

    void registerMain() {
        endpoints.put("main/e_d_new/simple_login", r -> {
            JSONObject account = accounts.get(r.json.optString("userid"));
            JSONObject xidedu = new JSONObject();
            if (account == null || !account.getString("pass").equals(r.json.optString("userpw"))) {
                xidedu.put("xmsg", "NoLogin");
            } else {
                xidedu.put("xmsg", "Ok").put("xname", account.getString("name"))
                        .put("xgubun", account.getString("gubun")).put("xsgubun", account.getString("type"));
            }
            return new JSONObject().put("xidedu", xidedu);
        });
    }

    // ---- the consultation server (/consult/, /consultd/) ----

    void registerConsult() {
        consult("b_login", false, r -> {
            JSONObject account = accounts.get(r.json.optString("userid"));
            if (account == null || !account.getString("pass").equals(r.json.optString("usernm"))) {
                return base("NoLogin");
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, account.getString("id"));
            r.setCookie = "SDSESSION=" + token + "; Path=/";
            return base("OK").put("user", new JSONObject().put("userid", account.getString("id")).put("usernm", account.getString("name")))
                    .put("result", new JSONObject().put("HK_list", account.getJSONArray("hk")));
        });
        consult("c_category_list_nosession", false, r -> {
            JSONArray result = new JSONArray();
            for (int i = 0; i < categories.length(); i++) {
                if (categories.getJSONObject(i).getString("category_gb").equals(r.json.optString("category_gb"))) {
                    result.put(categories.getJSONObject(i));
                }
            }
            return base("Ok").put("result", result);
        });
        consult("c_consult_list", true, r -> {
            String gubun = r.json.getString("gubun"), from = r.json.getString("s_date"), to = r.json.getString("e_date");
            String now = now();
            JSONArray result = new JSONArray();
            for (JSONObject c : consults.values()) {
                String start = c.getString("c_sd");
                if (!takesPart(c, r.json.getString("user_id")) || start.compareTo(from) < 0 || start.compareTo(to) > 0) continue;
                if (gubun.equals("COMPLETE") && c.getString("c_ed").compareTo(now) > 0) continue;
                result.put(withResults(c));
            }
            return base("Ok").put("result", result);
        });
        consult("c_del_consult", true, r -> {
            JSONObject c = consults.get(r.json.getInt("cc_num"));
            if (c == null || !c.getJSONArray("counselor_inf").getJSONObject(0).getString("cs_id").equals(r.user)) {
                return base("NoAuth");
            }
            consults.remove(r.json.getInt("cc_num"));
            return base("Ok");
        });
        consult("c_add_streaming_cd", true, r -> {
            JSONObject c = consults.get(r.json.getInt("cc_num"));
            if (c == null) return base("NoData");
            c.put("streaming_cd", r.json.getString("streaming_cd"));
            return base("Ok");
        });
    }

    /** Registers an endpoint under both consultation base paths; with session, it needs b_login's cookie. */
    void consult(String name, boolean session, Endpoint endpoint) {
        Endpoint e = session ? r -> r.user == null ? base("NoAuth") : endpoint.handle(r) : endpoint;
        endpoints.put("consult/" + name, e);
        endpoints.put("consultd/" + name, e);
    }

    // ---- the data ----

    /** Stores a consultation between a counselor and a client; times are yyyyMMddHHmmss. */
    public synchronized JSONObject addConsult(String counselor, String client, String start, String end, JSONArray categoryNums) throws JSONException {
        int num = nextConsult++;
        JSONObject c = new JSONObject().put("cc_num", String.valueOf(num)).put("valid_yn", "Y")
                .put("category_nums", categoryNums).put("c_sd", start).put("c_ed", end)
                .put("r_sd", JSONObject.NULL).put("r_ed", JSONObject.NULL).put("streaming_cd", JSONObject.NULL)
                .put("counselor_inf", new JSONArray().put(new JSONObject().put("cs_id", counselor).put("cs_nm", name(counselor))))
                .put("client_inf", new JSONArray().put(new JSONObject().put("ct_id", client).put("ct_nm", name(client))));
        consults.put(num, c);
        return c;
    }

    public synchronized JSONObject consult(int num) {
        return consults.get(num);
    }

    /** The consultation as the lists read it: with the writers of its results and the ids of its images. */
    JSONObject withResults(JSONObject c) throws JSONException {
        JSONObject view = new JSONObject(c.toString());
        JSONArray writers = new JSONArray();
        for (JSONObject row : rows(results, c.getInt("cc_num"))) writers.put(new JSONObject().put("writer_id", row.getString("writer")));
        view.put("consult_result", writers);
        JSONArray ids = new JSONArray();
        for (JSONObject img : rows(images, c.getInt("cc_num"))) ids.put(new JSONObject().put("cimg_num", img.getInt("cimg_num")));
        if (ids.length() > 0) view.put("image", ids);
        return view;
    }

    static List<JSONObject> rows(Map<Integer, List<JSONObject>> table, int num) {
        return table.computeIfAbsent(num, k -> new ArrayList<>());
    }

    String name(String id) throws JSONException {
        return accounts.containsKey(id) ? accounts.get(id).getString("name") : id;
    }

    static boolean takesPart(JSONObject c, String user) throws JSONException {
        return c.getJSONArray("counselor_inf").getJSONObject(0).getString("cs_id").equals(user)
                || c.getJSONArray("client_inf").getJSONObject(0).getString("ct_id").equals(user);
    }

    static JSONObject base(String msg) throws JSONException {
        return new JSONObject().put("base", new JSONObject().put("msg", msg));
    }

    static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(Calendar.getInstance().getTime());
    }

    public static String dayFromToday(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(cal.getTime());
    }

    // ---- HTTP ----

    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Endpoint endpoint = endpoints.get(path);
        int status = 200;
        String body;
        Request request = new Request();
        try {
            String form = read(exchange.getRequestBody());
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) request.form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String key = request.form.containsKey("ikey") ? request.form.get("ikey") : request.form.get("key");
            String plain = key == null ? "" : cipher.sdecrypt(key);
            if (plain.startsWith("{")) request.json = new JSONObject(plain);
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookies != null) {
                for (String cookie : cookies.split(";\\s*")) {
                    if (cookie.startsWith("SDSESSION=")) request.user = sessions.get(cookie.substring(10));
                }
            }
            if (endpoint == null) {
                status = 404;
                body = "no such path";
            } else {
                Object reply;
                synchronized (this) {
                    reply = endpoint.handle(request);
                }
                body = reply instanceof JSONObject ? cipher.sencrypt(reply.toString()) : String.valueOf(reply);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        if (request.setCookie != null) exchange.getResponseHeaders().add("Set-Cookie", request.setCookie);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
