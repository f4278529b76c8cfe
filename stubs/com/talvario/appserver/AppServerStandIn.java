package com.talvario.appserver;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the app server, which can't be had here: a small HTTP server on loopback that
 * answers the SDK's calls from what it is sent and from its data folder (stubs/appserver-data).
 * Each area's calls are registered as routes by path prefix; every call is kept in `calls`.
 * Users are the ones in users.json, authenticated by HTTP Basic (user id and secret).
 */
public class AppServerStandIn {

    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    /** One call as the server received it. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final byte[] body;
        public JsonObject user; // null when the credentials are not a known user's

        public Call(String method, String path, String rawQuery, byte[] body) {
            this.method = method;
            this.path = path;
            this.body = body;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }

        public String bodyString() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonObject json() {
            return JsonParser.parseString(bodyString()).getAsJsonObject();
        }

        public String userSecret() {
            return user.get("user_secret").getAsString();
        }
    }

    /** What the server answers. */
    public static class Reply {
        public final int code;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object answer) {
            return new Reply(200, "application/json", GsonHelper.getGson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply error(int code, String message) {
            JsonObject answer = new JsonObject();
            answer.addProperty("is_success", false);
            answer.addProperty("message", message);
            return new Reply(code, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public final File dataDir;
    public final HttpServer server;
    public final Map<String, Route> routes = new LinkedHashMap<>();
    public final Map<String, Route> openRoutes = new LinkedHashMap<>();
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    public final DriveRoutes driveRoutes;

    public AppServerStandIn(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        driveRoutes = DriveRoutes.register(this);
        S3Routes.register(this, driveRoutes);
        JobRoutes.register(this);
        PanicRoutes.register(this);
    }

    /// starts the server and points the app's server, S3 and tag camera settings at it
    public static AppServerStandIn startFor(Context context, File dataDir) throws IOException {
        AppServerStandIn standIn = new AppServerStandIn(dataDir);
        standIn.server.start();
        Sp.get(context).edit().putString("app_server_url", standIn.url()).putString("s3_endpoint", standIn.url())
                .putString("tag_wifi_base_url", standIn.url() + "/tag-camera").commit();
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public JsonElement readData(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    /// the calls received on a path, in order
    public List<Call> callsTo(String path) {
        List<Call> found = new ArrayList<>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.path.equals(path)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    /// the user of the HTTP Basic credentials, or null
    public JsonObject authenticate(String authorization) throws IOException {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] idAndSecret = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonArray users = readData("users.json").getAsJsonArray();
        for (JsonElement user : users) {
            JsonObject u = user.getAsJsonObject();
            if (idAndSecret.length == 2 && u.get("user_id").getAsString().equals(idAndSecret[0])
                    && u.get("user_secret").getAsString().equals(idAndSecret[1])) {
                return u;
            }
        }
        return null;
    }

    /// longest matching path prefix among the routes
    public Route find(Map<String, Route> table, String path) {
        Route found = null;
        int length = -1;
        for (Map.Entry<String, Route> route : table.entrySet()) {
            if (path.startsWith(route.getKey()) && route.getKey().length() > length) {
                found = route.getValue();
                length = route.getKey().length();
            }
        }
        return found;
    }

    public void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body.toByteArray());
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                call.headers.put(header.getKey(), header.getValue().get(0));
            }
            calls.add(call);
            Route open = find(openRoutes, call.path);
            Route route = find(routes, call.path);
            if (open != null) {
                reply = open.handle(call);
            } else if (route == null) {
                reply = Reply.error(404, "no such call");
            } else if ((call.user = authenticate(call.headers.get("Authorization"))) == null) {
                reply = Reply.error(401, "unknown user");
            } else {
                reply = route.handle(call);
            }
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }
}
