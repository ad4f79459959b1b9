/*
 * An applet that opens the viewer in its own window each time it starts.
 */
import java.applet.Applet;

public class ViewerApplet extends Applet {
  Viewer viewer;

  public void start( ) {
    viewer = new Viewer( );
  }
}
