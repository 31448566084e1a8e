package com.evrovan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in backend: one in-process server on 127.0.0.1:80 (http) and :443 (https) for every
 * host that the app names. stubs/hosts points those names at this machine; each host's answers are
 * computed from the request and the data files in stubs/data. Every request is recorded, so a test
 * or a run can read what arrived.
 */
public class StubServer {

    /** One host's answers. */
    public interface Host {
        void handle(Request request) throws Exception;
    }

    /** A request as it arrived, and the way to answer it. */
    public static class Request {
        public final String host;
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> params;
        public final byte[] body;
        final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String h = exchange.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "");
            method = exchange.getRequestMethod();
            // The app's paths may hold "//" (its HOST ends in "/"), which java.net.URI would read as
            // an authority: the raw request target is split by hand.
            String target = exchange.getRequestURI().toString();
            int q = target.indexOf('?');
            path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
            query = q < 0 ? null : target.substring(q + 1);
            params = parseForm(query);
            body = readAll(exchange.getRequestBody());
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public void send(int status, String contentType, byte[] data) throws IOException {
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }

        public void send(int status, String contentType, String text) throws IOException {
            send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public void json(String json) throws IOException {
            send(200, "application/json; charset=utf-8", json);
        }

        public void redirect(String location) throws IOException {
            exchange.getResponseHeaders().set("Location", location);
            send(302, null, new byte[0]);
        }

        public void notFound() throws IOException {
            send(404, "text/plain", "not found");
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query);
        }
    }

    private static final String STORE_PASSWORD = "stubpass";
    private static StubServer sInstance;
    /** System property holding the bound ports' handler, shared by every sandbox's copy of this class. */
    private static final String HANDLER = "com.evrovan.stub.handler";

    private final Map<String, Host> mHosts = new HashMap<>();
    private final List<Request> mReceived = Collections.synchronizedList(new ArrayList<Request>());
    private HttpServer mHttp;
    private HttpsServer mHttps;

    /**
     * Starts the server once per JVM; later calls give the running one. Each Robolectric sandbox
     * (e.g. a test class in another graphics mode) loads its own copy of this class, but only the
     * first can bind the ports: they hand every request to the copy whose start() ran last, so the
     * running test class records what arrives.
     */
    @SuppressWarnings("unchecked")
    public static synchronized StubServer start() throws Exception {
        AtomicReference<HttpHandler> handler = (AtomicReference<HttpHandler>) System.getProperties().get(HANDLER);
        if (sInstance == null) {
            StubServer server = new StubServer();
            server.register();
            if (handler == null) {
                handler = new AtomicReference<>();
                server.listen(handler);
                System.getProperties().put(HANDLER, handler);
            }
            sInstance = server;
        }
        handler.set(sInstance::dispatch);
        return sInstance;
    }

    private void register() {
        LightReaderHost lightReader = new LightReaderHost();
        mHosts.put("light.reader.example", lightReader);
        mHosts.put("www.reader.example", lightReader);
        mHosts.put("test.reader.example", lightReader);
        mHosts.put("pb.analytics.example", new AnalyticsHost());
        mHosts.put("img04.images.example", new ImagesHost());
        mHosts.put("novel-api.example", new NovelApiHost());
        mHosts.put("www.qushuba.com", new NovelSiteHost());
        mHosts.put("www.37zw.com", new NovelSiteHost());
        mHosts.put("www.x81zw.com", new NovelSiteHost());
        mHosts.put("m.qu.la", new NovelSiteHost());
        mHosts.put("updates.example", new UpdatesHost());
    }

    private void listen(final AtomicReference<HttpHandler> handler) throws Exception {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        mHttp.createContext("/", exchange -> handler.get().handle(exchange));
        mHttp.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mHttp.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file("stub.p12"))) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mHttps.createContext("/", exchange -> handler.get().handle(exchange));
        mHttps.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mHttps.start();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        mReceived.add(request);
        Host host = mHosts.get(request.host);
        try {
            if (host == null) {
                request.notFound();
            } else {
                host.handle(request);
            }
        } catch (Exception e) {
            request.send(500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** What has arrived for a host, oldest first. */
    public List<Request> received(String host) {
        List<Request> list = new ArrayList<>();
        synchronized (mReceived) {
            for (Request request : mReceived) {
                if (request.host.equals(host)) {
                    list.add(request);
                }
            }
        }
        return list;
    }

    public void clearReceived() {
        mReceived.clear();
    }

    /** A file of the stand-in (stubs/...), found from the project folder. */
    public static java.io.File file(String name) {
        java.io.File dir = new java.io.File(System.getProperty("user.dir"));
        return new java.io.File(new java.io.File(dir, "stubs"), name);
    }

    public static String data(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file("data/" + name).getPath())), StandardCharsets.UTF_8);
    }

    public static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(key, value);
            } catch (IllegalArgumentException | IOException e) {
                map.put(pair, "");
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
