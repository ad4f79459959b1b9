import java.applet.Applet;

public class ViewerApplet extends java.applet.Applet {
  Viewer viewer;

  public void start( ) {
    viewer = new Viewer( );
  }
}
