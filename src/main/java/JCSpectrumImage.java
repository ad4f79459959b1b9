import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import javax.swing.JComponent;

/**
 * Displays an indexed-colour image scaled to fill the component. mView is the shown part in image
 * pixels, im is the drawing area in screen pixels, and mRoi is the mouse selection in screen
 * pixels, with x and y of -1 meaning no selection.
 */
public class JCSpectrumImage extends JComponent {
	private BufferedImage 	mImage;

	private Rectangle 		im		 = new Rectangle();
	private Rectangle 		mView	 = new Rectangle();
	Rectangle				mRoi	 = new Rectangle();	
				
	JCSpectrum				parent;	
	
	// Selected Point
	private Rectangle		mPointSelected;

	// Time Position in Graphics Coordinates
	private Point			spectrumLine = new Point(-1,-1);

	public JCSpectrumImage(WritableRaster raster, IndexColorModel cm, JCSpectrum p) {
		parent = p;

		createImage(raster, cm);

		addMouseMotionListener
			(
			new MouseMotionAdapter() 
			{
				public void mouseMoved(MouseEvent e) {
					parent.setPositionInfo(pixToImageX(e.getX()), pixToImageY(e.getY()));
				}
				public void mouseDragged(MouseEvent e) {	
					if ( mRoi.x != -1 && mRoi.y != -1 ) {
						int ex = e.getX();
						int ey = e.getY();
						// Width and height turn negative when dragging up or left; cleanRoi
						// normalises them for drawing and on release.
						mRoi.width	 = ex - mRoi.x;
						mRoi.height= ey - mRoi.y;
       	    			parent.setPositionInfo( pixToImageX(ex), pixToImageY(ey) );
       	    				repaint();
	       	    }
				}
			}
			);			
		
		addMouseListener
			(
			new MouseAdapter() 
			{
				public void mousePressed(MouseEvent e) {
					mRoi.x = e.getX();
					mRoi.y = e.getY();
					mRoi.height=mRoi.width = 0;
					repaint();
				}
				public void mouseReleased(MouseEvent e) {
					if ( mRoi.x != -1 && mRoi.y != -1 ) {
						int ex = e.getX();
						int ey = e.getY();
	   	    			mRoi.width  = ex - mRoi.x;
	   	    			mRoi.height = ey - mRoi.y;
						// After release mRoi always has non-negative width and height.
						mRoi=cleanRoi();
	       	    }
				}      		
				public void mouseClicked(MouseEvent e) {
					int x = e.getX();
					int y = e.getY();
						parent.writePositionInfo( pixToImageX(x), pixToImageY(y) );
				}
			} 
			);
		validate();
	}

	public void finalize() {
		parent			= null;
		im					= null;
		mView				= null;
		mRoi			= null;
		mPointSelected	= null;
		mImage			= null;
	}
	
	//
	// Methods to create images
	//
	
  	/** Set the cm */
  	public final void setColorModel(IndexColorModel cm) {
    		// Only the colour mapping changes; the new image keeps the existing raster, so pixel
    		// data stays.
    		mImage = new BufferedImage( cm, mImage.getRaster(), false, null );
    		repaint();
  	}
    
	/** Set the data of the image */
  	public final void attachRaster(WritableRaster raster) {
    	mImage.setData(raster);
	}

	/** set the raster of the image */
  	public final void setRaster(WritableRaster raster) {
    	attachRaster(raster);
    	repaint();
	}

	/** create the image */
	public final void createImage(WritableRaster raster, IndexColorModel cm) {

		// Image size follows the raster, and attachRaster then copies the raster's data into it.
		mImage = new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
		attachRaster(raster);
	}

	//
	// Screen - Image - View conversion
	//

	/** convert a screen pixel x in image x */
	public final int pixToImageX(int pix) {
    	// im is zero until the first paint or removeRoi, so this avoids dividing by zero.
    	if (im.width <= 0) return 0;
    	// get the scale factor
    	final float s = (float) mView.width  / (im.width);
   		// compute the image position
   		final int pos = (int)Math.round(Math.floor(pix * s) + mView.x);
   		// coordinate near the border
   		final int max = mImage.getWidth() -1;
   		if (pos > max) 	return max;
   		else if(pos < 0) 	return 0;
   		else return pos;
 	}
    
