/*
 * Example: plays the part of the browser that hosted the applets, as no host for
 * them is served any more. It creates the applet named by the first argument, gives
 * it the folder named by the second as code base and document base, shows it in a
 * Frame and calls init() and start(); closing the frame ends the program.
 *
 *   java -cp target/rapp-viewer-1.04delta.jar examples/AppletHost.java Sapp examples/
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub {
    private final URL base;

    AppletHost(URL base) {
        this.base = base;
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return null; }
    public AppletContext getAppletContext() { return null; }
    public void appletResize(int width, int height) { }

    public static void main(String[] args) throws Exception {
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        applet.setStub(new AppletHost(new File(args[1]).getAbsoluteFile().toURI().toURL()));
        Frame frame = new Frame(args[0]);
        frame.add(applet);
        frame.setSize(300, 100);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.setVisible(true);
        applet.init();
        applet.start();
    }
}
