/*
 * Tests JCSpectrumImage's mapping between screen pixels and picture pixels, the red time line, and
 * the region made by mouse drags. image opens the 64 × 32 test FITS file in a JCSpectrum, takes
 * its first JCSpectrumImage, sizes it to 129 × 65 and unzooms, so each picture pixel covers 2 × 2
 * screen pixels beside a one-pixel border. The drags go straight to dispatchEvent, so the mouse
 * listeners run at once.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JCSpectrumImageTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /* the picture (64 x 32) shown on 128 x 64 screen pixels, inside a border on the top and left */
    JCSpectrumImage image() throws Exception {
        JCSpectrum spectrum = new JCSpectrum(Spectrograms.fits(dir.getRoot(), "burst.fit", 8).getPath(),
                new Dimension(640, 400));
        // ViewerTest.all searches the component tree; the first match is the picture inside the
        // JCSpectrum.
        JCSpectrumImage image = ViewerTest.all(spectrum, JCSpectrumImage.class).get(0);
        image.setSize(129, 65);
        // unzoomAll after setSize makes the view the whole picture at the new size.
        image.unzoomAll();
        return image;
    }

    @Test
    public void screenAndImageConversions() throws Exception {
        JCSpectrumImage image = image();
        assertEquals(5, image.pixToImageX(10));
        // Screen positions outside the picture are clamped to column 0 and to column 63 or row 31.
        assertEquals(0, image.pixToImageX(-4));
        assertEquals(63, image.pixToImageX(1000));
        assertEquals(31, image.pixToImageY(1000));
        assertEquals(11, image.imageXToPix(5), 0);

        // The 32 × 16 view spreads over 128 × 64 screen pixels, 4 per picture pixel, so screen x
        // 10 lands in column 18.
        image.setView(new Rectangle(16, 8, 32, 16));                    // zoomed in by 2
        assertEquals(18, image.pixToImageX(10));
        assertEquals(10, image.pixToImageY(8));
        assertEquals(10, image.imageXToPix(18), 0);
        assertEquals(10, image.imageYToPix(10), 0);
    }

    @Test
    public void timeLineShowsWithoutARegion() throws Exception {
        JCSpectrumImage image = image();                               // unzoomAll took the region away
        image.setSpectrumLine(20);
        BufferedImage shown = new BufferedImage(129, 65, BufferedImage.TYPE_INT_RGB);
        image.paint(shown.getGraphics());
        // Screen row 30 lies inside the picture, and the column is where picture column 20 is
        // drawn.
        assertEquals(Color.red.getRGB(), shown.getRGB((int) image.imageXToPix(20), 30));
    }

    void drag(JCSpectrumImage image, int x0, int y0, int x1, int y1) {
        image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_PRESSED, 0, 0, x0, y0, 1, false));
        image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_DRAGGED, 0, 0, x1, y1, 1, false));
        image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false));
    }

    @Test
    public void regionOfADragInEitherDirection() throws Exception {
        JCSpectrumImage image = image();
        // With no region the width and height are the last indexes, 63 and 31, not the picture's
        // 64 and 32.
        assertEquals(new Rectangle(0, 0, 63, 31), image.getRoi());     // no region: the whole picture
        drag(image, 20, 10, 40, 30);
        // Screen 20 to 40 and 10 to 30 at 2 screen pixels per picture pixel give columns 10 to 20
        // and rows 5 to 15.
        assertEquals(new Rectangle(10, 5, 10, 10), image.getRoi());
        drag(image, 40, 30, 20, 10);
        assertEquals(new Rectangle(10, 5, 10, 10), image.getRoi());
        drag(image, 20, 10, 20, 10);                                    // a click: one pixel at the least
        assertEquals(new Rectangle(10, 5, 1, 1), image.getRoi());
    }
}
