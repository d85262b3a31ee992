/*
 * Starts a local HTTP server process once for the class and runs the page bridge against it. JSON
 * posted with a token comes back on later plain and token GETs. An unknown path returns a
 * not-found JSON, and plain http or a host that only begins with an allowed name gets the refusal
 * JSON. Once the server process is gone, calls return the network-error JSON.
 */
package com.example.superrepaso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bridge's HTTPS calls against the stand-in server in stubs/, started here. */
@RunWith(RobolectricTestRunner.class)
public class HttpBridgeTest {
    static Process server;
    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 lets the system pick a free port. Closing the socket right away frees
        // that port for the server process to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the server source file with the platform's java binary, passing the port and the
        // stub.dir property. Stderr is merged so the first line read below comes from either
        // stream.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubCloudServer.java",
                String.valueOf(port), System.getProperty("stub.dir")).redirectErrorStream(true).start();
        // Blocks until the server prints a line. The test fails unless the line starts with
        // "ready", and the line itself becomes the failure message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line.startsWith("ready"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void postedJsonComesBackOnlyFromAllowedHttpsHosts() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is the object the activity registered for the page under the name
        // "AndroidNative".
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("AndroidNative");
        String url = "https://studycloud.example:" + port + "/progreso";
        // A GET on the same URL then returns the posted body, showing the server stored it.
        assertEquals("{\"success\":true}", bridge.httpPostAuth(url, "{\"nivel\":3}", "tok"));
        assertEquals("{\"nivel\":3}", bridge.httpGet(url));
        assertEquals("{\"nivel\":3}", bridge.httpGetAuth("https://api.backendhost.example:" + port + "/progreso", "tok"));
        assertEquals("{\"success\":false,\"message\":\"No encontrado\"}", bridge.httpGet(url + "/otro"));
        String refused = "{\"success\":false,\"message\":\"URL no autorizada\"}";
        // Both the plain-http URL and the look-alike host get the same refusal text.
        assertEquals(refused, bridge.httpGet("http://studycloud.example:" + port + "/progreso"));
        assertEquals(refused, bridge.httpPost("https://studycloud.example.evil:" + port + "/progreso", "{}"));
        // Waiting for the process to exit makes sure the next call cannot reach it, so the bridge
        // answers with its network-error JSON.
        server.destroy();
        server.waitFor();
        assertEquals("{\"success\":false,\"message\":\"Error de red nativo\"}", bridge.httpGet(url));
    }
}
