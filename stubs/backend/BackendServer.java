// Replacement for the ride service's backend and its outside services (zip-code lookup, Google Directions, Google Geocoding): one JDK-only HTTP server.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Serves every path the app builds from host_url (http://localhost:8765/), plus the three outside
 * services under /zip/v1/cep/, /maps/api/directions/json and /maps/api/geocode/json, from
 * in-memory state seeded by stubs/backend/data/. Extra endpoints for tests: rider/request,
 * rider/cancel, rider/status and admin/providerstate (see README).
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = 8765;
    private static final String[] STATUSES = {"APROVADO", "REJEITADO", "EM_ANALISE", "SUSPENSO"};
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static BackendServer running;

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final Path uploads;
    private final Map<String, Object> config;
    private final List<Object> zips, addresses;
    private final Map<Integer, Provider> providers = new LinkedHashMap<>();
    private final Map<Integer, Ride> rides = new LinkedHashMap<>();
    private int nextProvider = 1, nextRide = 1;

    static final class Provider {
        int id, active, totalReferrals;
        String token = "", password = "", status = "APROVADO", referralCode = "";
        boolean referralDone;
        double balance, lat = Double.NaN, lng = Double.NaN;
        final Map<String, String> f = new LinkedHashMap<>();
    }

    static final class Ride {
        int id, typeId, categoryId, paymentType, wanted, offeredTo, provider;
        int cancelled, providerStarted, arrived, started, completed, rated, received;
        String name, phone, rating, srcAddress, destAddress, cancelReason = "", comment = "";
        double lat, lng, destLat, destLng, km, givenRating;
        long offeredAt, startMs, endMs;
        final Set<Integer> declined = new HashSet<>();
        final List<double[]> points = new ArrayList<>();
        Map<String, Object> bill;
    }

    /** A request's query, form and multipart fields; files keep their bytes. */
    static final class Params {
        final Map<String, String> v = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new LinkedHashMap<>();

        String get(String k) { String s = v.get(k); return s == null ? "" : s.trim(); }
    }

    record Reply(int status, String type, byte[] body) {}

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Backend replacement listening on " + running.base);
    }

    public static synchronized void start(int port) {
        stop();
        try {
            running = new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.pool.shutdownNow();
            running = null;
        }
    }

    @SuppressWarnings("unchecked")
    private BackendServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Path data = Paths.get(System.getProperty("backend.data", "stubs/backend/data"));
        config = (Map<String, Object>) Json.parse(Files.readString(data.resolve("config.json")));
        zips = list(map(Json.parse(Files.readString(data.resolve("zipcodes.json")))).get("zipcodes"));
        addresses = list(map(Json.parse(Files.readString(data.resolve("addresses.json")))).get("addresses"));
        uploads = Files.createTempDirectory("backend-uploads");
        base = "http://localhost:" + port + "/";
        for (Object o : list(config.get("providers"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            Provider p = newProvider();
            for (Map.Entry<String, Object> e : m.entrySet()) p.f.put(e.getKey(), String.valueOf(e.getValue()));
            p.password = str(m.get("password"));
            p.f.remove("password");
            p.status = m.containsKey("status_id") ? str(m.get("status_id")) : p.status;
            p.f.put("login_by", "manual");
            p.f.put("picture", base + "uploads/provider_" + p.id + ".png");
            setReferralCode(p);
            if (m.get("latitude") instanceof Number) {
                p.lat = num(m.get("latitude"));
                p.lng = num(m.get("longitude"));
            }
        }
        pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(pool);
        http.start();
    }

    // ---------------------------------------------------------------- transport

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Params p = new Params();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) parseMultipart(body, ct, p);
            else parseForm(new String(body, StandardCharsets.UTF_8), p);
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            reply = route(path, p);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(fail(500, "Erro interno: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static void parseForm(String s, Params p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            p.v.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Lenient multipart/form-data: any part order, CRLF or LF line ends, text parts read as UTF-8. */
    private static void parseMultipart(byte[] body, String contentType, Params p) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return;
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            if (part.startsWith("--")) break;
            int sep = part.indexOf("\r\n\r\n"), skip = 4;
            if (sep < 0) { sep = part.indexOf("\n\n"); skip = 2; }
            if (sep < 0) continue;
            String headers = part.substring(0, sep);
            String content = part.substring(sep + skip);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            else if (content.endsWith("\n")) content = content.substring(0, content.length() - 1);
            String name = headerParam(headers, "name");
            if (name == null) continue;
            String fileName = headerParam(headers, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fileName != null) {
                p.files.put(name.toLowerCase(Locale.ROOT), bytes);
                p.fileNames.put(name.toLowerCase(Locale.ROOT), fileName);
            } else {
                p.v.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String headerParam(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static Reply json(Map<String, Object> m) {
        return new Reply(200, "application/json; charset=utf-8", Json.write(m).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Map<String, Object> m) {
        Map<String, Object> r = obj("success", true);
        r.putAll(m);
        return r;
    }

    private static Map<String, Object> fail(int code, String msg) {
        // An empty error_messages list: the app's parser then shows the plain "error" text.
        return obj("success", false, "error", msg, "error_messages", List.of(), "error_code", code);
    }

    // ---------------------------------------------------------------- routing

    private synchronized Reply route(String path, Params p) {
        if (path.startsWith("uploads/")) return image(path.substring(8));
        if (path.equals("apps/audio/audioPush.wav")) return new Reply(200, "audio/wav", tone());
        if (path.startsWith("zip/v1/cep/")) return zip(path.substring(11));
        if (path.equals("maps/api/directions/json")) return json(directions(p));
        if (path.equals("maps/api/geocode/json")) return json(geocode(p));
        switch (path) {
            case "application/types": return json(ok(obj("types", types())));
            case "application/pages": return json(ok(obj("informations", pages())));
            case "application/settings": return json(ok(map(config.get("settings"))));
            case "application/forgot-password": return json(forgotPassword(p));
            case "provider/register": return json(register(p));
            case "provider/login": return json(login(p));
            case "provider/apply-referral": return json(applyReferral(p));
            case "rider/request": return json(riderRequest(p));
            case "rider/cancel": return json(riderCancel(p));
            case "rider/status": {
                Ride r = rides.get(intOf(p.get("request_id")));
                if (r == null) return json(fail(404, "Corrida não encontrada."));
                Map<String, Object> m = ok(status(r));
                m.put("received", r.received);
                return json(m);
            }
            case "admin/providerstate": return json(providerState(p));
            default:
        }
        if (path.startsWith("application/page")) return json(page(p.v.containsKey("id") ? p.get("id") : path.replaceAll("\\D", "")));
        if (!path.startsWith("provider/") && !path.equals("request/location")) return json(fail(404, "Endereço desconhecido: " + path));
        Provider pr = providers.get(intOf(p.get("id")));
        if (pr == null || pr.token.isEmpty() || !pr.token.equals(p.get("token")))
            return json(fail(406, "Sessão expirada. Entre novamente."));
        return json(authed(path, pr, p));
    }

    private Map<String, Object> authed(String path, Provider pr, Params p) {
        switch (path) {
            case "provider/logout": pr.token = ""; pr.active = 0; return ok(obj());
            case "provider/updatedevicetoken": pr.f.put("device_token", p.get("device_token")); return ok(obj());
            case "provider/checkstate": return ok(state(pr));
            case "provider/togglestate": pr.active = 1 - pr.active; return ok(state(pr));
            case "provider/location":
                setPosition(pr, p);
                return ok(obj("is_active", pr.active));
            case "provider/getrequests": return getRequests(pr);
            case "provider/getproviderprofile": return ok(profile(pr));
            case "provider/update": return update(pr, p);
            case "provider/referral":
                return ok(obj("referral_code", pr.referralCode, "refered_user_bonus", str(config.get("refered_user_bonus")),
                        "total_referrals", String.valueOf(pr.totalReferrals), "balance_amount", money(pr.balance)));
            case "provider/history": return history(pr, p);
            case "provider/requestinprogress": {
                for (Ride r : rides.values())
                    if (r.provider == pr.id && r.cancelled == 0 && r.rated == 0) return ok(obj("request_id", r.id, "request", status(r).get("request")));
                return ok(obj("request_id", -1));
            }
            default:
        }
        Ride r = rides.get(intOf(p.get("request_id")));
        boolean mine = r != null && (r.provider == pr.id || (r.provider == 0 && r.offeredTo == pr.id));
        if (!mine) return withUnit(fail(430, "Corrida indisponível."), null);
        switch (path) {
            case "provider/getrequest": return ok(status(r));
            case "provider/requestreceived": r.received = 1; return ok(obj());
            case "provider/respondrequest": return respond(pr, r, p.get("accepted"));
            case "request/location": return tripPoint(pr, r, p);
            case "provider/postpendinglocationsfile": {
                byte[] file = p.files.get("pending_locations_file");
                if (file != null) for (String line : new String(file, StandardCharsets.UTF_8).split("\n")) {
                    String[] s = line.trim().split("_");
                    if (s.length >= 3) addPoint(r, dbl(s[1]), dbl(s[2]), intOf(s[0]));
                }
                return ok(obj());
            }
            case "provider/requestpath": {
                List<Object> pts = new ArrayList<>();
                for (double[] q : r.points) pts.add(obj("latitude", String.valueOf(q[0]), "longitude", String.valueOf(q[1])));
                return ok(obj("locationdata", pts));
            }
            case "provider/requestproviderstarted": return step(pr, r, p, 1);
            case "provider/requestproviderarrived": return step(pr, r, p, 2);
            case "provider/requeststarted": return step(pr, r, p, 3);
            case "provider/requestcompleted": return step(pr, r, p, 4);
            case "provider/cancelrequest":
                if (r.provider != pr.id || r.completed == 1) return withUnit(fail(430, "A corrida não pode ser cancelada."), r);
                r.cancelled = 1;
                r.cancelReason = p.get("reason_cancelation");
                return ok(obj());
            case "provider/rating":
                if (r.provider != pr.id || r.completed == 0) return fail(430, "Corrida não finalizada.");
                r.rated = 1;
                r.givenRating = dbl(p.get("rating"));
                r.comment = p.get("comment");
                return ok(obj());
            default:
                return fail(404, "Endereço desconhecido: " + path);
        }
    }

    // ---------------------------------------------------------------- providers

    private Provider newProvider() {
        Provider p = new Provider();
        p.id = nextProvider++;
        p.token = token();
        p.status = str(config.getOrDefault("new_provider_status", "APROVADO"));
        providers.put(p.id, p);
        return p;
    }

    private static String token() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 32; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    private Provider byEmail(String email) {
        for (Provider p : providers.values()) if (!email.isEmpty() && email.equalsIgnoreCase(p.f.get("email"))) return p;
        return null;
    }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    private static final String[] PROFILE = {"first_name", "last_name", "email", "phone", "bio", "address", "address_number",
            "address_complements", "address_neighbour", "address_city", "state", "country", "zipcode", "car_brand",
            "car_model", "car_number", "login_by", "social_unique_id", "device_type", "device_token", "jsontypeservice"};

    private Map<String, Object> register(Params p) {
        String email = p.get("email"), phone = p.get("phone"), social = p.get("social_unique_id");
        String loginBy = p.get("login_by").isEmpty() ? "manual" : p.get("login_by");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(401, "O campo email é inválido.");
        if (p.get("first_name").isEmpty() || p.get("last_name").isEmpty()) return fail(401, "Nome e sobrenome são obrigatórios.");
        if (digits(phone).length() < 10) return fail(401, "Número de Telefone Inválido");
        if (loginBy.equals("manual") && p.get("password").length() < 6) return fail(401, "A senha deve ter pelo menos 6 caracteres.");
        if (!loginBy.equals("manual") && social.isEmpty()) return fail(401, "O social unique id é obrigatório.");
        if (byEmail(email) != null) return fail(401, "O email já está em uso.");
        for (Provider o : providers.values()) {
            if (digits(phone).equals(digits(o.f.get("phone")))) return fail(401, "Número de Telefone já utilizado.");
            if (!social.isEmpty() && social.equals(o.f.get("social_unique_id"))) return fail(401, "O social unique id já está em uso.");
        }
        Provider pr = newProvider();
        for (String k : PROFILE) if (p.v.containsKey(k) && !"null".equals(p.v.get(k))) pr.f.put(k, p.get(k));
        pr.f.put("login_by", loginBy);
        pr.f.put("zipcode", digits(p.get("zipcode")));
        pr.password = p.get("password");
        pr.lat = dbl(p.get("latitude"));
        pr.lng = dbl(p.get("longitude"));
        setReferralCode(pr);
        savePicture(pr, p);
        Map<String, Object> r = ok(obj("id", pr.id, "token", pr.token,
                "provider_referral", map(config.get("settings")).getOrDefault("show_provider_referral_field", 0)));
        r.putAll(profile(pr));
        return r;
    }

    private static void setReferralCode(Provider pr) {
        String first = Normalizer.normalize(pr.f.getOrDefault("first_name", ""), Normalizer.Form.NFD).replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
        pr.referralCode = (first.length() > 6 ? first.substring(0, 6) : first) + pr.id;
    }

    private void savePicture(Provider pr, Params p) {
        byte[] pic = p.files.get("picture");
        String name = "provider_" + pr.id + ".png";
        if (pic != null && pic.length > 0) {
            String fn = p.fileNames.get("picture").toLowerCase(Locale.ROOT);
            name = "provider_" + pr.id + "_" + System.nanoTime() + (fn.contains(".") ? fn.substring(fn.lastIndexOf('.')).replaceAll("[^a-z0-9.]", "") : ".jpg");
            try {
                Files.write(uploads.resolve(name), pic);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        if (pic != null || !pr.f.containsKey("picture")) pr.f.put("picture", base + "uploads/" + name);
    }

    private Map<String, Object> update(Provider pr, Params p) {
        for (String k : PROFILE) if (p.v.containsKey(k) && !"null".equals(p.v.get(k)) && !k.equals("login_by")) pr.f.put(k, p.get(k));
        if (!p.get("new_password").isEmpty()) pr.password = p.get("new_password");
        savePicture(pr, p);
        return ok(profile(pr));
    }

    private Map<String, Object> profile(Provider pr) {
        Map<String, Object> m = obj("id", pr.id);
        for (String k : new String[]{"email", "first_name", "last_name", "address", "bio", "zipcode", "picture", "phone", "car_model", "car_number", "car_brand"})
            m.put(k, pr.f.getOrDefault(k, ""));
        m.put("referral_code", pr.referralCode);
        m.put("is_approved", approved(pr) ? 1 : 0);
        m.put("status_id", pr.status);
        return m;
    }

    private static boolean approved(Provider pr) { return pr.status.equals("APROVADO"); }

    private Map<String, Object> login(Params p) {
        String loginBy = p.get("login_by").isEmpty() ? "manual" : p.get("login_by");
        Provider pr = null;
        if (loginBy.equals("manual")) {
            Provider c = byEmail(p.get("email"));
            if (c == null || !c.password.equals(p.get("password"))) return fail(401, "Email ou senha inválidos.");
            pr = c;
        } else {
            String social = p.get("social_unique_id").replaceAll("[\r\n]", "");
            for (Provider c : providers.values())
                if (!social.isEmpty() && social.equals(c.f.get("social_unique_id")) && loginBy.equals(c.f.get("login_by"))) pr = c;
            if (pr == null) return fail(401, "O social unique id selecionado é inválido.");
        }
        pr.token = token();
        if (p.v.containsKey("device_token")) pr.f.put("device_token", p.get("device_token"));
        Map<String, Object> r = ok(obj("id", pr.id, "token", pr.token, "login_by", pr.f.get("login_by"),
                "social_unique_id", pr.f.getOrDefault("social_unique_id", "")));
        r.putAll(profile(pr));
        return r;
    }

    private Map<String, Object> forgotPassword(Params p) {
        return byEmail(p.get("email")) != null ? ok(obj()) : fail(404, "O email informado não está cadastrado.");
    }

    private Map<String, Object> applyReferral(Params p) {
        Provider pr = providers.get(intOf(p.get("id")));
        if (pr == null) return fail(404, "Motorista não encontrado.");
        if (p.get("is_skip").equals("1")) { pr.referralDone = true; return ok(obj()); }
        if (pr.referralDone) return fail(401, "A indicação já foi informada.");
        for (Provider o : providers.values()) {
            if (o != pr && !o.referralCode.isEmpty() && o.referralCode.equalsIgnoreCase(p.get("referral_code"))) {
                o.totalReferrals++;
                o.balance += dbl(str(config.get("refered_user_bonus")));
                pr.referralDone = true;
                return ok(obj());
            }
        }
        return fail(401, "Código de indicação inválido.");
    }

    private Map<String, Object> providerState(Params p) {
        Provider pr = p.v.containsKey("email") ? byEmail(p.get("email")) : providers.get(intOf(p.get("id")));
        String s = p.get("status_id").toUpperCase(Locale.ROOT);
        if (pr == null) return fail(404, "Motorista não encontrado.");
        if (!List.of(STATUSES).contains(s)) return fail(401, "status_id deve ser um de " + List.of(STATUSES));
        pr.status = s;
        return ok(obj("id", pr.id, "is_approved", approved(pr) ? 1 : 0, "status_id", pr.status,
                "device_token", pr.f.getOrDefault("device_token", "")));
    }

    private Map<String, Object> state(Provider pr) {
        return obj("is_active", pr.active, "is_available", pr.active, "is_approved", approved(pr) ? 1 : 0,
                "status_id", pr.status, "logoff_minimal_time", map(config.get("settings")).getOrDefault("logoff_minimal_time", 0));
    }

    private static void setPosition(Provider pr, Params p) {
        double lat = dbl(p.get("latitude")), lng = dbl(p.get("longitude"));
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) { pr.lat = lat; pr.lng = lng; }
    }

    // ---------------------------------------------------------------- configuration

    private List<Object> types() {
        List<Object> out = new ArrayList<>();
        for (Object o : list(config.get("types"))) {
            Map<String, Object> t = new LinkedHashMap<>(map(o));
            t.put("icon", base + t.get("icon"));
            t.put("icon_maps", base + t.get("icon_maps"));
            out.add(t);
        }
        return out;
    }

    private Map<String, Object> type(int id) {
        for (Object o : types()) if (intOf(str(map(o).get("id"))) == id) return map(o);
        return map(types().get(0));
    }

    private List<Object> pages() {
        List<Object> out = new ArrayList<>();
        for (Object o : list(config.get("pages"))) {
            Map<String, Object> m = map(o);
            out.add(obj("id", m.get("id"), "title", m.get("title"), "content", m.get("content"), "type", m.get("type"), "icon", base + m.get("icon")));
        }
        return out;
    }

    private Map<String, Object> page(String id) {
        for (Object o : list(config.get("pages"))) {
            Map<String, Object> m = map(o);
            if (str(m.get("id")).equals(id)) return ok(obj("id", m.get("id"), "title", m.get("title"), "content", m.get("content"),
                    "type", m.get("type"), "icon", base + m.get("icon")));
        }
        return fail(404, "Página não encontrada.");
    }

    // ---------------------------------------------------------------- rides

    private Map<String, Object> riderRequest(Params p) {
        Ride r = new Ride();
        r.lat = dbl(p.get("latitude"));
        r.lng = dbl(p.get("longitude"));
        r.destLat = dbl(p.get("dest_latitude"));
        r.destLng = dbl(p.get("dest_longitude"));
        if (Double.isNaN(r.lat + r.lng + r.destLat + r.destLng))
            return fail(401, "latitude, longitude, dest_latitude e dest_longitude são obrigatórios.");
        r.id = nextRide++;
        r.srcAddress = p.get("src_address").isEmpty() ? formatted(nearest(r.lat, r.lng)) : p.get("src_address");
        r.destAddress = p.get("dest_address").isEmpty() ? formatted(nearest(r.destLat, r.destLng)) : p.get("dest_address");
        r.paymentType = p.get("payment_type").isEmpty() ? 1 : intOf(p.get("payment_type"));
        r.name = p.get("name").isEmpty() ? "Ana Lima" : p.get("name");
        r.rating = p.get("rating").isEmpty() ? "4.5" : p.get("rating");
        r.phone = p.get("phone").isEmpty() ? "+5511988887777" : p.get("phone");
        r.typeId = p.get("type_id").isEmpty() ? intOf(str(type(-1).get("id"))) : intOf(p.get("type_id"));
        r.categoryId = intOf(p.get("category_id"));
        r.wanted = intOf(p.get("provider_id"));
        rides.put(r.id, r);
        dispatch();
        return ok(obj("request_id", r.id, "offered_to", r.offeredTo));
    }

    private Map<String, Object> riderCancel(Params p) {
        Ride r = rides.get(intOf(p.get("request_id")));
        if (r == null) return fail(404, "Corrida não encontrada.");
        if (r.completed == 1) return fail(430, "A corrida já foi finalizada.");
        r.cancelled = 1;
        r.cancelReason = p.get("reason");
        return ok(obj("request_id", r.id));
    }

    private boolean busy(Provider pr) {
        for (Ride r : rides.values()) {
            if (r.cancelled == 1) continue;
            if (r.provider == pr.id && r.rated == 0) return true;
            if (r.provider == 0 && r.offeredTo == pr.id) return true;
        }
        return false;
    }

    private int offerSeconds() { return (int) num(config.getOrDefault("offer_seconds", 30L)); }

    /** Expires stale offers (a lapsed offer counts as declined) and offers waiting rides to the nearest free online provider. */
    private void dispatch() {
        long now = System.currentTimeMillis();
        for (Ride r : rides.values()) {
            if (r.cancelled == 1 || r.provider != 0) continue;
            if (r.offeredTo != 0 && now - r.offeredAt < offerSeconds() * 1000L) continue;
            if (r.offeredTo != 0) { r.declined.add(r.offeredTo); r.offeredTo = 0; }
            Provider best = null;
            double bestKm = Double.MAX_VALUE;
            for (Provider pr : providers.values()) {
                if (pr.active != 1 || !approved(pr) || pr.token.isEmpty() || r.declined.contains(pr.id) || busy(pr)) continue;
                if (r.wanted != 0 && r.wanted != pr.id) continue;
                double km = Double.isNaN(pr.lat) ? 1e6 : haversine(pr.lat, pr.lng, r.lat, r.lng);
                if (km < bestKm) { bestKm = km; best = pr; }
            }
            if (best != null) { r.offeredTo = best.id; r.offeredAt = now; }
        }
    }

    private Map<String, Object> getRequests(Provider pr) {
        dispatch();
        List<Object> incoming = new ArrayList<>();
        boolean active = false;
        for (Ride r : rides.values()) {
            if (r.cancelled == 0 && r.provider == pr.id && r.rated == 0) active = true;
            if (!approved(pr) || r.cancelled == 1 || r.provider != 0 || r.offeredTo != pr.id) continue;
            int left = offerSeconds() - (int) ((System.currentTimeMillis() - r.offeredAt) / 1000);
            if (left > 0) incoming.add(incoming(r, pr, left));
        }
        Map<String, Object> m = ok(state(pr));
        m.put("has_active_request", active ? 1 : 0);
        m.put("incoming_requests", incoming);
        return m;
    }

    private Map<String, Object> incoming(Ride r, Provider pr, int left) {
        Map<String, Object> t = type(r.typeId), cat = null;
        for (Object c : list(t.get("categories"))) if (intOf(str(map(c).get("id"))) == r.categoryId) cat = map(c);
        double rate = dbl(str(t.get("commission_rate"))), km = haversine(r.lat, r.lng, r.destLat, r.destLng);
        double min = km / speed() * 60;
        double price = dbl(str(t.get("base_price"))) + km * dbl(str(t.get("price_per_unit_distance"))) + min * dbl(str(t.get("price_per_unit_time")));
        Map<String, Object> user = rider(r);
        user.put("rating", r.rating);
        user.put("payment_type", r.paymentType);
        return obj("request_id", r.id, "time_left_to_respond", left, "type_id", r.typeId, "type_name", t.get("name"),
                "category_id", cat == null ? "" : cat.get("category_id"), "category_name", cat == null ? "" : cat.get("name"),
                "request_data", obj("payment_mode", r.paymentType, "user", user,
                        "estimate", obj("time", money(min), "distance", money(km), "provider_value", money(price * (1 - rate))),
                        "options", obj("type_id", r.typeId, "type", t.get("name"), "category", cat == null ? "" : cat.get("name"),
                                "vehicle_brand", orDash(pr.f.get("car_brand")), "vehicle_plate", orDash(pr.f.get("car_number")),
                                "vehicle_observations", "-", "type_icon", t.get("icon"),
                                "base_price_provider", money(dbl(str(t.get("base_price"))) * (1 - rate)),
                                "base_distance", str(t.getOrDefault("base_distance", "0")),
                                "price_per_unit_distance", str(t.get("price_per_unit_distance")),
                                "price_per_unit_time", str(t.get("price_per_unit_time")))));
    }

    private static String orDash(String s) { return s == null || s.isEmpty() ? "-" : s; }

    private Map<String, Object> rider(Ride r) {
        int sp = r.name.indexOf(' ');
        return obj("name", r.name, "first_name", sp < 0 ? r.name : r.name.substring(0, sp), "last_name", sp < 0 ? "" : r.name.substring(sp + 1),
                "picture", base + "uploads/rider_" + r.id + ".png", "phone", r.phone,
                "latitude", String.valueOf(r.lat), "longitude", String.valueOf(r.lng),
                "dest_latitude", String.valueOf(r.destLat), "dest_longitude", String.valueOf(r.destLng),
                "src_address", r.srcAddress, "dest_address", r.destAddress);
    }

    private Map<String, Object> respond(Provider pr, Ride r, String accepted) {
        if (r.cancelled == 1 || r.provider != 0 || r.offeredTo != pr.id) return fail(430, "Corrida indisponível.");
        if (accepted.equals("1")) {
            r.provider = pr.id;
        } else {
            r.declined.add(pr.id);
            r.offeredTo = 0;
            dispatch();
        }
        return ok(obj());
    }

    /** The canonical request-status payload. */
    private Map<String, Object> status(Ride r) {
        Map<String, Object> user = rider(r);
        user.put("rating", dbl(r.rating));
        Map<String, Object> q = obj("request_id", r.id, "is_cancelled", r.cancelled, "is_provider_started", r.providerStarted,
                "is_provider_arrived", r.arrived, "is_started", r.started, "is_completed", r.completed, "is_user_rated", r.rated,
                "time", r.bill != null ? r.bill.get("time") : String.valueOf(minutes(r)), "unit", unit(),
                "confirmed_provider", r.provider, "current_provider", r.provider != 0 ? r.provider : r.offeredTo,
                "payment_type", r.paymentType, "dest_latitude", String.valueOf(r.destLat), "dest_longitude", String.valueOf(r.destLng),
                "src_address", r.srcAddress, "dest_address", r.destAddress, "distance", money(r.km), "user", user);
        if (r.started == 1) q.put("start_time", UTC.format(Instant.ofEpochMilli(r.startMs)));
        if (r.bill != null) q.put("bill", r.bill);
        if (r.cancelled == 1) q.put("reason_cancelation", r.cancelReason);
        return obj("request", q);
    }

    private static int minutes(Ride r) {
        return r.started == 1 ? (int) (((r.completed == 1 ? r.endMs : System.currentTimeMillis()) - r.startMs) / 60000) : 0;
    }

    private String unit() { return str(config.getOrDefault("unit", "kms")); }

    private Map<String, Object> withUnit(Map<String, Object> m, Ride r) {
        m.put("unit", unit());
        m.put("dest_latitude", r == null ? "" : String.valueOf(r.destLat));
        m.put("dest_longitude", r == null ? "" : String.valueOf(r.destLng));
        m.put("is_cancelled", 1);
        return m;
    }

    private Map<String, Object> step(Provider pr, Ride r, Params p, int stage) {
        if (r.provider != pr.id || r.cancelled == 1) return withUnit(fail(430, "A corrida foi cancelada."), r);
        setPosition(pr, p);
        int[] flags = {1, r.providerStarted, r.arrived, r.started, r.completed};
        if (flags[stage] == 1) return ok(status(r));
        if (flags[stage - 1] == 0) return fail(401, "Etapa fora de ordem.");
        long now = System.currentTimeMillis();
        if (stage == 1) r.providerStarted = 1;
        if (stage == 2) r.arrived = 1;
        if (stage == 3) { r.started = 1; r.startMs = now; }
        if (stage == 4) { r.completed = 1; r.endMs = now; r.bill = bill(r); }
        return ok(status(r));
    }

    private Map<String, Object> bill(Ride r) {
        Map<String, Object> t = type(r.typeId);
        double km = round2(r.km), min = round2((r.endMs - r.startMs) / 60000.0);
        double base = dbl(str(t.get("base_price"))), ppd = dbl(str(t.get("price_per_unit_distance"))), ppt = dbl(str(t.get("price_per_unit_time")));
        double dc = round2(km * ppd), tc = round2(min * ppt), total = round2(base + dc + tc);
        double provider = round2(total * (1 - dbl(str(t.get("commission_rate")))));
        return obj("total", money(total), "time", money(min), "distance", money(km), "base_price", money(base),
                "distance_cost", money(dc), "time_cost", money(tc), "referral_bonus", "0", "promo_bonus", "0",
                "payment_mode", r.paymentType, "min_price_additional_cost", "0", "price_per_unit_distance", money(ppd),
                "price_per_unit_time", money(ppt), "provider_value", money(provider), "currency", currency());
    }

    private Map<String, Object> tripPoint(Provider pr, Ride r, Params p) {
        if (r.provider != pr.id || r.cancelled == 1) return withUnit(fail(430, "A corrida foi cancelada."), r);
        setPosition(pr, p);
        addPoint(r, dbl(p.get("latitude")), dbl(p.get("longitude")), intOf(p.get("order")));
        return ok(obj("distance", money(r.km), "time", String.valueOf(minutes(r)), "unit", unit(),
                "dest_latitude", String.valueOf(r.destLat), "dest_longitude", String.valueOf(r.destLng), "is_cancelled", 0));
    }

    /**
     * Only points between trip start and completion make the trip's path and distance. Each point takes its place by
     * its order (a pending point sent late goes between the ones around it), and the distance follows that path.
     */
    private static void addPoint(Ride r, double lat, double lng, int order) {
        if (r.started == 0 || r.completed == 1 || Double.isNaN(lat) || Double.isNaN(lng)) return;
        int at = r.points.size();
        while (at > 0 && r.points.get(at - 1)[2] > order) at--;
        r.points.add(at, new double[]{lat, lng, order});
        r.km = 0;
        for (int i = 1; i < r.points.size(); i++) {
            double[] a = r.points.get(i - 1), b = r.points.get(i);
            r.km += haversine(a[0], a[1], b[0], b[1]);
        }
    }

    private Map<String, Object> history(Provider pr, Params p) {
        LocalDate from = date(p.get("from_date")), to = date(p.get("to_date"));
        List<Object> out = new ArrayList<>();
        double sum = 0, sumProvider = 0;
        for (Ride r : rides.values()) {
            if (r.provider != pr.id || r.completed == 0 || r.cancelled == 1) continue;
            LocalDate day = Instant.ofEpochMilli(r.startMs).atZone(ZoneOffset.UTC).toLocalDate();
            if ((from != null && day.isBefore(from)) || (to != null && day.isAfter(to))) continue;
            Map<String, Object> b = r.bill, u = rider(r);
            sum += dbl(str(b.get("total")));
            sumProvider += dbl(str(b.get("provider_value")));
            double[] end = r.points.isEmpty() ? new double[]{r.destLat, r.destLng} : r.points.get(r.points.size() - 1);
            double[] start = r.points.isEmpty() ? new double[]{r.lat, r.lng} : r.points.get(0);
            out.add(0, obj("id", r.id, "start_lat", String.valueOf(start[0]), "start_long", String.valueOf(start[1]),
                    "end_lat", String.valueOf(end[0]), "end_long", String.valueOf(end[1]),
                    "src_address", r.srcAddress, "dest_address", r.destAddress, "map_url", base + "uploads/map_" + r.id + ".png",
                    "date", UTC.format(Instant.ofEpochMilli(r.startMs)), "distance", b.get("distance"), "unit", unit(),
                    "time", b.get("time"), "base_price", b.get("base_price"), "distance_cost", b.get("distance_cost"),
                    "time_cost", b.get("time_cost"), "referral_bonus", "0", "promo_bonus", "0", "total", b.get("total"),
                    "provider_commission", b.get("provider_value"), "currency", currency(),
                    "user", obj("first_name", u.get("first_name"), "last_name", u.get("last_name"), "phone", r.phone,
                            "picture", u.get("picture"), "email", "", "bio", "")));
        }
        return ok(obj("sum_total", round2(sum), "sum_provider_commission", round2(sumProvider), "currency", currency(), "requests", out));
    }

    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String currency() { return str(config.getOrDefault("currency", "R$")); }

    // ---------------------------------------------------------------- outside services

    private Reply zip(String cep) {
        for (Object o : zips) if (digits(str(map(o).get("cep"))).equals(digits(cep)) && !digits(cep).isEmpty()) return json(map(o));
        Map<String, Object> m = obj("erro", true);
        return new Reply(404, "application/json; charset=utf-8", Json.write(m).getBytes(StandardCharsets.UTF_8));
    }

    private double speed() { return num(config.getOrDefault("route_speed_kmh", 30L)); }

    private Map<String, Object> directions(Params p) {
        // Origin and destination must both be plain lat,lng pairs, and no key, mode or waypoints
        // parameter is read. Google's Directions service also takes addresses or place ids,
        // answers REQUEST_DENIED without a valid key and honours the travel mode, while this
        // always answers DRIVING.
        double[] a = latLng(p.get("origin")), b = latLng(p.get("destination"));
        if (a == null || b == null) return obj("routes", List.of(), "status", "INVALID_REQUEST");
        double km = haversine(a[0], a[1], b[0], b[1]);
        // Distance is the great-circle distance, and duration is that distance covered at
        // route_speed_kmh (30 when unset). For example, 10 km at 30 km/h gives 1200 seconds, while
        // Google measures the road route.
        long meters = Math.round(km * 1000), seconds = Math.round(km / speed() * 3600);
        List<double[]> pts = new ArrayList<>();
        // The route is the straight line cut into eight equal steps, nine points in all, with a
        // single leg and a single step. Google instead gives a road-following route with
        // turn-by-turn steps.
        for (int i = 0; i <= 8; i++) pts.add(new double[]{a[0] + (b[0] - a[0]) * i / 8, a[1] + (b[1] - a[1]) * i / 8});
        String line = polyline(pts);
        Map<String, Object> dist = obj("text", String.format(Locale.US, "%.1f km", km), "value", meters);
        Map<String, Object> dur = obj("text", Math.max(1, Math.round(seconds / 60.0)) + " mins", "value", seconds);
        Map<String, Object> start = obj("lat", a[0], "lng", a[1]), end = obj("lat", b[0], "lng", b[1]);
        Map<String, Object> endAddress = nearest(b[0], b[1]);
        Map<String, Object> step = obj("distance", dist, "duration", dur, "start_location", start, "end_location", end,
                "html_instructions", "Siga em direção a <b>" + endAddress.get("street") + "</b>", "polyline", obj("points", line),
                "travel_mode", "DRIVING");
        Map<String, Object> leg = obj("distance", dist, "duration", dur, "start_address", formatted(nearest(a[0], a[1])),
                "end_address", formatted(endAddress), "start_location", start, "end_location", end, "steps", List.of(step));
        return obj("routes", List.of(obj("summary", endAddress.get("street"), "legs", List.of(leg),
                "overview_polyline", obj("points", line), "bounds", obj("northeast", obj("lat", Math.max(a[0], b[0]), "lng", Math.max(a[1], b[1])),
                        "southwest", obj("lat", Math.min(a[0], b[0]), "lng", Math.min(a[1], b[1]))))), "status", "OK");
    }

    private Map<String, Object> geocode(Params p) {
        // Only reverse geocoding by latlng is served, so a request by address gets INVALID_REQUEST
        // here, where Google would geocode it.
        double[] a = latLng(p.get("latlng"));
        if (a == null) return obj("results", List.of(), "status", "INVALID_REQUEST");
        // There is always exactly one result: the nearest entry of addresses.json however far
        // away, marked ROOFTOP and in Brasil. Google returns several results of different
        // precision, or ZERO_RESULTS.
        Map<String, Object> m = nearest(a[0], a[1]);
        List<Object> parts = List.of(
                obj("long_name", m.get("number"), "short_name", m.get("number"), "types", List.of("street_number")),
                obj("long_name", m.get("street"), "short_name", m.get("street"), "types", List.of("route")),
                obj("long_name", m.get("district"), "short_name", m.get("district"), "types", List.of("political", "sublocality")),
                obj("long_name", m.get("city"), "short_name", m.get("city"), "types", List.of("locality", "political")),
                obj("long_name", m.get("state"), "short_name", m.get("state"), "types", List.of("administrative_area_level_1", "political")),
                obj("long_name", "Brasil", "short_name", "BR", "types", List.of("country", "political")),
                obj("long_name", m.get("zip"), "short_name", m.get("zip"), "types", List.of("postal_code")));
        return obj("results", List.of(obj("formatted_address", formatted(m), "address_components", parts,
                "geometry", obj("location", obj("lat", m.get("lat"), "lng", m.get("lng")), "location_type", "ROOFTOP"),
                "types", List.of("street_address"))), "status", "OK");
    }

    private Map<String, Object> nearest(double lat, double lng) {
        Map<String, Object> best = null;
        double bestKm = Double.MAX_VALUE;
        for (Object o : addresses) {
            double km = haversine(lat, lng, num(map(o).get("lat")), num(map(o).get("lng")));
            if (km < bestKm) { bestKm = km; best = map(o); }
        }
        return best;
    }

    private static String formatted(Map<String, Object> m) {
        return m.get("street") + ", " + m.get("number") + " - " + m.get("district") + ", " + m.get("city") + " - "
                + m.get("state") + ", " + m.get("zip") + ", Brasil";
    }

    private static double[] latLng(String s) {
        String[] a = s.split(",");
        if (a.length != 2) return null;
        double lat = dbl(a[0]), lng = dbl(a[1]);
        return Double.isNaN(lat) || Double.isNaN(lng) ? null : new double[]{lat, lng};
    }

    /** Google's encoded polyline format: 1e5-scaled deltas, zig-zag signed, 5-bit chunks offset by 63. */
    static String polyline(List<double[]> pts) {
        StringBuilder b = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] q : pts) {
            long lat = Math.round(q[0] * 1e5), lng = Math.round(q[1] * 1e5);
            encode(lat - lastLat, b);
            encode(lng - lastLng, b);
            lastLat = lat;
            lastLng = lng;
        }
        return b.toString();
    }

    private static void encode(long v, StringBuilder b) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            b.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        b.append((char) (v + 63));
    }

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---------------------------------------------------------------- files

    /** A stored upload, or a small solid PNG whose colour follows the file name. */
    private Reply image(String name) {
        Path f = uploads.resolve(name.replaceAll("[^A-Za-z0-9._-]", "_"));
        try {
            if (Files.isRegularFile(f)) {
                String n = name.toLowerCase(Locale.ROOT);
                return new Reply(200, n.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f));
            }
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
            for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new Reply(200, "image/png", out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Half a second of an 880 Hz tone, 8 kHz 16-bit mono PCM WAV. */
    private static byte[] tone() {
        int rate = 8000, n = rate / 2, size = n * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * 880 * i / rate) * 8000));
        return b.array();
    }

    // ---------------------------------------------------------------- small helpers

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    private static double num(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : dbl(str(o)); }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static int intOf(String s) {
        double d = dbl(s);
        return Double.isNaN(d) ? 0 : (int) d;
    }

    private static double round2(double d) { return Math.round(d * 100) / 100.0; }

    private static String money(double d) { return String.format(Locale.US, "%.2f", d); }
}
