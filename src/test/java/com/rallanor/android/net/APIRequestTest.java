/*
 * Checks that a request over https to a local server that answers in plain HTTP fails: one helper
 * thread serves the single connection, and the request then runs directly on the test thread.
 */
package com.rallanor.android.net;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/** The request task's failures: each ends with an error for its consumer. */
@RunWith(RobolectricTestRunner.class)
public class APIRequestTest {

    @Test
    public void aFailedTlsHandshakeEndsWithAnError() throws Exception {
        // Port 0 lets the system pick a free port, and the loopback address with a backlog of one
        // keeps the server local.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The reply is a plaintext status line, not a TLS handshake message, so the client's
            // handshake fails; exceptions are ignored because the client may drop the connection
            // first.
            Thread answer = new Thread(() -> {
                try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                    out.write("HTTP/1.1 400 Not TLS\r\n\r\n".getBytes("UTF-8"));
                } catch (Exception ignored) {
                }
            });
            answer.start();
            APIRawRequest request = new APIRawRequest(null,
                    new URL("https://127.0.0.1:" + server.getLocalPort() + "/p.php"), false,
                    RuntimeEnvironment.getApplication());
            // Calling doInBackground directly runs the request synchronously, so both checks see
            // its finished state.
            assertNull(request.doInBackground());
            assertNotNull(request.getError());
            // The join is capped at five seconds so that a blocked helper thread cannot hang the
            // test.
            answer.join(5000);
        }
    }
}
