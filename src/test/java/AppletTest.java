import static org.junit.Assert.assertEquals;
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

import com.sun.net.httpserver.HttpServer;

/* The test plays the host's part: an AppletStub that gives the code base */
@SuppressWarnings("removal")
public class AppletTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    static String parse(URL codeBase) {
        Sapp sapp = new Sapp();
        sapp.setStub((AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(),
                new Class<?>[] { AppletStub.class }, (proxy, method, args) -> codeBase));
        sapp.parseDoc();
        return sapp.msg;
    }

    @Test
    public void sappShowsTheFirstWordOfData() throws Exception {
        File data = new File(dir.getRoot(), "data.txt");
        Files.write(data.toPath(), "Burst at 12:30".getBytes());
        assertEquals("Burst", parse(dir.getRoot().toURI().toURL()));
        Files.write(data.toPath(), new byte[0]);
        assertEquals("No content available", parse(dir.getRoot().toURI().toURL()));
    }

    @Test
    public void sappShowsTheErrorForMissingData() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "Not Found".getBytes();
            exchange.sendResponseHeaders(404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            URL codeBase = new URL("http://localhost:" + server.getAddress().getPort() + "/");
            assertEquals("java.io.FileNotFoundException: " + codeBase + "data.txt", parse(codeBase));
        } finally {
            server.stop(0);
        }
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
