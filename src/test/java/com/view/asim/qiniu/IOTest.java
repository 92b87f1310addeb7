/*
 * Runs IO.putFile against an embedded HttpServer on a free loopback port, which
 * IO.UP_HOST_PROPERTY names as the upload host. The server's handler records the request method,
 * Content-Type and full body, then answers with the status and reply fields. Each test may change
 * those fields before uploading. The shared JSONObjectRet stores the outcome and opens a one-count
 * latch. upload() idles the main looper until that latch opens, so assertions run only after a
 * callback has fired.
 */
package com.view.asim.qiniu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.view.asim.qiniu.auth.JSONObjectRet;
import com.view.asim.qiniu.io.IO;
import com.view.asim.qiniu.io.PutExtra;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The form upload as the upload server receives it, and how its reply reaches the callback. */
@RunWith(RobolectricTestRunner.class)
public class IOTest {

    private HttpServer server;
    /**
     * Volatile because the test thread writes these and the server's handler thread reads them.
     * The defaults answer 200 with a JSON body whose key matches the uploaded key.
     */
    private volatile int status = 200;
    private volatile String reply = "{\"key\":\"k1\",\"hash\":\"h1\",\"size\":\"12\"}";
    /**
     * Holds the method and header joined by a space, e.g. "POST multipart/form-data;
     * boundary=...", and is written on the handler thread.
     */
    private volatile String contentType;
    private volatile String body;
    private File file;

    /**
     * One count, so whichever of onSuccess or onFailure runs first opens it for the waiting loop
     * in upload().
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile JSONObject success;
    private volatile Exception failure;
    /**
     * Last byte count passed to onProcess; for the 12-byte file, a complete upload must leave it
     * at 12.
     */
    private volatile long sent;

    private final JSONObjectRet ret = new JSONObjectRet() {
        @Override
        public void onSuccess(JSONObject obj) {
            success = obj;
            done.countDown();
        }

        @Override
        public void onFailure(Exception ex) {
            failure = ex;
            done.countDown();
        }

        @Override
        public void onProcess(long current, long total) {
            sent = current;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() when the
        // host URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                contentType = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type");
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                // The body is read to end of stream before any reply is sent, so body holds the
                // whole multipart payload by the time a callback fires.
                while ((n = in.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
                body = bos.toString("UTF-8");
                byte[] out = reply.getBytes("UTF-8");
                // The fixed length matches the bytes written below; a 401 status still carries the
                // error JSON as its body.
                exchange.sendResponseHeaders(status, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        // Set before any upload; tearDown clears it again so the property does not outlive this
        // server and its port.
        System.setProperty(IO.UP_HOST_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The file holds the 12 UTF-8 bytes of "hello upload", which the first test expects both
        // as the sent count and as the file part's content.
        file = File.createTempFile("upload", ".txt");
        FileOutputStream fos = new FileOutputStream(file);
        fos.write("hello upload".getBytes("UTF-8"));
        fos.close();
    }

    @After
    public void tearDown() {
        System.clearProperty(IO.UP_HOST_PROPERTY);
        server.stop(0);
        file.delete();
    }

    private void upload() throws InterruptedException {
        PutExtra extra = new PutExtra();
        extra.params.put("x:from", "u1");
        // The outcome arrives only through ret, so the loop below waits for it.
        IO.putFile(RuntimeEnvironment.getApplication(), "tok-1", "k1", Uri.fromFile(file), extra, ret);
        // the callbacks come on the main thread
        for (long end = System.currentTimeMillis() + 10000; done.getCount() > 0 && System.currentTimeMillis() < end; ) {
            // idle runs whatever the upload posted to the main looper, and the short await gives
            // the server thread time. The loop gives up after 10 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            done.await(50, TimeUnit.MILLISECONDS);
        }
        // Stops here if neither callback came in time, instead of letting later assertions meet
        // null fields.
        assertEquals(0, done.getCount());
    }

    @Test
    public void fileIsPostedAsAFormWithTokenKeyAndParamsAndTheJsonReplyComesBack() throws Exception {
        upload();

        assertNull(failure);
        assertEquals("k1", success.getString("key"));
        // The final progress report must cover the whole file: 12 bytes.
        assertEquals(file.length(), sent);
        assertTrue(contentType, contentType.startsWith("POST multipart/form-data; boundary="));
        assertTrue(body.contains("name=\"token\"\r\n\r\ntok-1\r\n"));
        assertTrue(body.contains("name=\"key\"\r\n\r\nk1\r\n"));
        assertTrue(body.contains("name=\"x:from\"\r\n\r\nu1\r\n"));
        // The file part is named "file", and its filename is the key "k1", not the temp file's
        // name.
        assertTrue(body.contains("name=\"file\"; filename=\"k1\""));
        // The file content is followed by CRLF and the leading dashes of the next boundary.
        assertTrue(body.contains("\r\n\r\nhello upload\r\n--"));
    }

    @Test
    public void refusedUploadEndsInOnFailure() throws Exception {
        // Set before upload, so the handler answers 401 with the error JSON instead of the default
        // reply.
        status = 401;
        reply = "{\"error\":\"bad token\"}";
        upload();

        assertNull(success);
        // The failure message must mention the status code; it is also passed as the assertion
        // text so a mismatch shows it.
        assertTrue(failure.getMessage(), failure.getMessage().contains("401"));
    }
}
