/*
 * Tests the Sapp applet without a browser. sapp gives it a proxy AppletStub whose handler returns
 * the code base for every call, so the code base can be a temporary folder or a local HttpServer.
 * parse runs parseDoc and returns msg, which must hold the first word of data.txt or an error
 * text, also when the server answers 404 or sends the body in two pieces. Other tests check that
 * stop ends the thread kept in t, that start makes a new one, and that ViewerApplet.start shows a
 * titled viewer window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/* The test plays the host's part: an AppletStub that gives the code base */
@SuppressWarnings("removal")
public class AppletTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    static Sapp sapp(URL codeBase) {
        Sapp sapp = new Sapp();
        sapp.setStub((AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(),
                new Class<?>[] { AppletStub.class }, (proxy, method, args) -> codeBase));
        return sapp;
    }

    static String parse(URL codeBase) {
        Sapp sapp = sapp(codeBase);
        sapp.parseDoc();
        return sapp.msg;
    }

    static HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; codeBase reads the
        // chosen port back from getAddress, so no fixed port is needed.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static URL codeBase(HttpServer server) throws Exception {
        return new URL("http://localhost:" + server.getAddress().getPort() + "/");
    }

    @Test
    public void sappShowsTheFirstWordOfData() throws Exception {
        File data = new File(dir.getRoot(), "data.txt");
        Files.write(data.toPath(), "Burst at 12:30".getBytes());
        assertEquals("Burst", parse(dir.getRoot().toURI().toURL()));
        // Writing zero bytes over the same file checks the empty case, which must give the fixed
        // message rather than an empty word.
        Files.write(data.toPath(), new byte[0]);
        assertEquals("No content available", parse(dir.getRoot().toURI().toURL()));
    }

    @Test
    public void sappShowsTheErrorForMissingData() throws Exception {
        HttpServer server = serve(exchange -> {
            byte[] page = "Not Found".getBytes();
            exchange.sendResponseHeaders(404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        try {
            assertEquals("java.io.FileNotFoundException: " + codeBase(server) + "data.txt", parse(codeBase(server)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sappReadsDataThatArrivesInPieces() throws Exception {
        HttpServer server = serve(exchange -> {
            // The header promises all 14 bytes, but only "Bu" is flushed before a 300 ms pause, so
            // parseDoc must keep reading to reach "Burst" instead of stopping at "Bu".
            exchange.sendResponseHeaders(200, "Burst at 12:30".length());
            exchange.getResponseBody().write("Bu".getBytes());
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            exchange.getResponseBody().write("rst at 12:30".getBytes());
            exchange.close();
        });
        try {
            assertEquals("Burst", parse(codeBase(server)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sappStopsPollingWhenStoppedAndStartsAgain() throws Exception {
        Sapp sapp = sapp(dir.getRoot().toURI().toURL());
        sapp.start();
        // The first thread is kept here because the second start replaces t; join then waits at
        // most 3 seconds for it to end.
        Thread first = sapp.t;
        sapp.stop();
        first.join(3000);
        assertFalse(first.isAlive());
        sapp.start();
        assertTrue(sapp.t.isAlive());
        sapp.stop();
    }

    @Test
    public void viewerAppletOpensAViewer() {
        ViewerApplet applet = new ViewerApplet();
        applet.start();
        assertTrue(applet.viewer.isShowing());
        assertEquals("RAPP Viewer v1.04delta", applet.viewer.getTitle());
        applet.viewer.dispose();
    }
}
