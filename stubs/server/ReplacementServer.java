/*
 * Replacement for the town council's web API, for runs and tests: the council's server is not
 * reachable from here. It answers every call of the app's interfaces/*.java (and the geocoding and
 * static map calls of MapsActivity and StaticMaps) from its own in-memory state, loaded at start
 * from the seed data file stubs/seed.json. Started alone with main(), or inside a test with start().
 */
package server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The replacement server: one HTTP handler that routes by path to the call's work on the state.
 * Every answer of the API is HTTP 200 with a JSON body (refusals carry their own "code"), as the
 * app reads the code from the body; unknown paths and images are HTTP 404.
 */
public class ReplacementServer {

    private static final String DATE = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern RELATIVE = Pattern.compile("now(?:([+-]\\d+)([dhm]))?(?: (\\d\\d):(\\d\\d))?");
    private static final Set<String> IMAGE_KEYS = Set.of("image", "thumbnail", "icon", "avatar", "avatar_thumb");

    private final HttpServer http;
    private final ExecutorService executor;
    private final JsonObject state;
    private final Set<String> seededImages = new HashSet<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** A plain grey 64x64 PNG, served for every seeded image path and for the static map. */
    private final byte[] placeholder = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAZklEQVR42u3QQREAAAQAMP3TSOAnFzmcPVZgkdXzWQgQIECAAAECBAgQIECAAAECBAgQIECAAAECBAgQIECAAAECBAgQIECAAAECBAgQIECAAAECBAgQIECAAAECBAgQIECAAAH3LeFEIv6wPAY2AAAAAElFTkSuQmCC");
    private int nextCod;

