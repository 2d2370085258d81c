/*
 * Base for the app's Robolectric tests. Before each test it clears Paper's books, loads canned
 * JSON answers and starts an HTTP server on port 8088 that records and answers every request. A
 * request without the app or admin Basic credentials gets 401. Otherwise an answer keyed by
 * credentials plus path wins over one keyed by path alone, and a missing answer gives 404. Tests
 * change answers, inspect requests, drive the main looper with waitFor and open SplashScreen
 * through start or startWith.
 */
package de.lorvenix.gba;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import de.lorvenix.R;
import de.lorvenix.gba.component.SplashScreen;

import io.paperdb.Paper;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A portal on server_url's port: answers by "Authorization path" or path, and records requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {

    /**
     * The only two Authorization values the stub accepts; auth Base64-encodes user:password after
     * getBytes in the platform's default charset.
     */
    static final String APP_AUTH = auth("gba-app:app-secret");
    static final String ADMIN_AUTH = auth("admin:admin-secret");

    /**
     * One recorded request: method, URI with its query, the Authorization and Device headers, null
     * when absent, and the raw body bytes.
     */
    record Request(String method, String uri, String auth, String device, byte[] body) { }

    /**
     * Concurrent collections, because the server's thread writes while the test thread reads and
     * edits them.
     */
    protected final Map<String, String> answers = new ConcurrentHashMap<>();
    protected final List<Request> requests = new CopyOnWriteArrayList<>();
    protected GbaApplication app;
    private HttpServer server;

    // catches all that the app posts on its bus, in the order posted, as the main thread runs
    public static class Received {
        public final List<Object> events = new CopyOnWriteArrayList<>();

        public void onEventMainThread(Object event) {
            events.add(event);
        }
    }

    static String auth(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    @Before
    public void startPortal() throws Exception {
        app = (GbaApplication) RuntimeEnvironment.getApplication();
        // Paper keeps its books across tests
        Paper.book().destroy();
        Paper.book("appState").destroy();
        answers.put("currentApp", data("currentApp.json"));
        // The path ends with the default locale's toString, for example en_US, so the app has to
        // ask for the configuration in that locale.
        answers.put("configureV2/garching/" + Locale.getDefault(), data("configureV2/garching.json"));
        answers.put("component/upload1", data("component/upload1.json"));
        answers.put("deviceInfo", "{\"deviceId\":\"d1\",\"pin\":\"4711\",\"adminDevice\":false,\"connectToken\":\"ct\",\"webToken\":{\"tokenValue\":\"wt\"}}");
        // The admin variant is the same record with adminDevice true; false occurs only once in
        // that JSON, so replace changes just that flag.
        answers.put(ADMIN_AUTH + " deviceInfo", answers.get("deviceInfo").replace("false", "true"));
        server = HttpServer.create(new InetSocketAddress(8088), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), auth,
                    exchange.getRequestHeaders().getFirst("Device"), exchange.getRequestBody().readAllBytes()));
            String path = exchange.getRequestURI().getPath().substring(1);
            // Example: with ADMIN_AUTH and path deviceInfo, the key ADMIN_AUTH + " deviceInfo"
            // exists and the admin record is sent; with APP_AUTH no such key exists, so the plain
            // deviceInfo answer is used.
            String answer = answers.getOrDefault(auth + " " + path, answers.get(path));
            // Credentials are checked first, so wrong credentials get 401 even where an answer
            // exists.
            int status = !APP_AUTH.equals(auth) && !ADMIN_AUTH.equals(auth) ? 401 : answer == null ? 404 : 200;
            byte[] body = status == 200 ? answer.getBytes("UTF-8") : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A length of -1 tells HttpServer that no body follows, so writing the empty array
            // afterwards sends nothing.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopPortal() {
        server.stop(0);
    }

    static String data(String file) throws Exception {
        return Files.readString(Paths.get("stubs/portal/data", file));
    }

    // runs the main looper until the condition holds, for five seconds at most
    static void waitFor(BooleanSupplier condition) throws Exception {
        // It returns without failing when the condition never holds, so callers must assert
        // afterwards; each round sleeps before it idles the looper.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    static SplashScreen start(String componentId) throws Exception {
        return startWith(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class).putExtra("componentId", componentId));
    }

    static SplashScreen startWith(Intent intent) throws Exception {
        SplashScreen screen = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        // Returns once a fragment fills the content container, or after the wait runs out, in
        // which case shown can still be null.
        waitFor(() -> shown(screen) != null);
        return screen;
    }

    static Fragment shown(SplashScreen screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.splashscreen_content);
    }
}
