// Fetches a DIAL app resource from a local HTTP server through AsyncHttp, the way DIALController
// does, and checks what DIALGetResponseParser reads from it.
package tv.belsario.model.controllers.services.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import tv.belsario.model.controllers.services.common.AppState;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;

@RunWith(RobolectricTestRunner.class)
public class DIALGetResponseParserTest {

    private static final String APP_NAME = "BelsarioApp";

    private HttpServer mServer;
    /**
     * Volatile because the server's handler thread reads it while each test sets it from the test
     * thread.
     */
    private volatile String mState;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which fetch reads back with
        // getAddress().getPort().
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Serves a DIAL app resource whose state element carries the current mState, so each test
        // chooses the state by setting mState first.
        mServer.createContext("/apps/" + APP_NAME, exchange -> {
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\" dialVer=\"2.1\">"
                    + "<name>" + APP_NAME + "</name>"
                    + "<options allowStop=\"true\"/>"
                    + "<state>" + mState + "</state>"
                    + "<link rel=\"run\" href=\"run\"/>"
                    + "</service>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            // The length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange, so the client receives a complete
            // response.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for exchanges still in progress.
        mServer.stop(0);
    }

    @Test
    public void readsRunningState() {
        mState = "running";
        DIALGetResponseParser parser = fetch();
        assertTrue(parser.mFound);
        assertEquals(AppState.RUNNING, parser.mDialAppState);
        // A running app carries no install URL, so none is read.
        assertNull(parser.mDialInstallURI);
    }

    @Test
    public void readsInstallableStateWithInstallUrl() {
        // An installable state is "installable=" followed by the URL, which the parser keeps as
        // mDialInstallURI.
        mState = "installable=http://127.0.0.1/store/belsario";
        DIALGetResponseParser parser = fetch();
        assertTrue(parser.mFound);
        assertEquals(AppState.INSTALLABLE, parser.mDialAppState);
        assertEquals("http://127.0.0.1/store/belsario", parser.mDialInstallURI);
    }

    @Test
    public void anInstallUrlWithAQueryIsReadWhole() {
        // The URL holds a second '=' in its query; the parser must keep everything after the first
        // "installable=", not cut at the next '='.
        mState = "installable=http://127.0.0.1/store?app=belsario";
        assertEquals("http://127.0.0.1/store?app=belsario", fetch().mDialInstallURI);
    }

    private DIALGetResponseParser fetch() {
        final DIALGetResponseParser parser = new DIALGetResponseParser(APP_NAME);
        // Stays -1 until onSuccess records the HTTP status, so the loop below can tell when the
        // answer came.
        final AtomicInteger status = new AtomicInteger(-1);
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/apps/" + APP_NAME;

        // The handler fills the given parser from the response XML; onSuccess only records the
        // status.
        AsyncHttp.getInstance().get(url, new AsyncXMLHttpResponseHandler<DIALGetResponseParser>(parser) {
            @Override
            public void onSuccess(int statusCode, Header[] headers) {
                status.set(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error) {
                // Any failed GET fails the test with its status and cause.
                throw new AssertionError("DIAL GET failed with status " + statusCode, error);
            }
        });

        // Gives the request 10 s; past that, the loop stops and the status check below fails with
        // -1.
        long deadline = System.currentTimeMillis() + 10_000;
        while (status.get() == -1 && System.currentTimeMillis() < deadline) {
            // Runs whatever is queued on Robolectric's main looper, then sleeps 20 ms so the
            // request can advance on other threads.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(200, status.get());
        return parser;
    }
}
