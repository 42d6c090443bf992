/*
 * Runs a local HTTP server on the loopback whose reply status and body each test sets. Each test
 * then posts one request through ServiceProxy, synchronously or asynchronously, and checks the
 * status, error code and data it returns. The session-invalid listener is static, so tearDown
 * clears it after every test.
 */
package com.garratec.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** JSON POSTs to a server on the loopback, and what ServiceProxy makes of its replies. */
@RunWith(RobolectricTestRunner.class)
public class ServiceProxyTest {
    private HttpServer server;
    /**
     * These are volatile because the server's handler thread reads what the test thread writes.
     */
    private volatile int status = 200;
    private volatile String reply = "";
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the URL below reads it back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @After
    public void tearDown() {
        // The listener is static and would otherwise fire in later tests.
        ServiceProxy.SetOnSessionInvalid(null);
        server.stop(0);
    }

    private ServiceRequestContent request() {
        HashMap<String, Object> set = new HashMap<>();
        set.put("carNO", "粤B12345");
        HashMap<String, Object> params = new HashMap<>();
        params.put("sessionID", "s-1");
        params.put("set", set);
        return new ServiceRequestContent("android_V1.2.3", "app_SetCarInfo", params);
    }

    @Test
    public void transportFailuresComeBackAsStatus() {
        // A 500 status fails even when the body is well-formed JSON.
        status = 500;
        reply = "{\"errorCode\":0}";
        assertEquals(ServiceResponseContent.STATUS_HTTP_STATUS_ERROR, new ServiceProxy().DoPost(url, request()).getResponseStatus());

        status = 200;
        // A 200 reply without an errorCode is expected to count as a JSON error, as is the
        // non-JSON body that follows.
        reply = "{\"returnData\":[]}";
        assertEquals(ServiceResponseContent.STATUS_RESPONSE_JSON_ERROR, new ServiceProxy().DoPost(url, request()).getResponseStatus());

        reply = "<html>busy</html>";
        assertEquals(ServiceResponseContent.STATUS_RESPONSE_JSON_ERROR, new ServiceProxy().DoPost(url, request()).getResponseStatus());

        // A string with no scheme fails as a URI error before any connection is tried.
        assertEquals(ServiceResponseContent.STATUS_URI_ERROR, new ServiceProxy().DoPost("no url", request()).getResponseStatus());

        // With the server stopped the connection itself fails, which gives a request error rather
        // than an HTTP status error.
        server.stop(0);
        assertEquals(ServiceResponseContent.STATUS_REQUEST_ERROR, new ServiceProxy().DoPost(url, request()).getResponseStatus());
    }

    @Test
    public void anAsyncPostToAMalformedAddressHandsTheUriErrorToTheCallback() throws Exception {
        AtomicReference<ServiceResponseContent> async = new AtomicReference<>();
        // get() waits for the background post; the callback's result is read only after the main
        // looper is idled.
        new ServiceProxy().DoPostAsync("no url", request(), async::set).get();
        ShadowLooper.idleMainLooper();
        assertEquals(ServiceResponseContent.STATUS_URI_ERROR, async.get().getResponseStatus());
    }

    @Test
    public void invalidSessionFiresTheListenerOnBothPaths() throws Exception {
        AtomicInteger fired = new AtomicInteger();
        ServiceProxy.SetOnSessionInvalid(fired::incrementAndGet);

        // A nonzero error code other than the session one leaves the listener untouched.
        reply = "{\"errorCode\":1}";
        new ServiceProxy().DoPost(url, request());
        assertEquals(0, fired.get());

        // Only this error code fires the listener, once per reply, on this synchronous path and
        // again on the asynchronous one below.
        reply = "{\"errorCode\":655376,\"returnData\":null}";
        ServiceResponseContent res = new ServiceProxy().DoPost(url, request());
        assertEquals(1, fired.get());
        assertEquals(655376, res.getErrorCode());

        AtomicReference<ServiceResponseContent> async = new AtomicReference<>();
        new ServiceProxy().DoPostAsync(url, request(), async::set).get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, fired.get());
        assertEquals(655376, async.get().getErrorCode());
        // On the async path an explicit JSON null reaches the caller as null.
        assertNull(async.get().getReturnData());
    }
}
