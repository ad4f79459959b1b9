import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.GeneralPath;
import java.awt.geom.RectangularShape;

import javax.swing.JComponent;

/** The JCAxis class provides headers and axes which scale to match the original
 *    JCSpectrumImage headers and axes.  These are drawn using antialiasing
 *    properties, so they appear nice-looking, instead of the jagged Java Axes.
 *
 *****************************************************************************************/

public class JCAxis extends JComponent
{
   // These constants (VERTICAL and HORIZONTAL) are used only to describe the
   // orientation of the axis.  This is their only function right now,
   // they do not affect color or anything else.
   public final static int HORIZONTAL = 0;
   public final static int VERTICAL = 1;

   JCSpectrumImage mJCSpectrumImage;

   // A pointer to the info of the base axis, used to find out what
   // labels should be used on the new axis.
   Info info;

   // Orientation of the axis and the range of image indices it labels
   private int orientation;
   private int low, high;

   // These describe the appearance of the axis label
   private Font   mFont;
   private float  mFontSize;
   private String mFontName;

      /** This constructor takes an Info class, which is used to find the labels for
   the scales.  an integer is 'orientation' which matches JCAxis.HORIZONTAL or
   JCAxis.VERTICAL and also takes the other dimension to set the width of the
   JCAxis object.  This is used to keep axis labels lined up with the image.
   This axis will match the JCSpectrumImage object which is passed in.*/
   public JCAxis( JCSpectrumImage image, Info i, int orientation, int otherDimension )
   {
      // Set internal variables, set the default range to (0, max).  Since the
      // object starts out at maximum zoom, this will be the size of the image
      this.orientation = orientation;
      mJCSpectrumImage = image;
      info = i;
      // setRange reads info.axis1 or info.axis2, so the axes must already be created on info
      // before this constructor runs.
      setRange();

      // NOTE: at some time or another this should probably be dependant on platform
      mFontSize = 14.0f;

      // NOTE: for Mac OS this will probably be Helvetica instead
      mFontName = "Lucida Sans Bold";
   
      mFont = new Font( mFontName, Font.PLAIN, 14 ).deriveFont( mFontSize );

      // A vertical axis is made seven digit-widths wide to hold the frequency labels next to the
      // ticks.
      int width = 7 * getFontMetrics( mFont ).charWidth( '0' );
      int height = (int)(1.2F*getFontMetrics( mFont ).getAscent());

      switch( orientation )
      {
         case HORIZONTAL:  setPreferredSize( new Dimension( otherDimension, height ) ); // width height
            break;
         case VERTICAL:    setPreferredSize( new Dimension( width, otherDimension ) );
            break;
         default:          setPreferredSize( new Dimension( width, otherDimension ) );
            break;
      }
   }

   public void finalize()
   {
      mJCSpectrumImage = null;
   }

   /** Set the current upper range to the default (max). */
   public final void setRange()
   {
      switch( orientation )
      {
         case HORIZONTAL:     high = info.axis1.length; // Orientation 0
           break;
         case VERTICAL:       high = info.axis2.length; // Orientation 1
           break;
         default:             high = info.axis2.length; // Default vertical
      }

      // The default range covers every index of the axis, matching the image at full view.
      setRange( 0, high );
   }

   /** Set the range of image indices which are labelled on the axis and
    * repaint the axis.
    */
   public final void setRange( int lower, int upper )
   {
      low = lower;
      high = upper;
      repaint();
   }

   /** This method paints the axes.  It only paints freqency axis, anything else is
    * handled in the paintHorizontal method.
    */
   public final void paintVertical( Graphics g )
   {
      // Cast the Graphics object to Graphics2D
      Graphics2D g2 = (Graphics2D)g;
      Dimension d = getSize();

      // Turn on Anti-Aliasing, make the image look like it's drawn in Visio
      g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON );
      g2.setFont( mFont );

      // This gives the variables meaning inside the enviroment
      FontRenderContext frc = g2.getFontRenderContext();

