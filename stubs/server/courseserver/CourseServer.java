/*
 * Serves a loopback-only HTTP server where Handle decodes the form-encoded request body, Route
 * picks a handler by method and path, and the handler's JSON object is sent back, or a 404 with
 * success 0 when no route matches. Any path under /thumbs/ gets the bytes of one PNG file,
 * whatever course id it names. Handlers read and change the seed object itself: they add users to
 * its users array and store replies and push tokens on those users. This state lives only as long
 * as the process. Route and user() are synchronized on the server, so requests and outside lookups
 * share the seed under one lock. Login lists, for each of the user's courses, only the videos the
 * user has not yet replied to. A new user gets an 8-character code that no stored user has, and an
 * id one above the highest stored id.
 */
package courseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's course server: the six endpoints the app calls, on this machine only,
 * with its state in memory, seeded from seed.json beside this folder. Every reply is a JSON object
 * with "success" (1 done, 2 the user's token is refused, 0 wrong input) and, when not 1, "message".
 * Run alone: mvn -q test-compile exec:java -Dexec.mainClass=courseserver.CourseServer
 * -Dexec.classpathScope=test [-Dexec.args="PORT SEED"]
 */
public class CourseServer {

    public static final String SEED = "stubs/server/seed.json";
    private static final Path THUMB = Paths.get("stubs/server/thumb.png");
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final HttpServer http;
    private final String base;
    private final JSONObject seed;
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port, ReadSeed(args.length > 1 ? args[1] : SEED));
        System.out.println("Course server on http://127.0.0.1:" + port + "/");
    }

    public static JSONObject ReadSeed(String path) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public static CourseServer start(int port, JSONObject seed) throws IOException {
        return new CourseServer(port, seed);
    }

    private CourseServer(int port, JSONObject seed) throws IOException {
        this.seed = seed;
        base = "http://127.0.0.1:" + port + "/";
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::Handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The stored user with that access code, or null. */
    public synchronized JSONObject user(String code) {
        return Find(seed.optJSONArray("users"), "code", code);
    }

    private void Handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/thumbs/")) {
            Send(exchange, 200, "image/png", Files.readAllBytes(THUMB));
            return;
        }
        JSONObject reply;
        try {
            Map<String, String> params = Form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = Route(exchange.getRequestMethod(), path, params);
        } catch (JSONException e) {
            reply = Refuse(0, "Error del servidor: " + e.getMessage());
        }
        if (reply == null) {
            Send(exchange, 404, "application/json", Refuse(0, "No existe " + path).toString().getBytes(StandardCharsets.UTF_8));
        } else {
            Send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject Route(String method, String path, Map<String, String> params) throws JSONException {
        if (method.equals("GET") && path.equals("/company_courses/get_public_courses.json")) {
            return PublicCourses();
        }
        if (!method.equals("POST")) {
            return null;
        }
        if (path.equals("/company_users/login.json")) {
            return Login(params);
        }
        if (path.equals("/company_course_question_answer/reply_video.json")) {
            return Reply(params);
        }
        if (path.equals("/company_users/update_token_push_android.json")) {
            return UpdateTokenPush(params);
        }
        if (path.startsWith("/company/generate_user/") && path.endsWith(".json")) {
            return GenerateUser(path.substring("/company/generate_user/".length(), path.length() - 5), params);
        }
        if (path.startsWith("/company_users/take_public_course/") && path.endsWith(".json")) {
            return TakePublicCourse(path.substring("/company_users/take_public_course/".length(), path.length() - 5), params);
        }
        return null;
    }

    private JSONObject Login(Map<String, String> params) throws JSONException {
        JSONObject user = user(params.get("company_user[code]"));
        if (user == null) {
            return Refuse(0, "Código de acceso no válido");
        }
        String token = params.get("company_user[token]");
        if (token != null && !token.equals(user.getString("token"))) {
            return Refuse(2, "Tu sesión ya no es válida, vuelve a registrarte");
        }
        StoreTokenPush(user, params.get("company_user[token_push]"));
        JSONObject replies = user.has("replies") ? user.getJSONObject("replies") : new JSONObject();
        JSONArray courses = new JSONArray();
        for (String id : Ids(user.getJSONArray("courses"))) {
            for (JSONObject video : Each(Course(id).getJSONArray("videos"))) {
                if (!replies.has(video.getString("id"))) {
                    courses.put(new JSONObject()
                            .put("company_course_video_id", video.getInt("id"))
                            .put("video", base + video.getString("video"))
                            .put("question", video.getString("question"))
                            .put("question_options", video.getJSONArray("question_options")));
                }
            }
        }
        int version = Integer.parseInt(params.getOrDefault("android", "0"));
        return Done().put("company_user", Public(user))
                .put("current_app", version >= seed.getInt("android_version"))
                .put("courses", courses);
    }

    private JSONObject GenerateUser(String companyCode, Map<String, String> params) throws JSONException {
        JSONObject company = Find(seed.getJSONArray("companies"), "code", companyCode);
        if (company == null) {
            return Refuse(0, "Empresa no encontrada");
        }
        JSONObject user = NewUser(params);
        if (user == null) {
            return Refuse(0, "Nombre y email son requeridos");
        }
        user.put("company", companyCode).put("courses", new JSONArray(company.getJSONArray("courses").toString()));
        return Done().put("message", "Usuario creado en " + company.getString("name")).put("company_user", Public(user));
    }

    private JSONObject PublicCourses() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject course : Each(seed.getJSONArray("courses"))) {
            if (course.getBoolean("public")) {
                list.put(new JSONObject().put("id", course.getInt("id")).put("name", course.getString("name"))
                        .put("description", course.getString("description"))
                        .put("thumb", base + "thumbs/" + course.getInt("id") + ".png"));
            }
        }
        return Done().put("company_courses", list);
    }

    private JSONObject TakePublicCourse(String courseId, Map<String, String> params) throws JSONException {
        JSONObject course = Course(courseId);
        if (course == null || !course.getBoolean("public")) {
            return Refuse(0, "Curso no encontrado");
        }
        JSONObject user;
        if (params.containsKey("company_user_id")) {
            user = UserById(params.get("company_user_id"));
            if (user == null || !user.getString("token").equals(params.get("token"))) {
                return Refuse(2, "Tu sesión ya no es válida");
            }
        } else {
            user = NewUser(params);
            if (user == null) {
                return Refuse(0, "Nombre y email son requeridos");
            }
        }
        JSONArray courses = user.getJSONArray("courses");
        if (!Ids(courses).contains(courseId)) {
            courses.put(course.getInt("id"));
        }
        return Done().put("message", "Te inscribiste en " + course.getString("name")).put("company_user", Public(user));
    }

    private JSONObject Reply(Map<String, String> params) throws JSONException {
        JSONObject user = UserById(params.get("company_user[id]"));
        if (user == null || !user.getString("token").equals(params.get("verification_token"))) {
            return Refuse(2, "Tu sesión ya no es válida");
        }
        String videoId = params.getOrDefault("course_video[id]", "");
        JSONObject video = null;
        for (String id : Ids(user.getJSONArray("courses"))) {
            for (JSONObject candidate : Each(Course(id).getJSONArray("videos"))) {
                if (candidate.getString("id").equals(videoId)) {
                    video = candidate;
                }
            }
        }
        if (video == null) {
            return Refuse(0, "Video no encontrado en tus cursos");
        }
        String reply = params.getOrDefault("reply", "");
        boolean known = false;
        for (JSONObject option : Each(video.getJSONArray("question_options"))) {
            known |= option.getString("option").equals(reply);
        }
        if (!known) {
            return Refuse(0, "Respuesta no válida");
        }
        if (!user.has("replies")) {
            user.put("replies", new JSONObject());
        }
        user.getJSONObject("replies").put(videoId, reply);
        return Done().put("message", "Respuesta guardada");
    }

    private JSONObject UpdateTokenPush(Map<String, String> params) throws JSONException {
        JSONObject user = user(params.get("company_user[code]"));
        if (user == null || !user.getString("token").equals(params.get("company_user[token]"))) {
            return Refuse(2, "Tu sesión ya no es válida");
        }
        if (!StoreTokenPush(user, params.get("company_user[token_push]"))) {
            return Refuse(0, "Token de notificaciones vacío");
        }
        return Done().put("message", "Token actualizado");
    }

    /** A new user with its own access code and token, or null without a name and an email. */
    private JSONObject NewUser(Map<String, String> params) throws JSONException {
        String name = params.getOrDefault("company_user[name]", "").trim();
        String email = params.getOrDefault("company_user[email]", "").trim();
        if (name.isEmpty() || email.isEmpty()) {
            return null;
        }
        String code;
        do {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                builder.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            code = builder.toString();
        } while (user(code) != null);
        JSONArray users = seed.getJSONArray("users");
        int id = 1;
        for (JSONObject other : Each(users)) {
            id = Math.max(id, other.getInt("id") + 1);
        }
        JSONObject user = new JSONObject().put("id", id).put("name", name).put("email", email).put("code", code)
                .put("token", UUID.randomUUID().toString()).put("courses", new JSONArray());
        StoreTokenPush(user, params.get("company_user[token_push_android]"));
        users.put(user);
        return user;
    }

    private boolean StoreTokenPush(JSONObject user, String tokenPush) throws JSONException {
        if (tokenPush == null || tokenPush.isEmpty()) {
            return false;
        }
        user.put("token_push", tokenPush);
        return true;
    }

    private JSONObject UserById(String id) {
        return Find(seed.optJSONArray("users"), "id", id);
    }

    private JSONObject Course(String id) {
        return Find(seed.optJSONArray("courses"), "id", id);
    }

    /** The first object of the array whose field reads as the value, or null. */
    private static JSONObject Find(JSONArray array, String field, String value) {
        for (JSONObject object : Each(array)) {
            if (object.optString(field).equals(value)) {
                return object;
            }
        }
        return null;
    }

    private static JSONObject Public(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.getInt("id")).put("name", user.getString("name"))
                .put("email", user.getString("email")).put("code", user.getString("code"))
                .put("token", user.getString("token"));
    }

    private static JSONObject Done() throws JSONException {
        return new JSONObject().put("success", 1);
    }

    private static JSONObject Refuse(int success, String message) {
        try {
            return new JSONObject().put("success", success).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> Each(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    private static List<String> Ids(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static Map<String, String> Form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void Send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
