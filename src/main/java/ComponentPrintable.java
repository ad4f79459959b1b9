import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JComponent;

/** The ComponentPrintable class provides a simple Printable implementation for
 *   a Component.  The entire component is painted onto a single page, starting
 *   at the imageable origin of the page.
 *
 *****************************************************************************************/

public class ComponentPrintable implements Printable
{
	private Component mComponent;

	public ComponentPrintable( Component c )
	{
		mComponent = c;
	}

	public int print( Graphics g, PageFormat pf, int pageIndex )
	{
		// only one page
		if ( pageIndex > 0 )
			return NO_SUCH_PAGE;

		Graphics2D g2 = (Graphics2D)g;
		g2.translate( pf.getImageableX( ), pf.getImageableY( ) );
		boolean buffered = disableDoubleBuffering( mComponent );

		mComponent.paint( g2 );
		restoreDoubleBuffering( mComponent, buffered );
		return PAGE_EXISTS;
	}

	/* The speed and quality of printing suffers dramatically if
	 * double buffering is turned on.
	 * So this turns it off for the given component and returns the previous state.
	 * @see restoreDoubleBuffering()
	 */
	private boolean disableDoubleBuffering( Component c )
	{
		if ( !(c instanceof JComponent) )
			return false;
		JComponent jc = (JComponent)c;
		boolean db = jc.isDoubleBuffered( );
		jc.setDoubleBuffered( false );
		return db;
	}

	/* Restores the previous double buffering state of the given component. */
	private void restoreDoubleBuffering( Component c, boolean db )
	{
		if ( c instanceof JComponent )
			((JComponent)c).setDoubleBuffered( db );
	}
}