      // A generalized line with variable windingrule allows us to draw an
      // unlimitted number of lines quickly
      GeneralPath path = new GeneralPath();

      // get the size of a number so we know where to place the tick marks.  This
      // is for the freq axis so only numbers are allowed.
      RectangularShape dim = g2.getFont().getStringBounds( "0", frc );
      float height = (float)dim.getHeight();
      float width = (float)dim.getWidth();

      // Any labels closer together than 1.5 characters high would be unreadable
      float drawLimit = 1.5F * height;

      // Used to set the x coordinates for the tick-marks and the labels
      float stroke = 0.5F * width;

      // Lower is always less than upper, we draw up.
      float draw = -drawLimit / 2.0F;

      float ypix = 0;

      for( int i = low; i < high; i++ )
      {
         ypix = mJCSpectrumImage.imageYToPix( i );

         // Draw only if far enough from the last label and the label fits on the screen
         if( ( ( ypix - draw ) > drawLimit ) && ( ( ypix + ( height / 2.0F ) - 1.0F < d.height ) ) )
         {
            path.moveTo( stroke, ypix );
            path.lineTo( stroke + width / 2.0F, ypix );
            draw = ypix;
            // The baseline sits half a character below ypix, so the rounded frequency is
            // vertically centred on its tick.
            g2.drawString( Integer.toString( Math.round( info.getFreq( i ) ) ), 2.0F * stroke + width / 2.0F, ypix + height / 2.0F - 1.0F );
         }
      }
      g2.draw( path );
   }

   /** This method paints the time axis, it's unused if the axis is vertical. */
   public final void paintHorizontal( Graphics g )
   {
      // Cast the Graphics object to Graphics2D
      Graphics2D g2 = (Graphics2D)g;

      // Turn on Anti-Aliasing, make the image look like it's drawn in Visio
      g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON );
      g2.setFont( mFont );

      // This gives the variables meaning inside the enviroment
      FontRenderContext frc = g2.getFontRenderContext();

      // A generalized line with variable windingrule allows us to draw an
      // unlimitted number of lines quickly
      GeneralPath path = new GeneralPath();

      // get the size of a time label so we know where to place the tick marks.
      RectangularShape dim = g2.getFont().getStringBounds( "00:00:00.0000", frc );
      float height = (float)dim.getHeight();
      float width = (float)dim.getWidth();

      // Any labels closer together than 1.5 label widths would be unreadable
      float drawLimit = 1.5F * width;

      // Used to set the y coordinates for the tick-marks and the labels
      float stroke = 0.1F * height;

      // Lower is always less than upper, we draw to the right.
      float draw = -drawLimit / 2.0F;

      float xpix = 0;

      for( int i = low; i < high; i++ )
      {
         // Each index is converted through the image's current mapping, so zoom changes only need
         // setRange followed by a repaint.
         xpix = mJCSpectrumImage.imageXToPix( i );

         if( ( xpix - draw ) > drawLimit )
         {
            path.moveTo( xpix, stroke );
            path.lineTo( xpix, stroke + height / 4.0F );
            draw = xpix;

            // Time is different than frequency, it's the only label aligned on an axis that
            // is centered at the position it marks.  so we have to shift toward the left
            // by half the width of the label, nice little method to get the string's dimensions
            // and we are able to modify the position of the labels on the axis.
            String timeString = info.getTimeString( info.getTime( i ) );

            g2.drawString( timeString,
                           ( xpix - (float)g2.getFont().getStringBounds( timeString, frc ).getWidth() / 2.0F ),
                           2.0F * stroke + height / 4.0F + height );
         }
      }
      g2.draw( path );
   }

   /** This method is called when the component has to be painted and passes
    *  the work on to the paint method matching the orientation.
    */
   public final void paintComponent( Graphics g )
   {

      // Unknown orientations are painted as vertical, which matches the constructor and setRange.
      switch( orientation )
      {
         case HORIZONTAL:
            paintHorizontal( g );
            break;
         case VERTICAL:
            paintVertical( g );
            break;
         default:
            paintVertical( g );
            break;
      }
   }
};
