package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Stands in for the app's web service (the webservices/ calls of WebServiceUrls and APIInterface, and
 * the uploaded images it serves) and for Google's Geocoding and Place Autocomplete web APIs
 * (maps/api/...): a small HTTP server on 127.0.0.1, on the JDK's com.sun.net.httpserver, its data in
 * memory (Store). This file is the core: starting, routing by path, the reply envelope. Each area
 * puts its calls in its own file with on(path, call) and is named once in routes().
 *
 * On its own: java -cp target/stub-server stubserver.StubServer [port] (default 18080), from the
 * project root (Google reads stubs/server/places.txt). In the tests: start(port), once per JVM.
 */
public final class StubServer {

    /** One call: computes its reply from the request and the store. */
    public interface Call {
        /** A Map or List is sent as JSON, Bytes as they are, null as "404 not found". */
        Object answer(Request request) throws Exception;
    }

    /** A reply that is not JSON (an image). */
    public static final class Bytes {
        final String type;
        final byte[] data;

        public Bytes(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /** System property (a JVM-wide slot) holding a Runnable that stops the running server. */
    private static final String RUNNING = "stubserver.running";

    private static final Map<String, Call> calls = new HashMap<>();
    private static final Store store = new Store();
    private static Runnable stopper;

    private static void routes() throws IOException {
        Accounts.routes();
        Google.routes();
        Places.routes();
        Chats.routes();
        Social.routes();
        Friends.routes();
    }

    /** Answers requests for this path ("webservices/login"), or for every path under it if it ends with "/". */
    public static void on(String path, Call call) {
        calls.put(path, call);
    }

    /** What the server holds. */
    public static Store store() {
        return store;
    }

    /**
     * Starts the server on 127.0.0.1:port unless it runs already; false if another process holds the
     * port (that one is left alone). A copy of this class in another class loader (another Robolectric
     * sandbox) may run it: that one is stopped and this one started, so that store() is always the
     * store of the server that answers.
     */
    public static synchronized boolean start(int port) throws IOException {
        Object running = System.getProperties().get(RUNNING);
        if (running != null && running == stopper) {
            return true;
        }
        if (running instanceof Runnable) {
            ((Runnable) running).run();
        }
        if (calls.isEmpty()) {
            routes();
        }
        final HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (BindException e) {
            return false;
        }
        server.createContext("/", StubServer::serve);
        server.start();
        stopper = () -> server.stop(0);
        System.getProperties().put(RUNNING, stopper);
        return true;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        if (!start(port)) {
            System.err.println("Port " + port + " is taken.");
            System.exit(1);
        }
        System.out.println("Stub server on http://127.0.0.1:" + port + "/");
    }

    /** The reply envelope: {"status", "message", "active": true}; the caller adds "data". */
    public static Map<String, Object> reply(boolean status, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        reply.put("message", message);
        reply.put("active", true);
        return reply;
    }

    /** The reply to a call for an account that does not exist (any more): the app shows its deactivation dialog. */
    public static Map<String, Object> inactive() {
        Map<String, Object> reply = reply(false, "Ce compte n'existe pas ou a \u00e9t\u00e9 d\u00e9sactiv\u00e9.");
        reply.put("active", false);
        return reply;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            Request request = new Request(exchange);
            Call call = find(request.path);
            answer = call == null ? null : call.answer(request);
            if (answer == null) {
                System.err.println("stub server: nothing at /" + request.path);
                code = 404;
                answer = reply(false, "Nothing at /" + request.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            answer = reply(false, String.valueOf(e));
        }
        Bytes bytes = answer instanceof Bytes ? (Bytes) answer
                : new Bytes("application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", bytes.type);
        exchange.sendResponseHeaders(code, bytes.data.length == 0 ? -1 : bytes.data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes.data);
        out.close();
    }

    private static Call find(String path) {
        Call call = calls.get(path);
        for (int slash = path.lastIndexOf('/'); call == null && slash >= 0; slash = path.lastIndexOf('/', slash - 1)) {
            call = calls.get(path.substring(0, slash + 1));
        }
        return call;
    }
}