    private ReplacementServer(int port, JsonObject seed) throws IOException {
        state = seed;
        for (JsonElement i : state.getAsJsonArray("incidences")) {
            nextCod = Math.max(nextCod, i.getAsJsonObject().get("cod").getAsInt());
        }
        nextCod++;
        collectImages(state);
        http = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts the server on the port (0 = a free one), with the seed file named by the system
     * property "appburjassot.seed", else stubs/seed.json under the working directory.
     */
    public static ReplacementServer start(int port) throws IOException {
        String seed = System.getProperty("appburjassot.seed", "stubs/seed.json");
        try (Reader reader = Files.newBufferedReader(Paths.get(seed), StandardCharsets.UTF_8)) {
            return new ReplacementServer(port, (JsonObject) resolveDates(new JsonParser().parse(reader)));
        }
    }

    /**
     * Starts the server alone on the port given as the first argument (default 8080).
     */
    public static void main(String[] args) throws IOException {
        ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server at http://localhost:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The whole live state (the seed as changed by the calls since). A test that reads it while
     *  the app's calls may still arrive holds the server's lock (synchronized (server)). */
    public synchronized JsonObject state() { return state; }
    /** Users with password, salt, profile fields and "subscriptions" (edict category ids). */
    public synchronized JsonArray users() { return state.getAsJsonArray("users"); }
    /** Every user's incidences, each with its "inc_historial_lines". */
    public synchronized JsonArray incidences() { return state.getAsJsonArray("incidences"); }
    /** Suggestions received: name, email, subject, body, user_id, language, date. */
    public synchronized JsonArray suggestions() { return state.getAsJsonArray("suggestions"); }
    /** Password reset requests: email, known, date. */
    public synchronized JsonArray passwordResets() { return state.getAsJsonArray("password_resets"); }
    /** Device registrations: token, id_device, platform, version, language, user. */
    public synchronized JsonArray tokens() { return state.getAsJsonArray("tokens"); }
    /** Uploaded images by path (incidence photos, incidence images, avatars). */
    public synchronized Map<String, byte[]> uploads() { return uploads; }

    /** The user with that id, or null. */
    public synchronized JsonObject user(int id) {
        for (JsonElement u : users()) {
            if (u.getAsJsonObject().get("id").getAsInt() == id) return u.getAsJsonObject();
        }
        return null;
    }

    // ---------------------------------------------------------------- requests

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String uri = exchange.getRequestURI().toString();
            int q = uri.indexOf('?');
            String path = "/" + (q < 0 ? uri : uri.substring(0, q)).replaceAll("^/+", "");
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            if (q >= 0) parseForm(uri.substring(q + 1), params);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, params, files);
            }
            Object answer;
            synchronized (this) {
                answer = route(path, params, files);
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[]) {
                byte[] bytes = (byte[]) answer;
                send(exchange, 200, bytes.length > 0 && bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg", bytes);
            } else if (answer instanceof String) {
                send(exchange, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8",
                        new GsonBuilder().disableHtmlEscaping().create().toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Parses "a=1&b=x%20y&flag" (a key without "=" is ""). */
    private static void parseForm(String text, Map<String, String> params) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body: parts with a filename go to files, the others to params. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        int start = raw.indexOf(boundary);
        while (start >= 0) {
            int headersStart = start + boundary.length() + 2;
            int next = raw.indexOf("\r\n" + boundary, headersStart);
            int split = raw.indexOf("\r\n\r\n", headersStart);
            if (next < 0 || split < 0 || split > next) break;
            String headers = raw.substring(headersStart, split);
            byte[] content = raw.substring(split + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) files.put(name.group(1), content);
                else params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
    }

    private Object route(String path, Map<String, String> p, Map<String, byte[]> files) {
        String lang = "es".equals(p.get("lang")) || "es".equals(p.get("language")) || "1".equals(p.get("language")) ? "es" : "ca";
        switch (path) {
            case "/webservices/news": return dated("news", p, lang);
            case "/webservices/events": return dated("events", p, lang);
            case "/webservices/edicts": return dated("edicts", p, lang);
            case "/webservices/edicts/categories": return edictCategories(p);
            case "/webservices/edicts/category/subscribe": return subscribe(p);
            case "/webservices/contents": return withCategories("contents", "content_categories", p, lang, true);
            case "/webservices/organizations": return withCategories("organizations", "organization_categories", p, lang, false);
            case "/webservices/stores": return withCategories("stores", "store_categories", p, lang, false);
            case "/webservices/places": return wrap("places", filter("places", null, lang));
            case "/webservices/notifications": return notifications(p);
            case "/webservices/incidences": return userIncidences(p, lang);
            case "/webservices/incidences/categories": return localize(state.get("incidence_categories"), lang);
            case "/webservices/incidences/new": return newIncidence(p, files);
            case "/webservices/incidences/user_message": return addHistory(p, null);
            case "/webservices/incidences/user_image": return addHistory(p, files.get("image"));
            case "/webservices/login": return login(p, lang);
            case "/webservices/user/profile/get": return profile(auth(p));
            case "/webservices/user/profile/update": return updateProfile(p, files);
            case "/webservices/user/profile/password_reset": return passwordReset(p);
            case "/webservices/user/delete-account": return deleteAccount(p);
            case "/webservices/login/token": return registerToken(p);
            case "/webservices/logout": return logout(p);
            case "/webservices/suggestions": return suggestion(p);
            case "/webservices/polls/active": return activePoll(lang);
            // Answers without any API key, unlike the Geocoding API, which refuses a request
            // without a valid key and reports the status REQUEST_DENIED.
            case "/maps/api/geocode/json": return geocode(p);
            // Gives the same placeholder image for every request, ignoring size, center, zoom and
            // markers, unlike the Static Maps API, which draws the requested map.
            case "/maps/api/staticmap": return placeholder;
            default:
        }
        if (path.startsWith("/webservices/incidences/delete/")) return deleteIncidence(path.substring(31), p);
        if (path.startsWith("/webservices/polls/active/render/")) return renderPoll(path.substring(33), lang);
        String image = path.substring(1);
        if (uploads.containsKey(image)) return uploads.get(image);
        return seededImages.contains(image) ? placeholder : null;
    }

    // ---------------------------------------------------------------- lists

    /** news, events, edicts: items in the asked language modified at or after start_date, newest first. */
    private JsonObject dated(String list, Map<String, String> p, String lang) {
        JsonArray items = new JsonArray();
        for (JsonElement e : filter(list, p.get("start_date"), lang)) {
            if (!text(e.getAsJsonObject(), "title_" + lang).isEmpty()) items.add(e);
        }
        return wrap(list, sortByDesc(items, "modified_at"));
    }

    /** A list with its categories: the items from start_date on; the categories too when datedCategories. */
    private JsonObject withCategories(String list, String categories, Map<String, String> p, String lang, boolean datedCategories) {
        JsonObject answer = wrap(list, filter(list, p.get("start_date"), lang));
        answer.add("categories", filter(categories, datedCategories ? p.get("start_date") : null, lang));
        return answer;
    }

    private JsonArray filter(String list, String startDate, String lang) {
        JsonArray items = new JsonArray();
        for (JsonElement e : state.getAsJsonArray(list)) {
            String modified = text(e.getAsJsonObject(), "modified_at");
            if (startDate == null || startDate.isEmpty() || modified.isEmpty() || modified.compareTo(startDate) >= 0) {
                items.add(localize(e, lang));
            }
        }
        return items;
    }

    private JsonObject edictCategories(Map<String, String> p) {
        JsonObject user = auth(p);
        if (user == null) return code(403);
        JsonArray categories = new JsonArray();
        for (JsonElement e : state.getAsJsonArray("edict_categories")) {
            JsonObject c = (JsonObject) localize(e, "ca");
            c.addProperty("checked", user.getAsJsonArray("subscriptions").contains(c.get("id")) ? "1" : "0");
            categories.add(c);
        }
        return wrap("edict_categories", categories);
    }

    private JsonObject subscribe(Map<String, String> p) {
        JsonObject user = auth(p);
        if (user == null) {
            JsonObject refused = code(403);
            refused.addProperty("result", false);
            return refused;
        }
        JsonArray subscriptions = new JsonArray();
        for (String id : p.getOrDefault("categories", "").split(",")) {
            for (JsonElement c : state.getAsJsonArray("edict_categories")) {
                if (text(c.getAsJsonObject(), "id").equals(id.trim())) subscriptions.add(new JsonPrimitive(id.trim()));
            }
        }
        user.add("subscriptions", subscriptions);
        JsonObject answer = new JsonObject();
        answer.addProperty("result", true);
        return answer;
    }

    /** The general notifications, plus the user's own when id and salt are sent, newest first. */
    private JsonElement notifications(Map<String, String> p) {
        JsonObject user = null;
        if (p.containsKey("id")) {
            user = auth(p);
            if (user == null) return code(403);
        }
        JsonArray answer = new JsonArray();
        for (JsonElement e : state.getAsJsonArray("notifications")) {
            JsonElement owner = e.getAsJsonObject().get("user_id");
            if (owner == null || (user != null && owner.getAsInt() == user.get("id").getAsInt())) answer.add(e);
        }
        return sortByDesc(answer, "date");
    }

    // ---------------------------------------------------------------- incidences

    private JsonElement userIncidences(Map<String, String> p, String lang) {
        JsonObject user = auth(p);
        if (user == null) return code(403);
        JsonArray answer = new JsonArray();
        for (JsonElement e : incidences()) {
            JsonObject i = (JsonObject) localize(e, lang);
            if (i.get("user_id").getAsInt() != user.get("id").getAsInt()) continue;
            JsonObject category = category(i.get("category_id").getAsInt(), lang);
            JsonObject subcategory = category(i.get("subacategory_id").getAsInt(), lang);
            i.addProperty("category", category == null ? "" : text(category, "name"));
            i.addProperty("subcategory", subcategory == null ? "" : text(subcategory, "name"));
            answer.add(i);
        }
        return sortByDesc(answer, "modified_at");
    }

    /** The incidence category or subcategory with that id, in the language, or null. */
    private JsonObject category(int id, String lang) {
        for (JsonElement c : localize(state.get("incidence_categories"), lang).getAsJsonArray()) {
            if (c.getAsJsonObject().get("id").getAsInt() == id) return c.getAsJsonObject();
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("children")) {
                if (s.getAsJsonObject().get("id").getAsInt() == id) {
                    s.getAsJsonObject().addProperty("parent", c.getAsJsonObject().get("id").getAsInt());
                    return s.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private JsonObject newIncidence(Map<String, String> p, Map<String, byte[]> files) {
        JsonObject user = auth(p);
        if (user == null) return code(403);
        int categoryId = toInt(p.get("category"));
        int subcategoryId = toInt(p.get("subcategory"));
        JsonObject subcategory = category(subcategoryId, "ca");
        if (categoryId == -1 && subcategory != null) categoryId = subcategory.get("parent").getAsInt();
        if (category(categoryId, "ca") == null) return code(400);
        String now = now();
        JsonObject i = new JsonObject();
        int cod = nextCod++;
        i.addProperty("cod", cod);
        i.addProperty("status", 0);
        i.addProperty("substatus", 0);
        i.addProperty("user_id", user.get("id").getAsInt());
        i.addProperty("category_id", categoryId);
        i.addProperty("subacategory_id", subcategory == null ? 0 : subcategoryId);
        i.addProperty("address", p.getOrDefault("location", ""));
        i.addProperty("lat", Double.parseDouble(p.getOrDefault("lat", "0")));
        i.addProperty("lon", Double.parseDouble(p.getOrDefault("lng", "0")));
        i.addProperty("creation_date", now);
        i.addProperty("edition_date", now);
        i.addProperty("modified_at", now);
        i.addProperty("remarks", p.getOrDefault("remarks", ""));
        i.addProperty("app_version", p.getOrDefault("app_version", ""));
        byte[] photo = files.get("image");
        if (photo != null) {
            i.addProperty("image", store("uploads/incidences/" + cod + ".jpg", photo));
            i.addProperty("thumbnail", store("uploads/incidences/" + cod + "_thumb.jpg", photo));
        }
        i.add("inc_historial_lines", new JsonArray());
        history(i, p.getOrDefault("remarks", ""));
        incidences().add(i);
        return code(200);
    }

    /** user_message (text in "message") or user_image (the "image" part): a history line of the user's incidence "cod". */
    private JsonObject addHistory(Map<String, String> p, byte[] image) {
        JsonObject user = auth(p);
        if (user == null) return code(403);
        JsonObject incidence = incidence(p.get("cod"), user.get("id").getAsString());
        if (incidence == null) return code(404);
        String content = p.getOrDefault("message", "");
        if (image != null) {
            content = store("uploads/incidences/" + incidence.get("cod").getAsInt() + "-"
                    + incidence.getAsJsonArray("inc_historial_lines").size() + ".jpg", image);
        }
        history(incidence, content);
        incidence.addProperty("edition_date", now());
        incidence.addProperty("modified_at", now());
        return code(200);
    }

    /** Appends a user's line (status 0); "sent" stays unique per incidence, as the app's history key needs. */
    private void history(JsonObject incidence, String content) {
        String sent = now();
        for (JsonElement l : incidence.getAsJsonArray("inc_historial_lines")) {
            String other = text(l.getAsJsonObject(), "sent");
            if (other.compareTo(sent) >= 0) sent = shift(other, Calendar.SECOND, 1);
        }
        JsonObject line = new JsonObject();
        line.addProperty("incidence_id", incidence.get("cod").getAsInt());
        line.addProperty("status", 0);
        line.addProperty("substatus", 0);
        line.addProperty("content", content);
        line.addProperty("date", sent);
        line.addProperty("sent", sent);
        incidence.getAsJsonArray("inc_historial_lines").add(line);
    }

    private JsonObject deleteIncidence(String cod, Map<String, String> p) {
        JsonObject incidence = incidence(cod, p.get("user_id"));
        if (incidence == null) return code(404);
        incidences().remove(incidence);
        return code(200);
    }

    /** The incidence with that cod owned by the user with that id, or null. */
    private JsonObject incidence(String cod, String userId) {
        for (JsonElement e : incidences()) {
            JsonObject i = e.getAsJsonObject();
            if (i.get("cod").getAsString().equals(cod) && i.get("user_id").getAsString().equals(userId)) return i;
        }
        return null;
    }

    // ---------------------------------------------------------------- account

    /** The user whose id and salt are the "id" and "salt" sent, or null. */
    private JsonObject auth(Map<String, String> p) {
        JsonObject user = user(toInt(p.get("id")));
        return user != null && text(user, "salt").equals(p.get("salt")) ? user : null;
    }

    private JsonObject login(Map<String, String> p, String lang) {
        for (JsonElement e : users()) {
            JsonObject u = e.getAsJsonObject();
            String name = p.getOrDefault("username", "");
            if ((text(u, "username").equals(name) || text(u, "email").equalsIgnoreCase(name))
                    && text(u, "password").equals(p.get("password"))) {
                if (!p.getOrDefault("token", "").isEmpty()) {
                    Map<String, String> device = new HashMap<>(p);
                    device.put("user", u.get("id").getAsString());
                    registerToken(device);
                }
                JsonObject answer = profile(u);
                answer.addProperty("id", u.get("id").getAsInt());
                answer.addProperty("salt", text(u, "salt"));
                return answer;
            }
        }
        JsonObject refused = code(401);
        refused.addProperty("message", lang.equals("es") ? "Usuario o contraseña incorrectos" : "Usuari o contrasenya incorrectes");
        return refused;
    }

    private JsonObject profile(JsonObject user) {
        if (user == null) return code(403);
        JsonObject answer = code(200);
        for (String key : new String[]{"name", "surname", "email", "avatar", "avatar_thumb", "telephone"}) {
            answer.addProperty(key, text(user, key));
        }
        return answer;
    }

    /** Multipart id, salt and any of name, surname, email, telephone, password; an "avatar" part replaces the avatar. */
    private JsonObject updateProfile(Map<String, String> p, Map<String, byte[]> files) {
        JsonObject user = auth(p);
        if (user == null) return code(403);
        for (String key : new String[]{"name", "surname", "email", "telephone", "password"}) {
            if (p.containsKey(key)) user.addProperty(key, p.get(key));
        }
        if (files.containsKey("avatar")) {
            String base = "uploads/avatars/" + user.get("id").getAsInt() + "-" + UUID.randomUUID().toString().substring(0, 8);
            user.addProperty("avatar", store(base + ".jpg", files.get("avatar")));
            user.addProperty("avatar_thumb", store(base + "_thumb.jpg", files.get("avatar")));
        }
        return profile(user);
    }

    private JsonObject passwordReset(Map<String, String> p) {
        String email = p.getOrDefault("email", "");
        boolean known = false;
        for (JsonElement u : users()) known |= text(u.getAsJsonObject(), "email").equalsIgnoreCase(email);
        JsonObject request = new JsonObject();
        request.addProperty("email", email);
        request.addProperty("known", known);
        request.addProperty("date", now());
        passwordResets().add(request);
        JsonObject answer = code(known ? 200 : 404);
        answer.addProperty("message", known ? "S'ha enviat un correu per a canviar la contrasenya a " + email
                : "No hi ha cap compte amb el correu " + email);
        return answer;
    }

    private JsonObject deleteAccount(Map<String, String> p) {
        JsonObject user = auth(p);
        if (user == null) return code(403);
        if (!text(user, "email").equalsIgnoreCase(p.getOrDefault("email", ""))) return code(400);
        int id = user.get("id").getAsInt();
        users().remove(user);
        removeWhere(incidences(), "user_id", String.valueOf(id));
        removeWhere(tokens(), "user", String.valueOf(id));
        removeWhere(state.getAsJsonArray("notifications"), "user_id", String.valueOf(id));
        return code(200);
    }

    /** Registers the device's token (user -1 when nobody is logged in), replacing its earlier registration. */
    private JsonObject registerToken(Map<String, String> p) {
        String token = p.getOrDefault("token", "");
        removeWhere(tokens(), "token", token);
        JsonObject device = new JsonObject();
        for (String key : new String[]{"token", "id_device", "platform", "version", "language"}) {
            device.addProperty(key, p.getOrDefault(key, ""));
        }
        device.addProperty("user", toInt(p.get("user")));
        tokens().add(device);
        return code(200);
    }

    /** Ends the session: the device's token registration goes and the user's salt is replaced. */
    private JsonObject logout(Map<String, String> p) {
        JsonObject user = auth(p);
        if (user == null) return code(403);
        removeWhere(tokens(), "token", p.getOrDefault("token", ""));
        user.addProperty("salt", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        return code(200);
    }

    private JsonObject suggestion(Map<String, String> p) {
        int id = toInt(p.get("id"));
        if (user(id) != null && auth(p) == null) return code(403);
        JsonObject s = new JsonObject();
        for (String key : new String[]{"name", "email", "subject", "body", "language"}) {
            s.addProperty(key, p.getOrDefault(key, ""));
        }
        s.addProperty("user_id", user(id) == null ? -1 : id);
        s.addProperty("date", now());
        suggestions().add(s);
        return code(200);
    }

    // ---------------------------------------------------------------- polls

    /** The poll whose dates hold now, or null. */
    private JsonObject poll(String lang) {
        JsonObject poll = (JsonObject) localize(state.get("poll"), lang);
        String now = now();
        boolean active = text(poll, "start_date").compareTo(now) <= 0 && text(poll, "end_date").compareTo(now) >= 0;
        return active ? poll : null;
    }

    private JsonObject activePoll(String lang) {
        JsonObject poll = poll(lang);
        JsonObject answer = new JsonObject();
        answer.addProperty("active", poll != null);
        if (poll != null) {
            for (String key : new String[]{"id", "token", "title", "start_date", "end_date"}) answer.add(key, poll.get(key));
        }
        return answer;
    }

    private String renderPoll(String token, String lang) {
        JsonObject poll = poll(lang);
        if (poll == null || token.isEmpty()) return null; // the device's push token: the voter
        StringBuilder html = new StringBuilder("<html><body><h2>" + text(poll, "title") + "</h2><p>"
                + text(poll, "question") + "</p><ul>");
        for (JsonElement option : poll.getAsJsonArray("options")) html.append("<li>").append(option.getAsString()).append("</li>");
        return html.append("</ul></body></html>").toString();
    }

    // ---------------------------------------------------------------- geocoding

    /** Reverse (latlng=LAT,LNG: the nearest named place within 1 km) or forward (address=TEXT: the named place it names). */
    private JsonObject geocode(Map<String, String> p) {
        JsonArray results = new JsonArray();
        JsonObject best = null;
        if (p.containsKey("latlng")) {
            String[] ll = p.get("latlng").split(",");
            double lat = Double.parseDouble(ll[0]);
            double lng = Double.parseDouble(ll[1]);
            // Reverse lookup here finds only a seeded geo_places entry within 1000 m, unlike the
            // Geocoding API, which answers with addresses for almost any point on land. Distance
            // uses a flat approximation of 111320 m per degree, with longitude scaled by cos(lat):
            // 0.001 degree of latitude counts as about 111 m.
            double bestDistance = 1000;
            for (JsonElement e : state.getAsJsonArray("geo_places")) {
                JsonObject g = e.getAsJsonObject();
                double dy = (g.get("lat").getAsDouble() - lat) * 111320;
                double dx = (g.get("lng").getAsDouble() - lng) * 111320 * Math.cos(Math.toRadians(lat));
                if (Math.hypot(dx, dy) <= bestDistance) {
                    bestDistance = Math.hypot(dx, dy);
                    best = g;
                }
            }
        } else {
            String text = plain(p.getOrDefault("address", ""));
            for (JsonElement e : state.getAsJsonArray("geo_places")) {
                String name = plain(text(e.getAsJsonObject(), "name"));
                // Forward lookup takes the first seeded place whose accent-free name contains the
                // typed text or is contained in it. The Geocoding API instead resolves any address
                // and may return several ranked results.
                if (best == null && !text.isEmpty() && (name.contains(text) || text.contains(name))) best = e.getAsJsonObject();
            }
        }
        // Gives at most one result, carrying only formatted_address and geometry.location. The
        // Geocoding API's results also carry address_components, place_id and types.
        if (best != null) {
            JsonObject location = new JsonObject();
            location.add("lat", best.get("lat"));
            location.add("lng", best.get("lng"));
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject result = new JsonObject();
            result.add("formatted_address", best.get("address"));
            result.add("geometry", geometry);
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", best == null ? "ZERO_RESULTS" : "OK");
        answer.add("results", results);
        return answer;
    }

    /** Lower case without accents or punctuation, for matching typed place names. */
    private static String plain(String text) {
        return Normalizer.normalize(text.toLowerCase(), Normalizer.Form.NFD).replaceAll("[^a-z0-9 ]", "").trim();
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A copy of the element in which every text given in both languages as {"ca":..,"es":..}
     * becomes the text in lang.
     */
    private static JsonElement localize(JsonElement e, String lang) {
        if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) copy.add(localize(item, lang));
            return copy;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = e.getAsJsonObject();
        if (o.has("ca") && o.has("es") && o.entrySet().size() == 2) return o.get(lang);
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : o.entrySet()) copy.add(entry.getKey(), localize(entry.getValue(), lang));
        return copy;
    }

    /** Turns the seed's relative dates ("now", "now-2d", "now+5d 18:30", "now+3h") into dates from now. */
    private static JsonElement resolveDates(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolveDates(a.get(i)));
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) entry.setValue(resolveDates(entry.getValue()));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE.matcher(e.getAsString());
            if (m.matches()) {
                Calendar c = Calendar.getInstance();
                if (m.group(1) != null) {
                    int field = m.group(2).equals("d") ? Calendar.DAY_OF_MONTH : m.group(2).equals("h") ? Calendar.HOUR_OF_DAY : Calendar.MINUTE;
                    c.add(field, Integer.parseInt(m.group(1)));
                }
                if (m.group(3) != null) {
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(3)));
                    c.set(Calendar.MINUTE, Integer.parseInt(m.group(4)));
                    c.set(Calendar.SECOND, 0);
                }
                return new JsonPrimitive(new SimpleDateFormat(DATE, Locale.ROOT).format(c.getTime()));
            }
        }
        return e;
    }

    private void collectImages(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) collectImages(item);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                if (IMAGE_KEYS.contains(entry.getKey()) && entry.getValue().isJsonPrimitive() && !entry.getValue().getAsString().isEmpty()) {
                    seededImages.add(entry.getValue().getAsString().replaceAll("^/+", ""));
                }
                collectImages(entry.getValue());
            }
        }
    }

    /** Keeps an uploaded image under the path and returns the path as the app appends it to the server address. */
    private String store(String path, byte[] bytes) {
        uploads.put(path, bytes);
        return "/" + path;
    }

    private static JsonArray sortByDesc(JsonArray items, String key) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : items) list.add(e);
        list.sort((a, b) -> text(b.getAsJsonObject(), key).compareTo(text(a.getAsJsonObject(), key)));
        JsonArray sorted = new JsonArray();
        for (JsonElement e : list) sorted.add(e);
        return sorted;
    }

    private static void removeWhere(JsonArray items, String key, String value) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (text(items.get(i).getAsJsonObject(), key).equals(value)) items.remove(i);
        }
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String now() {
        return new SimpleDateFormat(DATE, Locale.ROOT).format(Calendar.getInstance().getTime());
    }

    private static String shift(String date, int field, int amount) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.ROOT);
            Calendar c = Calendar.getInstance();
            c.setTime(format.parse(date));
            c.add(field, amount);
            return format.format(c.getTime());
        } catch (java.text.ParseException e) {
            return date;
        }
    }
}
