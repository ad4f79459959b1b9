/*
 * Shows the time, frequency and flux for one image position, each computed by the Info object
 * passed in. The constructor lays out three vertical columns side by side: blank spacers, the
 * three value labels and their unit strings. setPositionInfo stores a position and refreshes the
 * value labels through setLabels, which reads the stored mouseX and mouseY. writePositionInfo
 * prints a position to standard output without storing it.
 */
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JCSpectrumInfo extends JPanel {
	// References to parent classes
	Info							mInfo;

	/**
	 * Image position that setLabels reads; the constructor sets it to 0,0, so the labels show that
	 * corner until a position is set.
	 */
	int 							mouseX, mouseY;
	int								curX, curY;
  	Font							mFont;
	float					 		mFontSize;
	String							mFontName;

	String				fluxUnits, fluxTitle;

	JLabel		lTime, lFreq, lFlux ; 

public JCSpectrumInfo(Info info) {
	mInfo = info;
	mouseX = mouseY = 0;
// Creation
	mFontSize = 14F;
	mFontName = "Lucida Sans Bold";
    mFont  = new Font(mFontName, Font.PLAIN, 14).deriveFont(mFontSize);

	// Units and title are read only here, so the unit labels built below keep these strings.
	fluxUnits		= mInfo.getFluxUnit();
	fluxTitle	= mInfo.getFluxTitle();

  lTime = new JLabel();
  lTime.setAlignmentX(Component.RIGHT_ALIGNMENT);
  lFreq = new JLabel();
  lFreq.setAlignmentX(Component.RIGHT_ALIGNMENT);
  lFlux = new JLabel();
  lFlux.setAlignmentX(Component.RIGHT_ALIGNMENT);
  // Needs mInfo already set, since the labels are filled from it for the starting 0,0 position.
  setLabels();

  JPanel label = new JPanel();
 	label.setAlignmentY(Component.TOP_ALIGNMENT);
 	label.setLayout(new BoxLayout(label, BoxLayout.Y_AXIS));
	label.add(new JLabel("Time [UT]"	));
	label.add(new JLabel("Freq [" +mInfo.axisUnit2+ "]"	));
	label.add(new JLabel(fluxTitle+" [" + fluxUnits + "]"			));
	JPanel unit = new JPanel();
 	unit.setAlignmentY(Component.TOP_ALIGNMENT);
 	unit.setLayout(new BoxLayout(unit, BoxLayout.Y_AXIS));
	unit.add(new JLabel(" UT"	));
	unit.add(new JLabel(" " + mInfo.axisUnit2			));
	unit.add(new JLabel(" " + fluxUnits 				));
  JPanel space = new JPanel();
 	space.setAlignmentY(Component.TOP_ALIGNMENT);
 	space.setLayout(new BoxLayout(space, BoxLayout.Y_AXIS));
	space.add(new JLabel("   "	));
	space.add(new JLabel("   "	));
	space.add(new JLabel("   "	));
	JPanel value = new JPanel();
 	value.setAlignmentY(Component.TOP_ALIGNMENT);
 	value.setAlignmentX(Component.RIGHT_ALIGNMENT);
 	value.setLayout(new BoxLayout(value, BoxLayout.Y_AXIS));
	value.add(lTime);
	value.add(lFreq);
	value.add(lFlux);

// Assembling
//
	this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
 	this.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
 	this.setAlignmentX(Component.RIGHT_ALIGNMENT);
	this.add(space);
	this.add(value);
	this.add(unit);	
	this.validate();
  }

  /**
   * Builds a new two-line panel on each call, giving the content name, the size in pixels, the
   * time span in UT and the step cdelt1 in seconds.
   */
  public final JPanel getTitlePanel() {
	JPanel panel = new JPanel();
	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
	panel.setBorder(BorderFactory.createEmptyBorder(2,1,2,0));
	panel.add(new JLabel(	mInfo.content + ",  " + mInfo.width   + " x " + mInfo.height + " pixels") );
	panel.add(new JLabel(	mInfo.timeObs + "-"   + mInfo.timeEnd + " UT," + "  dt = " +
				mInfo.cdelt1 + "s"       )																	);
	return panel;				
  }

 		public final void setLabels() {
		// Frequency depends on the row only, while time and flux use both coordinates; flux is cut
		// to an integer for display.
		lTime.setText( mInfo.getTimeString( mInfo.getPixelTime(mouseX,mouseY) ) );
		lFreq.setText( Float.toString(mInfo.getFreq(mouseY)) );
		lFlux.setText( Integer.toString((int)mInfo.getFlux(mouseX, mouseY) ) );
	}
		
	/**
	 * validate is called because the new text can change the label widths.
	 */
	public final void setPositionInfo(int x, int y) {
		mouseX = x ; mouseY = y;
		setLabels();		
		validate();
  }

	/**
	 * Sends the position to standard output instead of the labels and leaves mouseX and mouseY
	 * unchanged.
	 */
	public final void writePositionInfo( int x, int y) {
		System.out.println( mInfo.content+" Time = "+mInfo.getTimeString( mInfo.getPixelTime(x, y) ) + " Freq = "+Float.toString(mInfo.getFreq(y)) );
	}
  
}
