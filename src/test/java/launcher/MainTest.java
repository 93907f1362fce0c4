/*
 * Runs launcher Main in this JVM against an SdkServer started on the stubs data. It feeds commands
 * on standard input and captures what Main prints. The printed lines must show the web app's first
 * load and a bridge call answered true, and the server must have received a session_started
 * request.
 */
package launcher;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;

import sdkserver.SdkServer;

/** The start command's path: the host launches the app, the SDK reaches the server stand-in. */
public class MainTest {

    @Test
    public void startsTheAppAgainstTheServerStandIn() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        SdkServer server = SdkServer.start(Paths.get("stubs/server-data"));
        try {
            // The commands wait 3000 ms, call the bridge's isWrapped, then quit, which ends Main's
            // command loop.
            System.setIn(new ByteArrayInputStream("wait 3000\njs isWrapped\nquit\n".getBytes()));
            System.setOut(new PrintStream(printed, true));
            // Running Main through JUnitCore runs its test method, not main(), so no System.exit
            // happens and the outcome comes from the Result.
            assertTrue(JUnitCore.runClasses(Main.class).wasSuccessful());
        } finally {
            // The standard streams and the server are put back in finally, even if the run throws.
            System.setIn(in);
            System.setOut(out);
            server.stop();
        }
        assertTrue(printed.toString(), printed.toString().contains("[app] WebView.loadUrl https://www.poker.example.com?DeviceType="));
        assertTrue(printed.toString(), printed.toString().contains("[app] js isWrapped -> true"));
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.contains("\"type\":\"session_started\"")));
    }
}
