/*
 * Shows a spectrum loaded from a file as a scrollable image, with a spectrum graph at the right, a
 * lightcurve graph below, two axes, two scroll bars and two colour sliders. The constructor builds
 * the Spectrum, then the JCSpectrumImage from its raster, then the JCSpectrumInfo, and only then
 * createUI, which reads all three. Scroll bar moves send a view rectangle to the image, and
 * updateView moves bars, axes and graphs to a given rectangle. Operations such as integrate,
 * background and rescaleImage change the Spectrum and then pass its new raster to the image.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.image.IndexColorModel;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JCSpectrum extends JComponent implements AdjustmentListener, ChangeListener {

    // data:
    // (1) Spectrum
    // (2) JCSpectrumImage
    // (3) JCSpectrumInfo

    private Spectrum mSpectrum;
    private JCSpectrumImage mJCSpectrumImage;
    private JCSpectrumInfo mJCSpectrumInfo;

    // user interface:
    // (1) vert scroll bar
    // (2) horiz scroll bar
    // (3) colormapping sliders
    // (4) lightcurve
    // (5) spectrum
    // (6) axes

    private JScrollBar horizSB, vertSB;
    private JCAxis vertAxis, horizAxis;
    private JSlider minColor, maxColor;
    private JCGraph mJCLightcurve;
    private JCGraph mJCSpectrum;

    // view:
    // (1) title
    // (2) spectrum
    // (3) lightcurve + axes + scroll bars

    private String mPaletteName = "";

    /**
     * Needs mSpectrum, mJCSpectrumImage and mJCSpectrumInfo already set. Both bars start with
     * extent equal to maximum, so the whole image is in view until updateView narrows it.
     */
    public void createUI(Dimension dimensionSpectrumImage, Dimension dimensionWindow) {
	// (1) vertical scroll bar

	vertSB = new JScrollBar(JScrollBar.VERTICAL, 0, dimensionSpectrumImage.height, 0, dimensionSpectrumImage.height);

	vertSB.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	vertSB.addAdjustmentListener(this);
	vertSB.setVisibleAmount(dimensionSpectrumImage.height);

	// (2) color mapping sliders

	maxColor = new JSlider(JSlider.VERTICAL, 0, 255, 255);
	// Both sliders span 0..255, the range of the unsigned bytes JCGraph plots; max starts at 255
	// and min at 0, so the full range is selected at first.
	maxColor.addChangeListener(this);

	minColor = new JSlider(JSlider.VERTICAL, 0, 255, 0);
	minColor.addChangeListener(this);

	JPanel cSB = new JPanel();
	cSB.setPreferredSize(new Dimension(15, dimensionWindow.height));
	cSB.setLayout(new GridLayout(2, 1));

	cSB.add(maxColor);
	cSB.add(minColor);

	// (3) spectrum
	mJCSpectrum = new JCGraph(70, dimensionWindow.height, JCGraph.VERTICAL);
	mJCSpectrum.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.black));

	JPanel pSpectrum = new JPanel();
	pSpectrum.setLayout(new BoxLayout(pSpectrum, BoxLayout.X_AXIS));
	pSpectrum.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));

	// spectrum > axes > scroll bar > sliders

	pSpectrum.add(mJCSpectrum);

	// The vertical axis gets 1 and the horizontal one below gets 0, the same values as
	// JCGraph.VERTICAL and JCGraph.HORIZONTAL.
	vertAxis = new JCAxis(mJCSpectrumImage, mSpectrum.getInfo(), 1, dimensionWindow.height);

	pSpectrum.add(vertAxis);
	pSpectrum.add(vertSB);
	pSpectrum.add(cSB);

	// (4) horizontal scroll bar

	horizSB = new JScrollBar(JScrollBar.HORIZONTAL, 0, dimensionSpectrumImage.width, 0, dimensionSpectrumImage.width);

	horizSB.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	horizSB.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
	horizSB.addAdjustmentListener(this);
	horizSB.setVisibleAmount(dimensionSpectrumImage.width);

	// (5) lightcurve

	mJCLightcurve = new JCGraph(dimensionWindow.width, 50, JCGraph.HORIZONTAL);
	mJCLightcurve.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.black));

	JPanel pL = new JPanel();
	pL.setLayout(new BoxLayout(pL, BoxLayout.X_AXIS));
	pL.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
	pL.add(mJCLightcurve);

	JPanel pLightcurve = new JPanel();

	pLightcurve.setLayout(new BoxLayout(pLightcurve, BoxLayout.Y_AXIS));
	pLightcurve.add(pL);

	horizAxis = new JCAxis(mJCSpectrumImage, mSpectrum.getInfo(), 0, dimensionWindow.width);
	pLightcurve.add(horizAxis);
	pLightcurve.add(horizSB);
	pLightcurve.validate();

	// (6) layout

	JPanel pLowerLeft = new JPanel();
	pLowerLeft.setLayout(new BoxLayout(pLowerLeft, BoxLayout.X_AXIS));

	// The info panel takes the spectrum column's width and the lightcurve strip's height, so it
	// fills the corner right of the lightcurve, under the spectrum column.
	Dimension dS = pSpectrum.getPreferredSize();
	dS.height = pLightcurve.getPreferredSize().height;
	mJCSpectrumInfo.setPreferredSize(dS);
	mJCSpectrumInfo.setAlignmentY(JPanel.TOP_ALIGNMENT);

	pLowerLeft.add(pLightcurve);
	pLowerLeft.add(mJCSpectrumInfo);

	mJCSpectrumImage.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 0, Color.black));

	JPanel pRight = new JPanel();
	pRight.setLayout(new BoxLayout(pRight, BoxLayout.X_AXIS));
	pRight.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
	pRight.add(mJCSpectrumImage);

	JPanel pUpper = mJCSpectrumInfo.getTitlePanel();

	setLayout(new BorderLayout());

	add(pUpper, BorderLayout.NORTH);
	add(pSpectrum, BorderLayout.EAST);
	add(pLowerLeft, BorderLayout.SOUTH);
	add(pRight, BorderLayout.CENTER);

	validate();
    }

    public JCSpectrum(String fileName, Dimension appViewSize) {
	mSpectrum = null;
	mJCSpectrumImage = null;
	mJCSpectrumInfo = null;

	Runtime.getRuntime().gc();

	mSpectrum = new Spectrum(fileName);
    
	Runtime.getRuntime().gc();

	mJCSpectrumImage = new JCSpectrumImage(mSpectrum.getRaster(), Palette.getPalette(mPaletteName), this);

	Runtime.getRuntime().gc();

	mJCSpectrumInfo = new JCSpectrumInfo(mSpectrum.getInfo());

	Runtime.getRuntime().gc();
    
	// The graph areas use 80% of the given view size, e.g. a 1000x700 view gives 800x560.
	createUI(new Dimension(mJCSpectrumImage.getImageWidth(), mJCSpectrumImage.getImageHeight()),
		 /* the size of the spectrum and lightcurve sections are proportional to the view size */
		 new Dimension((int) (0.8 * appViewSize.width), (int) (0.8 * appViewSize.height)));

	validate();
    }

    public void finalize() {
	vertAxis.finalize();
	horizAxis.finalize();
		
	mJCSpectrumImage.finalize();
	mJCSpectrumImage = null;
	mJCSpectrumInfo = null;
	mJCLightcurve = null;
	mJCSpectrum = null;
    }

    public final void setPaletteName(String paletteName) {
	this.mPaletteName = paletteName;
	updateColor();
	repaint();
    }

    public final void zoom() {
	mJCSpectrumImage.zoom();
    }

    public final void unzoom() {
	mJCSpectrumImage.unzoom();
    }

    public final void unzoomAll() {
	mJCSpectrumImage.unzoomAll();
    }

    /**
     * Only the ROI width is passed, as the number of channel ranges; the image then gets the
     * changed raster.
     */
    public final void integrate() {
	Rectangle rectRoi = mJCSpectrumImage.getRoi();
	mSpectrum.integrate(rectRoi.width /* number of channel ranges */);
	mJCSpectrumImage.setRaster(mSpectrum.getRaster());
    }

    public final void background() {
	Rectangle rectRoi = mJCSpectrumImage.getRoi();
	mSpectrum.background(rectRoi);
	mJCSpectrumImage.setRaster(mSpectrum.getRaster());
    }

    public final float getScaleFactorShort() {
	return mSpectrum.getScaleFactorShort();
    }

    public final void setScaleFactorShort(float scaleFactorShort) {
	mSpectrum.setScaleFactorShort(scaleFactorShort);
    }

    public final boolean allowRescale() {
	return mSpectrum.allowRescale();
    }

    public final void rescaleImage() {
	mSpectrum.rescaleImage();
	mJCSpectrumImage.setRaster(mSpectrum.getRaster());
	rescaleColor();
	repaint();
    }

    /**
     * Extrema cover only the visible rectangle. A slider setValue that changes a value fires
     * stateChanged, which applies a palette too; the final setColorModel applies the extrema
     * palette even when neither slider moved.
     */
    public final void rescaleColor() {
	Rectangle r = mJCSpectrumImage.getView();

	mSpectrum.computeExtrema(r);

	int minValue = mSpectrum.getMinValue();
	int maxValue = mSpectrum.getMaxValue();
	IndexColorModel colorModel = Palette.getPalette(mPaletteName, minValue, maxValue);

	minColor.setValue(minValue);
	maxColor.setValue(maxValue);

	mJCSpectrumImage.setColorModel(colorModel);
    }

    /**
     * A negative ROI y means no channel. The loop runs height + 1 times, e.g. ROI height 2 shifts
     * three times; the view is saved and set again around the raster swap.
     */
    public final void shiftChannel() {
	Rectangle rectRoi = mJCSpectrumImage.getRoi();
	Rectangle rectView = mJCSpectrumImage.getView();

	// invalid channel
	if (rectRoi.y < 0) return;

	// number of channel positions to be shifted by
	for (int i = 0; i <= rectRoi.height; i++) {
	    mSpectrum.shiftChannel(rectRoi.y);
	}

	mJCSpectrumImage.setRaster(mSpectrum.getRaster());
	mJCSpectrumImage.setView(rectView);
    }

    public final byte [] getSpectrum(int x, int y, int channel) {
	return mSpectrum.getSpectrum(x, y, channel);
    }

    public final void setSpectrumLine(int channel) {
	mJCSpectrumImage.setSpectrumLine(channel);
    }

    public final Rectangle getRoi() {
	return mJCSpectrumImage.getRoi();
    }

    /**
     * Does nothing while a point is selected, so the graphs stay on that point. The lightcurve
     * starts at the horizontal bar's position over its visible width, the spectrum at the vertical
     * bar's position over its visible height, both ranged by the sliders.
     */
    public final void updateGraph(int x, int y) {
	if (mJCSpectrumImage.isPointSelected()) return;

	int dX = horizSB.getValue();
	int dY = vertSB.getValue();

	mJCLightcurve.setData(mSpectrum.getLightcurve(dX, y, horizSB.getVisibleAmount()),
			      minColor.getValue(), maxColor.getValue());
	mJCSpectrum.setData(mSpectrum.getSpectrum(x, dY, vertSB.getVisibleAmount()),
			    minColor.getValue(), maxColor.getValue());
    }

    public final void setPositionInfo(int x, int y) {
	mJCSpectrumInfo.setPositionInfo(x, y);
	updateGraph(x, y);
    }

    public final void writePositionInfo(int x, int y) {
	mJCSpectrumInfo.writePositionInfo(x, y);
    }

    /**
     * Until createUI has run the bars are null and rect is returned without effect.
     */
    public final Rectangle updateView(Rectangle rect) {
	if (horizSB != null && vertSB != null) {
	    // Value is set before and after the extent because JScrollBar clamps value to maximum
	    // minus extent: with maximum 1000 and extent 1000, setValue(300) first stays 0; once the
	    // extent is 200 the second call reaches 300.
	    horizSB.setValue(rect.x);
	    vertSB.setValue(rect.y);

	    horizSB.setVisibleAmount(rect.width);
	    vertSB.setVisibleAmount(rect.height);

	    horizSB.setValue(rect.x);
	    vertSB.setValue(rect.y);

	    horizSB.setBlockIncrement(rect.width);
	    vertSB.setBlockIncrement(rect.height);

	    // Each axis gets the view's start to start plus size.
	    vertAxis.setRange(rect.y, rect.y + rect.height);
	    horizAxis.setRange(rect.x, rect.x + rect.width);

	    updateGraph(rect.x, rect.y);

	    repaint();
	}

	return rect;
    }

    public final void updateColor() {
	IndexColorModel colorModel = Palette.getPalette(mPaletteName, minColor.getValue(), maxColor.getValue());
	mJCSpectrumImage.setColorModel(colorModel);
    }

    public final int getMinColorValue() {
	return minColor.getValue();
    }

    public final int getMaxColorValue() {
	return maxColor.getValue();
    }

    /**
     * Each setValue that changes a slider also fires stateChanged, so the palette may be rebuilt
     * more than once here.
     */
    public final void setColorValues(int minValue, int maxValue) {
	minColor.setValue(minValue);
	maxColor.setValue(maxValue);
	updateColor();
    }

    /**
     * Any bar change sends position and size from both bars, so the image gets both axes together.
     */
    public final void adjustmentValueChanged(AdjustmentEvent e) {
	Rectangle rect = new Rectangle(horizSB.getValue(),
				       vertSB.getValue(),
				       horizSB.getVisibleAmount(),
				       vertSB.getVisibleAmount());

	mJCSpectrumImage.setView(rect);
    }

    /**
     * The slider values also become the y range of both graphs, so the graphs are scaled to the
     * same value window as the colours.
     */
    public final void stateChanged(ChangeEvent e) {
	if (e.getSource() == minColor || e.getSource() == maxColor) {
	    updateColor();
	    mJCLightcurve.updateExtremaY(minColor.getValue(), maxColor.getValue());
	    mJCSpectrum.updateExtremaY(minColor.getValue(), maxColor.getValue());
	}
    }
}
