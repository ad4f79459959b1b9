/*
 * Draws a series of points as one polyline scaled so the data range fills the component, either
 * left to right or turned so values grow leftward from the right edge. setData stores sample
 * indices as x and unsigned byte values as y, takes the y range from the caller and the x range
 * from the data, then repaints. paintComponent reads those arrays and extrema.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

import javax.swing.JComponent;

public class JCGraph extends JComponent {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    float [] val_x = null, val_y = null;
    float min_x, max_x, min_y, max_y;
    int orientation;

    public JCGraph(int width, int height, int orientation) {
	setPreferredSize(new Dimension(width, height));

	this.orientation = orientation;
    }

    public void setExtrema() {
	min_x = min(val_x);
	max_x = max(val_x);
	min_y = min(val_y);
	max_y = max(val_y);
    }

    public void setExtremaY(int minValue, int maxValue) {
	min_y = minValue;
	max_y = maxValue;
	if (val_x == null) return;   // no data yet
	min_x = min(val_x);
	max_x = max(val_x);
    }

    public final void setData(byte [] values, int minValue, int maxValue) {
	val_x = new float[values.length];
	val_y = new float[values.length];

	for (int i = 0; i < values.length; i++) {
	    // Masking with 0xff reads each byte as unsigned, so byte -1 plots as 255.
	    val_y[i] = values[i] & 0xff;
	    val_x[i] = i;
	}

	updateExtremaY(minValue, maxValue);
    }

    public final void updateExtremaY(int minValue, int maxValue) {
	setExtremaY(minValue, maxValue);
	repaint();
    }

    final float min(float [] values) {
	// The start value is beaten by any real sample; an empty array returns it unchanged.
	float min_val = (float) +1e+20;
	for (int i = 0; i < values.length; i++) {
	    if (values[i] < min_val)
		min_val = values[i];
	}
	return min_val;
    }

    final float max(float [] values) {
	float max_val = (float) -1e+20;
	for (int i = 0; i < values.length; i++) {
	    if (values[i] > max_val)
		max_val = values[i];
	}
	return max_val;
    }

    public final void paintComponent(Graphics g0) {
	Graphics2D g = (Graphics2D) g0;

	Dimension dimension = getSize();

	if (val_x == null || val_y == null)
	    // no data loaded
	    return;

	GeneralPath polygon = new GeneralPath();

	if (orientation == HORIZONTAL) {
	    // Adding 1 gives each sample one cell and keeps a zero range from dividing by zero, and
	    // the +.5 below centres each point in its cell: 100 samples (x 0..99) over width 200 give
	    // fx = 2, so x = 0 lands at 1.
	    float fx = dimension.width  / ((max_x - min_x) + 1);
	    float fy = dimension.height / ((max_y - min_y) + 1);

	    // Screen y grows downward, so values are measured up from the bottom.
	    polygon.moveTo( fx * (val_x[0] - min_x + .5f), dimension.height - fy * (val_y[0] - min_y + .5f));

	    for (int i = 1; i < val_x.length; i++) {
		polygon.lineTo(fx * (val_x[i] - min_x + .5f), dimension.height - fy * (val_y[i] - min_y + .5f));
	    }
	}
	else {
	    // Turned layout: indices run down the height, values run leftward from the right edge.
	    float fx = dimension.height / ((max_x - min_x) + 1);
	    float fy = dimension.width  / ((max_y - min_y) + 1);

	    polygon.moveTo(dimension.width - fy * (val_y[0] - min_y + .5f), fx * (val_x[0] - min_x + .5f));
	    for (int i = 1; i < val_x.length; i++) {
		polygon.lineTo(dimension.width - fy * (val_y[i] - min_y + .5f), fx * (val_x[i] - min_x + .5f));
	    }
	}

	g.draw(polygon);
    }
}
