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
import java.util.Base64;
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
    public final Map<String, Endpoint> endpoints = new HashMap<>();
    public final Map<String, String> sessions = new HashMap<>();

    final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    final JSONArray categories, students, attendance;
    final Map<Integer, JSONObject> consults = new LinkedHashMap<>();
    /** Per consultation: its result rows (c_add_result_list), its images (c_save_img) and its room's in/out log. */
    public final Map<Integer, List<JSONObject>> results = new HashMap<>(), images = new HashMap<>(), logs = new HashMap<>();
    /** The main school server's attendance and step reports, per account. */
    public final Map<String, List<JSONObject>> reports = new HashMap<>();
    /** The roll/chat server's notes, each between a writer and a partner. */
    public final List<JSONObject> notes = new ArrayList<>();
    int nextConsult = 1, nextImage = 1, nextResult = 1, nextNote = 1;

    public StubServer(int port) throws IOException, JSONException {
        JSONObject data = new JSONObject(read(StubServer.class.getResourceAsStream("/bcstub/data.json")));
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            accounts.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        categories = data.getJSONArray("categories");
        students = data.getJSONArray("students");
        attendance = data.getJSONArray("attendance");
        list = data.getJSONArray("consults");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            String day = dayFromToday(c.getInt("day"));
            addConsult(c.getString("cs"), c.getString("ct"), day + c.getString("start"), day + c.getString("end"), c.getJSONArray("categories"));
        }
        registerMain();
        registerConsult();
        registerRoll();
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
        endpoints.put("main/nos/saveresearchresult", r -> {
            // nos_param2 is KIND-<encrypted "account:…" or "account-…">-number, as the school records attendance and steps
            String[] parts = r.form.get("nos_param2").split("-");
            String account = cipher.sdecrypt(parts[1]).split("[:-]")[0];
            reports.computeIfAbsent(account, k -> new ArrayList<>()).add(new JSONObject().put("nos_param1", r.form.get("nos_param1"))
                    .put("nos_param2", r.form.get("nos_param2")).put("kind", parts[0]).put("value", cipher.sdecrypt(parts[1])));
            return "Ok";
        });
        endpoints.put("main/e_d_new/simple_chulseokbu_kind", r -> {
            String subjects = r.json.getJSONArray("dridList").toString();
            JSONArray result = new JSONArray();
            for (int i = 0; i < attendance.length(); i++) {
                JSONObject a = attendance.getJSONObject(i), st = student(a.getString("id"));
                if (!subjects.contains("\"" + a.getString("scode") + "\"") || st == null) continue;
                result.put(new JSONObject().put("SUGANG_STUDENT_NAME", st.getString("name")).put("SUGANG_DEPARTMENT_NAME", st.getString("dept"))
                        .put("SUGANG_STUDENT_ID", st.getString("id")).put("SUGANG_DEPARTMENT_CODE", st.getString("dept_c")).put("HAK", st.getString("grd"))
                        .put("ATTEND", a.getString("attend")).put("LATE", a.getString("late")).put("GONG", a.getString("gong")).put("NONE", a.getString("none"))
                        .put("ABSENT", a.getString("absent")).put("T_COUNT", a.getString("t_count")).put("EARLY", a.getString("early")));
            }
            return new JSONObject().put("xidedu", new JSONObject().put("xmsg", "Ok")).put("result", result);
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
                if (gubun.equals("COMPLETE") && !c.isNull("c_ed") && c.getString("c_ed").compareTo(now) > 0) continue;
                result.put(withResults(c));
            }
            return base("Ok").put("result", result);
        });
        consult("c_open_consult", true, r -> {
            String counselor = r.json.getJSONArray("counselor_id").getString(0), client = r.json.getJSONArray("client_id").getString(0);
            String start = r.json.getString("s_date"), end = r.json.getString("e_date");
            for (JSONObject c : consults.values()) {
                boolean overlaps = c.getString("c_sd").compareTo(end) < 0 && c.getString("c_ed").compareTo(start) > 0;
                if (overlaps && (takesPart(c, counselor) || takesPart(c, client))) {
                    return new JSONObject().put("base", new JSONObject().put("msg", "Fail").put("msg_str", "Already Exist"));
                }
            }
            JSONObject c = addConsult(counselor, client, start, end, r.json.getJSONArray("category")).put("etc_1", r.json.optString("sync_yn"));
            return base("Ok").put("result", c);
        });
        consult("c_search_user", true, r -> {
            String text = r.json.optString("user");
            if (text.length() < 2) return base("ParamError");
            JSONArray result = new JSONArray();
            for (int i = 0; i < students.length(); i++) {
                JSONObject st = students.getJSONObject(i);
                if (!st.getString("id").contains(text) && !st.getString("name").contains(text)) continue;
                JSONObject u = new JSONObject().put("cu_num", String.valueOf(i + 1)).put("c_id", st.getString("id")).put("c_nm", st.getString("name"))
                        .put("u_gb", st.getString("gb")).put("u_grd", st.getString("grd")).put("u_status", st.getString("status"))
                        .put("etc_1", "").put("etc_2", "").put("valid_yn", "Y").put("sync_yn", "Y");
                for (int n = 1; n <= 4; n++) u.put("u_dept" + n, n == 3 ? st.getString("dept_c") : "").put("u_dept" + n + "_nm", n == 3 ? st.getString("dept") : "");
                result.put(u);
            }
            return base("Ok").put("result", result);
        });
        consult("e_a_dept_grade_status", true, r -> {
            JSONArray result = new JSONArray();
            List<String> seen = new ArrayList<>();
            for (int i = 0; i < students.length(); i++) {
                JSONObject st = students.getJSONObject(i);
                if (seen.contains(st.getString("dept_c") + st.getString("status_c") + st.getString("grd"))) continue;
                seen.add(st.getString("dept_c") + st.getString("status_c") + st.getString("grd"));
                result.put(studentKeys(r, st, "HK_Y", "HK_S", "U_CAMPUS", "U_CAMPUS_C", "U_DAEHAK", "U_DAEHAK_C", "U_DEPT", "U_DEPT_C", "U_MAJOR", "U_MAJOR_C",
                        "U_GB", "U_GB_C", "U_STATUS", "U_STATUS_C", "U_GRD", "U_CLS", "U_JIK", "U_JIK_C", "U_DN"));
            }
            return base("OK").put("result", result);
        });
        consult("e_a_student_list", true, r -> {
            JSONArray result = new JSONArray();
            for (int i = 0; i < students.length(); i++) {
                JSONObject st = students.getJSONObject(i);
                if (!st.getString("grd").equals(r.json.optString("grd")) || !st.getString("status_c").equals(r.json.optString("status_c"))
                        || (r.json.has("dept") && !st.getString("dept_c").equals(r.json.getString("dept")))) continue;
                result.put(studentKeys(r, st, "EU_NUM", "HK_Y", "HK_S", "U_NM", "M_ID", "U_CAMPUS", "U_CAMPUS_C", "U_DAEHAK", "U_DAEHAK_C", "U_DEPT_C",
                        "U_DEPT", "U_MAJOR", "U_MAJOR_C", "U_DN", "U_GRD", "U_CLS", "U_GB", "U_GB_C", "U_JIK", "U_JIK_C", "U_STATUS", "U_STATUS_C",
                        "U_CHG_DATE", "U_BOJIK", "U_JIDO", "U_BIRTH", "U_PH", "U_EM", "U_SEX", "U_SEX_C", "U_NA", "U_NA_C", "U_PT", "U_SS", "U_SG_CNT",
                        "U_PRE_CHULMI_CNT", "U_CHULMI_CNT", "U_ETC_1", "U_ETC_2", "U_ETC_3", "U_ETC_4", "U_ETC_5", "E_U_I_T", "JIDO_NAME"));
            }
            return base("OK").put("result", result);
        });
        consult("c_log_in_out", true, r -> {
            JSONObject c = consults.get(r.json.getInt("cc_num"));
            if (c == null) return base("NoData");
            boolean counselor = c.getJSONArray("counselor_inf").getJSONObject(0).getString("cs_id").equals(r.user);
            List<JSONObject> log = rows(logs, r.json.getInt("cc_num"));
            log.add(new JSONObject().put("cc_num", c.getString("cc_num")).put("log_num", String.valueOf(log.size() + 1)).put("u_id", r.user)
                    .put("gubun", r.json.getString("gubun")).put("dvc_gb", r.json.optString("client_gubun")).put("user_gb", counselor ? "cs" : "ct")
                    .put("i_time", now()).put("etc_1", "").put("etc_2", ""));
            return base("Ok");
        });
        consult("c_get_log_in_out", true, r -> base("Ok").put("result", new JSONArray(rows(logs, r.json.getInt("cc_num")))));
        consult("c_extend_consult", true, r -> {
            JSONObject c = consults.get(r.json.getInt("cc_num"));
            if (c == null) return base("NoData");
            String end = r.json.getString("e_time");
            for (JSONObject other : consults.values()) {
                boolean shared = takesPart(other, c.getJSONArray("counselor_inf").getJSONObject(0).getString("cs_id"))
                        || takesPart(other, c.getJSONArray("client_inf").getJSONObject(0).getString("ct_id"));
                if (other != c && shared && other.getString("c_sd").compareTo(end) < 0 && other.getString("c_ed").compareTo(c.getString("c_ed")) > 0) {
                    return new JSONObject().put("base", new JSONObject().put("msg", "Fail").put("msg_str", "Already Exist"));
                }
            }
            c.put("c_ed", end);
            return base("Ok");
        });
        consult("c_save_img", true, r -> {
            List<JSONObject> imgs = rows(images, Integer.parseInt(r.form.get("cc_num")));
            imgs.add(new JSONObject().put("cimg_num", nextImage++).put("user_id", r.form.get("user_id")).put("gubun", r.form.get("gubun")).put("data", r.form.get("file")).put("time", now()));
            return base("Ok");
        });
        consult("get_consult_inf", true, r -> {
            JSONObject c = consults.get(r.json.getInt("cc_num"));
            if (c == null) return base("NoData");
            return base("Ok").put("result", new JSONObject().put("cc_num", c.getString("cc_num")).put("r_sd", c.get("r_sd")).put("r_ed", c.get("r_ed")));
        });
        consult("c_add_rd", true, r -> {
            JSONObject c = consults.get(r.json.getInt("cc_num"));
            if (c == null) return base("NoData");
            String key = r.json.getString("gubun").equals("START") ? "r_sd" : "r_ed";
            c.put(key, r.json.getString("real_t"));
            return base("Ok").put("result", new JSONObject().put(key, r.json.getString("real_t")));
        });
        consult("c_result_list", true, r -> base("Ok").put("result", new JSONArray(rows(results, r.json.getInt("cc_num")))));
        consult("c_add_result_list", true, r -> {
            JSONObject c = consults.get(r.json.getInt("cc_num"));
            if (c == null) return base("NoData");
            boolean counselor = c.getJSONArray("counselor_inf").getJSONObject(0).getString("cs_id").equals(r.user);
            List<JSONObject> stored = rows(results, r.json.getInt("cc_num"));
            JSONArray saved = new JSONArray(), sent = r.json.getJSONArray("param_arr");
            for (int i = 0; i < sent.length(); i++) {
                JSONObject in = sent.getJSONObject(i), row = null;
                for (JSONObject old : stored) {
                    if (old.getString("ccr_num").equals(in.getString("ccr_num")) && old.getString("writer_id").equals(r.user)) row = old;
                }
                if (row == null) {
                    row = new JSONObject().put("ccr_num", String.valueOf(nextResult++)).put("cc_num", c.getString("cc_num"))
                            .put("writer_gb", counselor ? "counselor" : "client").put("writer_id", r.user).put("writer_nm", name(r.user))
                            .put("target_id", in.getString("target_id")).put("target_nm", in.getString("target_id").equals("0") ? "" : name(in.getString("target_id")))
                            .put("r_gb", in.getString("r_gb")).put("r_ord", String.valueOf(stored.size() + 1)).put("etc_1", "").put("etc_2", "").put("etc_3", "")
                            .put("r_i_time", now());
                    stored.add(row);
                }
                row.put("consult_r", in.optString("consult_r")).put("r_open_yn", in.getString("r_open_yn"))
                        .put("r_target_open_yn", in.getString("r_target_open_yn")).put("r_u_time", now());
                saved.put(row);
            }
            return base("Ok").put("result", saved);
        });
        consult("c_get_img_jquery_a", true, r -> {
            JSONArray result = new JSONArray();
            for (List<JSONObject> imgs : images.values()) {
                for (JSONObject img : imgs) {
                    if (img.getInt("cimg_num") == r.json.getInt("cimg_num")) {
                        result.put(new JSONObject().put("cimg_num", img.getInt("cimg_num")).put("image", img.getString("data"))
                                .put("img_i_time", img.optString("time")).put("image_nm", "c_and_" + img.getString("gubun") + img.getInt("cimg_num")));
                    }
                }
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

    // ---- the roll/chat server (/roll/): every field and the reply are encrypted ----

    void registerRoll() {
        endpoints.put("roll/rb_post.php", r -> {
            Map<String, String> f = decrypted(r.form);
            JSONObject account = signedIn(f);
            if (account == null) return new JSONObject().put("xidedu", new JSONObject().put("xmsg", "NoLogin").put("duserid", ""));
            addNote(account.getString("id"), f.get("id0"), f.get("duser_ne"));
            return new JSONObject().put("xidedu", new JSONObject().put("xmsg", "Ok"));
        });
        endpoints.put("roll/rb_ps_list.php", r -> {
            Map<String, String> f = decrypted(r.form);
            JSONObject account = signedIn(f);
            if (account == null) return new JSONObject().put("xidedu", new JSONObject().put("xmsg", "NoLogin").put("duserid", ""));
            String me = account.getString("id"), partner = f.get("duserid");
            for (JSONObject note : notes) { // a notice number names its conversation
                if (note.getString("NOTICE_NUM").equals(f.get("dnoticenum"))) {
                    partner = note.getString("NOITCE_WRITEUSER").equals(me) ? note.getString("to") : note.getString("NOITCE_WRITEUSER");
                }
            }
            JSONArray list = new JSONArray();
            for (JSONObject note : notes) {
                String from = note.getString("NOITCE_WRITEUSER"), to = note.getString("to");
                if ((from.equals(me) && to.equals(partner)) || (from.equals(partner) && to.equals(me))) list.put(note);
            }
            return new JSONObject().put("xidedu", new JSONObject().put("xmsg", "Ok").put("duserid", partner).put("mcount", String.valueOf(list.length())))
                    .put("xpslist", list);
        });
    }

    Map<String, String> decrypted(Map<String, String> form) throws Exception {
        Map<String, String> plain = new HashMap<>();
        for (Map.Entry<String, String> e : form.entrySet()) plain.put(e.getKey(), cipher.sdecrypt(e.getValue()));
        return plain;
    }

    JSONObject signedIn(Map<String, String> f) throws JSONException {
        JSONObject account = accounts.get(f.get("duser_id"));
        return account != null && account.getString("pass").equals(f.get("duser_pw")) ? account : null;
    }

    /** Stores a note of one conversation and answers its notice number. */
    public synchronized String addNote(String from, String to, String text) throws JSONException {
        String num = String.valueOf(nextNote++);
        notes.add(new JSONObject().put("NOTICE_NUM", num).put("NOITCE_WRITEUSER", from).put("NOTICE_WRITENAME", name(from))
                .put("NOTICE_CONTENTS", text).put("NOTICE_WRITETIME", now()).put("to", to));
        return num;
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

    JSONObject student(String id) throws JSONException {
        for (int i = 0; i < students.length(); i++) {
            if (students.getJSONObject(i).getString("id").equals(id)) return students.getJSONObject(i);
        }
        return null;
    }

    /** A student row under the school's key names; keys the stand-in has no data for are "". */
    static JSONObject studentKeys(Request r, JSONObject st, String... keys) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : keys) row.put(key, "");
        return row.put("HK_Y", r.json.optString("hk_y")).put("HK_S", r.json.optString("hk_s")).put("M_ID", st.getString("id")).put("U_NM", st.getString("name"))
                .put("U_DEPT", st.getString("dept")).put("U_DEPT_C", st.getString("dept_c")).put("U_GRD", st.getString("grd"))
                .put("U_STATUS", st.getString("status")).put("U_STATUS_C", st.getString("status_c")).put("U_GB", st.getString("gb"))
                .put("U_PRE_CHULMI_CNT", st.getString("pre_chulmi")).put("U_CHULMI_CNT", st.getString("chulmi"));
    }

    /** The consultation as the lists read it: with the writers of its results and the ids of its images. */
    JSONObject withResults(JSONObject c) throws JSONException {
        JSONObject view = new JSONObject(c.toString());
        JSONArray writers = new JSONArray();
        for (JSONObject row : rows(results, c.getInt("cc_num"))) writers.put(new JSONObject().put("writer_id", row.getString("writer_id")));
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

    /** A reply's base: its msg, and the msg_str that the app reads on every refusal. */
    static JSONObject base(String msg) throws JSONException {
        return new JSONObject().put("base", new JSONObject().put("msg", msg).put("msg_str", ""));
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
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String form = new String(readBytes(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            if (type.startsWith("multipart/form-data")) {
                // each part's bytes stay as ISO-8859-1 chars; text fields are read back as UTF-8
                for (String part : form.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
                    int head = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
                    if (head < 0 || name < 0 || name > head) continue;
                    String value = part.substring(head + 4, part.length() - 2);
                    boolean file = part.substring(0, head).contains("filename=");
                    request.form.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                            file ? Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.ISO_8859_1)) : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            } else {
                for (String pair : form.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) request.form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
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
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