 	/** convert a screen pixel y in image y */
 	final public int pixToImageY(int pix){
 		if (im.height <= 0)
 			return 0; 
		// get the scale factor
		final float s = (float) mView.height / (im.height);
		// compute the image position
		final int pos = (int)Math.round(Math.floor(pix * s) + mView.y);
		// coordinate near the border
		final int max = mImage.getHeight() -1; 
		if (pos > max) 	return max;
		else if (pos < 0) return 0;
		else return pos;
	}
	
	/** transform an image x in screen x */
	final public float imageXToPix(int imx) {
		if(im.width <= 0)
			return 0.0f;
		final float s = (float) mView.width / (im.width);
		// Adding 0.5 puts the result at the pixel centre: with s = 2, imx = mView.x + 10 gives
		// 5.25.
		final float pos = (imx - mView.x + 0.5f)/s ;
		return pos; 
	}
    
	/** transform an image y in screen y */
	final public float imageYToPix(int imy) {
		if(im.height <= 0)
			return 0.0f;
		final float s = (float) mView.height / (im.height);
		final float pos = (imy - mView.y + 0.5f)/s;
		return pos;
	}

	final public int getImageWidth(){
		return mImage.getWidth();
	}
	final public int getImageHeight(){
		return mImage.getHeight();
	}

	/** update the view according to the selection */
	public final void updateView() {
		mView = parent.updateView(mView);
	}

	/** get the Rectangle image in the view */
	public final Rectangle getView() {
		return mView;
	}
	
	/** get the width of the graphic area */
	final public int getGraphicsWidth(){
		Insets insets=getInsets();
		Dimension size=getSize();
		return size.width -insets.left- insets.right ;
	}

	/** get the heigth of the graphic area */
	final public int getGraphicsHeight(){
		Insets insets=getInsets();
		Dimension size=getSize();
		return size.height- insets.top- insets.bottom;
	}
	
	//
	// Point Sources Selection Methods
	//
	public final boolean isPointSelected() { return mPointSelected != null; }

	//
	// Position image time
	//
	public final void setSpectrumLine( int position ) {
		// Stored in screen coordinates for the current view, so it is not recomputed when the view
		// changes.
		spectrumLine.x = position >= 0 ? (int) imageXToPix(position ) : -1;
		repaint();
	}

	//
	// ROI's methods
	//
		
	public final void removeRoi() {
		// Refreshing im from the component size keeps the conversions usable before the next
		// paint.
		mRoi.x = mRoi.y = mRoi.width = mRoi.height = -1;
		im.width  = getGraphicsWidth();
		im.height = getGraphicsHeight();
	}

	public final Rectangle cleanRoi() {
		Rectangle r = new Rectangle();
		// Referring to the original image:
		r.x      = mRoi.width  > 0 ? mRoi.x 					: mRoi.x + mRoi.width;
		r.y      = mRoi.height > 0 ? mRoi.y 					: mRoi.y + mRoi.height;
		r.width  = mRoi.width  > 0 ? mRoi.width  	: -mRoi.width;
		r.height = mRoi.height > 0 ? mRoi.height 	: -mRoi.height;
		return r;
	}

	public final Rectangle getRoi() {
		// With no selection the result starts at the origin and spans the image size minus one in
		// each direction.
		if (mRoi.x < 0 && mRoi.y < 0) return new Rectangle( 0, 0, mImage.getWidth()-1, mImage.getHeight()-1);
		int x = pixToImageX(mRoi.x);
		int y = pixToImageY(mRoi.y);
		int w = pixToImageX(mRoi.x+mRoi.width )-x;
		int h = pixToImageY(mRoi.y+mRoi.height)-y;
		// The clamped conversions can give zero or negative sizes; at least 1 keeps later
		// subimages valid.
		if ( w < 1 ) w=1;
		if ( h < 1 ) h=1;
		return new Rectangle(x,y,w,h);
	}
	
