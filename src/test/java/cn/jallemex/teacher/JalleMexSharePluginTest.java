/*
 * Runs the share plugin against a local HTTP server standing in for the upload endpoint. Before
 * each test the server starts on a free loopback port. It records the headers and body of each
 * request and replies with the current status and answer fields. The activity is then launched
 * with one shared PDF, the page is pointed at the server, and a session cookie is set for it.
 * Tests call plugin methods through the base class and check the reply, the recorded request and
 * what is left in the store. They can change status or answer before a call to make the server
 * refuse.
 */
package cn.jallemex.teacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs UiThreadWebView for every test here, so reading getUrl from any thread but the main one
 * throws.
 */
@Config(shadows = JalleMexSharePluginTest.UiThreadWebView.class)
public class JalleMexSharePluginTest extends AppTestBase {
    /** A WebView that, like Android's, throws when it is read off the UI thread. */
    @Implements(WebView.class)
    public static class UiThreadWebView extends ShadowWebView {
        @Implementation
        @Override
        protected String getUrl() {
            // Looper.myLooper is null on a thread without a looper, which also differs from the
            // main looper and so throws.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new RuntimeException("A WebView method was called on thread " + Thread.currentThread().getName());
            }
            return super.getUrl();
        }
    }

    private HttpServer server;
    /**
     * status and answer are read on each request, so a test can change them between calls.
     */
    private int status = 200;
    private String answer = "{\"ok\":true}";
    /**
     * Stays null until a request reaches the server; the refusal test relies on that to show that
     * rejected calls never left the device.
     */
    private Headers received;
    private byte[] body;
    /**
     * Id of the single share queued during setup.
     */
    private String id;

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/jallemex/v1/courseware/uploads", exchange -> {
            received = exchange.getRequestHeaders();
            body = exchange.getRequestBody().readAllBytes();
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, not the character count, so the Chinese
            // error text in the refusal test is not cut off.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        });
        server.start();
        // launch waits for the copy, so the store holds exactly this five-byte share afterwards.
        launch(share(Intent.ACTION_SEND, file("教案 1.pdf", "%PDF-".getBytes())));
        String page = "http://localhost:" + server.getAddress().getPort() + "/";
        webView.loadUrl(page);
        // The upload test expects this cookie back in the request's Cookie header.
        CookieManager.getInstance().setCookie(page, "sid=s1");
        id = store().list().get(0).id;
    }

    @After
    public void stopPortal() {
        server.stop(0);
    }

    @Test
    public void listsPendingShares() throws Exception {
        JSONObject data = call("getPendingShares", "{}").getJSONObject("data");
        assertTrue(data.getBoolean("accountContextSupported"));
        JSONObject item = data.getJSONArray("items").getJSONObject(0);
        assertEquals(id, item.getString("id"));
        assertEquals("教案 1.pdf", item.getString("name"));
        assertEquals("application/octet-stream", item.getString("mimeType"));
        // 5 is the byte length of %PDF-.
        assertEquals(5, item.getLong("size"));
        assertEquals(store().list().get(0).createdAt, item.getLong("createdAt"));
    }

    @Test
    public void uploadsShareWithItsHeadersAndReportsProgress() throws Exception {
        // Posted without waiting; its events are collected by callback id after the upload has
        // answered.
        String listener = post("addListener", "{\"eventName\":\"uploadProgress\"}");
        JSONObject answer = call("uploadShare", "{\"id\":\"" + id + "\",\"accountId\":\"acc-1\",\"roleContextId\":\"role-2\"}");
        JSONObject data = answer.getJSONObject("data");
        assertEquals(200, data.getInt("statusCode"));
        assertEquals("{\"ok\":true}", data.getString("response"));
        assertArrayEquals("%PDF-".getBytes(), body);
        // The name arrives URL-encoded as UTF-8, with the space sent as +.
        assertEquals("%E6%95%99%E6%A1%88+1.pdf", received.getFirst("X-File-Name"));
        assertEquals("5", received.getFirst("X-File-Size"));
        assertEquals("application/octet-stream", received.getFirst("X-File-Mime"));
        assertEquals("jallemex-android-share-" + id, received.getFirst("Idempotency-Key"));
        assertEquals("acc-1", received.getFirst("X-JalleMex-Account-Context"));
        assertEquals("role-2", received.getFirst("X-JalleMex-Role-Context"));
        assertTrue(received.getFirst("Cookie").startsWith("sid=s1"));
        // A successful upload removes the share from the store.
        assertTrue(store().list().isEmpty());
        List<JSONObject> events = messages(listener);
        // Only the last progress event is checked, and it must report 100.
        assertEquals(100, events.get(events.size() - 1).getJSONObject("data").getInt("percent"));
    }

    @Test
    public void refusedUploadsRejectWithTheirCodes() throws Exception {
        assertEquals("SHARE_INPUT_INVALID", code("{\"id\":\"  \"}"));
        // Naming both an account and a workspace is refused.
        assertEquals("MIXED_ACCOUNT_CONTEXT", code("{\"id\":\"" + id + "\",\"accountId\":\"a\",\"workspaceId\":\"w\"}"));
        assertEquals("SHARE_NOT_FOUND", code("{\"id\":\"missing\"}"));
        // None of the three rejected calls reached the server.
        assertEquals(null, received);

        status = 403;
        answer = "{\"error\":{\"message\":\"无权上传到该课程\"}}";
        JSONObject error = call("uploadShare", "{\"id\":\"" + id + "\"}").getJSONObject("error");
        // A 403 whose body carries error.message maps to COURSEWARE_FORBIDDEN and passes the
        // message through.
        assertEquals("COURSEWARE_FORBIDDEN", error.getString("code"));
        assertEquals("无权上传到该课程", error.getString("message"));
        // The refused share stays queued.
        assertEquals(1, store().list().size());

        // With no cookies the call fails with AUTH_REQUIRED and the share is still kept.
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals("AUTH_REQUIRED", code("{\"id\":\"" + id + "\"}"));
        assertFalse(store().list().isEmpty());
    }

    /**
     * Asserts that the call was refused and returns only its error code.
     */
    private String code(String options) throws Exception {
        JSONObject answer = call("uploadShare", options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }
}
