/*
 * Stand-in for the app's backend (not the real server): one loopback HTTP server answering the
 * app's form POSTs with the envelope BaseModel reads ({statusCode, userHint, data}), from an
 * in-memory state seeded by the JSON files in stubs/backend/data. Each area registers its
 * endpoints in a class named *Endpoints in this package (static register(Backend)).
 */
package com.rennorel.stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Backend {

    /** statusCode of a successful answer; the app's BaseModel reads any other code as illegal. */
    public static final String OK = "A0000";
    /** statusCode for a token the server does not know (BaseModel.isUserIllegal). */
    public static final String USER_ILLEGAL = "A0401";
    public static final String API = "/api/v2/";

    public interface Endpoint {
        Object handle(Map<String, String> form) throws Failure;
    }

    /** A raw handler for paths outside the form API (cloud storage objects, downloads). */
    public interface RawHandler {
        boolean handle(HttpExchange exchange, byte[] body) throws IOException;
    }

    public static class Failure extends Exception {
        public final String code;

        public Failure(String code, String hint) {
            super(hint);
            this.code = code;
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** The seeded state: one member per data file (its name without .json). */
    public final JsonObject state = new JsonObject();
    /** One line per request served: path and fields. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public boolean quiet;

    private final Map<String, Endpoint> mEndpoints = new TreeMap<>();
    private final List<RawHandler> mRawHandlers = new ArrayList<>();
    private HttpServer mServer;

    public static Backend create() {
        Backend backend = new Backend();
        backend.seed(new File("stubs/backend/data"));
        try {
            File dir = new File(Backend.class.getResource("").toURI());
            String[] names = dir.list();
            java.util.Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith("Endpoints.class")) {
                    Class<?> c = Class.forName(Backend.class.getPackage().getName() + "." + name.replace(".class", ""));
                    c.getMethod("register", Backend.class).invoke(null, backend);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return backend;
    }

    public void seed(File dir) {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) {
            return;
        }
        for (File f : files) {
            try {
                state.add(f.getName().replace(".json", ""),
                        JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void on(String path, Endpoint endpoint) {
        mEndpoints.put(path, endpoint);
    }

    public void onRaw(RawHandler handler) {
        mRawHandlers.add(handler);
    }

    /** Starts on 127.0.0.1 and a free port; returns the API base URL the app's host setting takes. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::serve);
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mServer.start();
        return baseUrl() + API.substring(1);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith(API)) {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                String name = path.substring(API.length());
                print(exchange.getRequestMethod() + " " + name + " " + form);
                reply(exchange, 200, "application/json", GSON.toJson(answer(name, form)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            print(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            for (RawHandler handler : mRawHandlers) {
                if (handler.handle(exchange, body)) {
                    return;
                }
            }
            reply(exchange, 404, "text/plain", new byte[0]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The envelope for one form POST. */
    public JsonObject answer(String name, Map<String, String> form) {
        JsonObject envelope = new JsonObject();
        Endpoint endpoint = mEndpoints.get(name);
        if (endpoint == null) {
            envelope.addProperty("statusCode", "A0404");
            envelope.addProperty("userHint", "unknown endpoint " + name);
            return envelope;
        }
        try {
            Object data = endpoint.handle(form);
            envelope.addProperty("statusCode", OK);
            envelope.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        } catch (Failure f) {
            envelope.addProperty("statusCode", f.code);
            envelope.addProperty("userHint", f.getMessage());
        }
        return envelope;
    }

    private void print(String line) {
        log.add(line);
        if (!quiet) {
            System.out.println("[backend] " + line);
        }
    }

    public static void reply(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        if (body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** The state member of a data file, made on first use. */
    public JsonObject table(String name) {
        if (!state.has(name)) {
            state.add(name, new JsonObject());
        }
        return state.getAsJsonObject(name);
    }

    public static int intField(Map<String, String> form, String key) throws Failure {
        try {
            return Integer.parseInt(form.get(key));
        } catch (NumberFormatException e) {
            throw new Failure("A0400", "bad field " + key);
        }
    }
}
