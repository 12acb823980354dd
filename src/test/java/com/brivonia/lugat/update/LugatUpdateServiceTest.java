/*
 * Runs LugatUpdateService against a local HTTP server on the port that the lugat.server system
 * property names, then reads the tables back through the provider. Either a Python script process
 * or an in-test HttpServer answers, and stopServers ends whichever one the test started. The
 * service runs synchronously through Robolectric's intent service controller, using the intent
 * that the list activity's first start queued.
 */
package com.brivonia.lugat.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brivonia.lugat.db.LugatContentProviderTest.column;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.brivonia.lugat.ResourceListActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LugatUpdateServiceTest {

    /**
     * lugat.server holds a URI and only its port is used; the script and the HttpServer both take
     * this port.
     */
    private static final int PORT = Uri.parse(System.getProperty("lugat.server")).getPort();

    private final Application app = RuntimeEnvironment.getApplication();
    private Process stub;
    private HttpServer notJson;

    @After
    public void stopServers() throws Exception {
        if (stub != null) {
            stub.destroy();
            // waitFor holds the test until the process has ended, before the next test needs the
            // port.
            stub.waitFor();
        }
        if (notJson != null)
            notJson.stop(0);
    }

    private static boolean serverAnswers() {
        // A successful TCP connect counts as an answering server; the socket closes at once.
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // The app's first start copies the bundled database and starts the service: run what it started
    private void runUpdateServiceOfFirstStart() {
        Robolectric.buildActivity(ResourceListActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        // create() and then handleIntent() run the service's work on the test thread, so the
        // tables are final when it returns.
        Robolectric.buildIntentService(LugatUpdateService.class, started).create().handleIntent();
    }

    @Test
    public void fetchesNewPagesThenUpdatesAndDeletes() throws Exception {
        // The stand-in that the README starts, or one of the test's own
        if (!serverAnswers())
            stub = new ProcessBuilder("python3", "stubs/lugat_server.py", String.valueOf(PORT)).inheritIO().start();
        // Polls every 100 ms and fails after 100 tries, about ten seconds.
        for (int tries = 0; !serverAnswers(); tries++) {
            assertTrue(tries < 100);
            Thread.sleep(100);
        }
        runUpdateServiceOfFirstStart();

        // Five newer resources came in three pages; resource 12 was removed with its terms and definitions
        assertEquals("1;2;3;4;5;6;7;8;9;10;11;13;14;15;16;17;18;19;20;21;", column("resources", "_id", null));
        assertEquals("", column("terms", "value", "resource_id = 12"));
        assertEquals("", column("definitions", "value", "resource_id = 12"));
        assertEquals("Пароль;Парол;Parol;Password;", column("terms", "value", "resource_id = 21"));
        assertEquals("Секретное слово для входа.;Кириш учун махфий сўз.;Kirish uchun maxfiy so'z.;A secret word for logging in.;",
                column("definitions", "value", "resource_id = 21"));
        // Resource 5 changed: each language's term is its own
        assertEquals("Компьютерная сеть;Компьютер тармоғи;Kompyuter tarmog'i;Computer network;",
                column("terms", "value", "resource_id = 5"));
    }

    @Test
    public void answerThatIsNotJsonLeavesTheDatabase() throws Exception {
        notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        notJson.createContext("/", exchange -> {
            byte[] body = "<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8);
            // Status 200 with a body of known length, so the service gets an ordinary answer that
            // just isn't JSON.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        notJson.start();
        runUpdateServiceOfFirstStart();

        // Sixteen resources and resource 5's bundled terms show that the bad answer changed
        // nothing.
        assertEquals(16, column("resources", "_id", null).split(";").length);
        assertEquals("Сеть;Тармоқ;Tarmoq;Network;", column("terms", "value", "resource_id = 5"));
    }

    @Test
    public void connectedMobileNetworkStartsTheServiceAndNoneDoesNot() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast goes to whatever the app registered for connectivity changes; idling the
        // looper delivers it before the check.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LugatUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // getNextStartedService takes the intent it returns off the queue, so after the mobile
        // network is cleared a null means the second broadcast started nothing.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
