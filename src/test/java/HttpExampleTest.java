/*
 * Runs HttpExample.main against a local mock server, then checks the request body the server
 * received and the exact text that was printed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.Test;

class HttpExampleTest {

    @Test
    void examplePrintsCodeHeadersAndBody() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (MockWebServer server = new MockWebServer()) {
            // Port 0 lets the system choose a free port, which getPort reads back.
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            server.enqueue(new MockResponse().setResponseCode(201).setBody("created"));
            System.setOut(new PrintStream(printed, true, "UTF-8"));

            HttpExample.main(new String[] { "POST", "http://127.0.0.1:" + server.getPort() + "/notes", "a note" });

            assertEquals("a note", server.takeRequest().getBody().readUtf8());
        } finally {
            // System.out is restored even when the call or an assertion fails.
            System.setOut(out);
        }
        String n = System.lineSeparator();
        // The expected output is the code, then the single header the mock server sends for the
        // 7-byte body "created", a blank line and the body.
        assertEquals("201" + n + "Content-Length: 7" + n + n + "created" + n, printed.toString("UTF-8"));
    }
}