	public final void setRoitoView() {
		// roi in screen
		if (mImage == null || im == null) 
			return;
		if (mRoi.x >= 0 && mRoi.y >= 0) {
			// roi remains constant on screen
			// view and roi in image coordinates
			// zoom factor in the perpendicular direction
			float xm = (float)im.width / (mRoi.width);
			float ym = (float)im.height / (mRoi.height);
			int x = pixToImageX((int)(-mRoi.x * xm));
			int y = pixToImageY((int)(-mRoi.y * ym));
			int w = pixToImageX((int)(im.width * xm)) - mView.x;
			int h = pixToImageY((int)(im.height * ym)) - mView.y;
			if (x < 0) x = 0;
			if (y < 0) y = 0;
			// Keeps the new view inside the image.
			if (x + w > mImage.getWidth())
				w = mImage.getWidth() - x;
			if (y + h > mImage.getHeight())
				h = mImage.getHeight() - y;
			if ( w < 1 ) w=1;
			if ( h < 1 ) h=1;
			mView = new Rectangle(x, y, w, h);
		} else {
			unzoomAll();
		}
	}

	public final void setViewtoRoi() {
		if (mImage == null || im == null)
			return;
	  // getRoi converts with the current mView, so this must run before mView is replaced.
	  mView = getRoi();
	}

  public final void zoom() {
  	// The view is taken from the selection before removeRoi discards it; the parent may then
  	// adjust it in updateView.
  	setViewtoRoi();
    removeRoi();
	  updateView();
	  repaint();
  }
  	
	public final void setView(Rectangle r) {
		mView=r;
		updateView();
		removeRoi();
		repaint();
	}
  	
  public final void unzoom() {
  	// Uses the selection before removeRoi clears it.
  	setRoitoView();
  	removeRoi();
  	updateView();
		repaint();    	
  }
  	
	public final void unzoomAll() {
		mView.x = mView.y = 0;
		// The view width is capped at 32000 image pixels.
		mView.width  = mImage.getWidth() 	< 32000 ? mImage.getWidth() 	: 32000;
		mView.height = mImage.getHeight();
		removeRoi();
		updateView();
		repaint();
	}


	//
	// Painting
	//
	public final void paintComponent(Graphics gi) 
	{
		Graphics2D g	= (Graphics2D)gi; 
		Insets insets	= getInsets();
		Dimension size= getSize();
		if (mImage !=null) {
			// determine the scale factor
			AffineTransform tr;
			// im is refreshed on every paint, and the coordinate conversions use the size from the
			// latest paint.
			im.width	= size.width  - insets.left - insets.right;
			im.height	= size.height - insets.top - insets.bottom;
			float xm  = (float) im.width  / (mView.width);
			float ym  = (float) im.height / (mView.height);
			// Draw Image
			tr = new AffineTransform(xm,0,0,ym,0,0);
			// getSubimage throws if mView reaches outside the image. The transform stretches the
			// view to fill the area.
			g.drawImage(mImage.getSubimage(mView.x, mView.y, mView.width, mView.height), tr, null);
		}
		
		if (mRoi.x != -1 || mRoi.y != -1) {
			// Referring to the original image
			Rectangle mr = cleanRoi();
			// Selection
			g.setColor(Color.white);
			g.drawRect(mr.x,mr.y,mr.width,mr.height);
			if (mPointSelected != null) {
				g.drawArc(mPointSelected.x,mPointSelected.y,10,10,0,360);
			}
			// Time Position 
			if (spectrumLine.x >= 0) {
				g.setColor(Color.red);
				// Clamps the red time line to the selection's horizontal span.
				int yt = spectrumLine.x > mr.x ? spectrumLine.x : mr.x; 
				// check if the spectrumLine is within the displayed area
				if ( yt > mr.x+mr.width ) yt = mr.x+mr.width;
					g.drawLine( yt, mr.y, yt, mr.y+mr.height );
			} 
		} else if (spectrumLine.x >= 0) {
			// Time Position over the whole height
			g.setColor(Color.red);
			g.drawLine( spectrumLine.x, 0, spectrumLine.x, size.height );
		}
 }    

}
