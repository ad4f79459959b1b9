/*
 * Tests Palette.getPalette: the linear stretch between min and max, the cases where min meets or
 * passes max, and the fallback to the first palette for unknown names.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.IndexColorModel;

import org.junit.Test;

public class PaletteTest {
    @Test
    public void stretchesBetweenTheSliderValues() {
        IndexColorModel gray = Palette.getPalette(Palette.getNames()[0], 100, 200);
        assertEquals(0, gray.getGreen(50));     // below min
        assertEquals(0, gray.getGreen(100));
        // (150 - 100) × 255 / 100 = 127.5, cut to 127 by integer division.
        assertEquals(127, gray.getGreen(150));  // between
        assertEquals(255, gray.getGreen(200));
        assertEquals(255, gray.getGreen(250));  // above max

        IndexColorModel met = Palette.getPalette(Palette.getNames()[0], 120, 120);
        // At 120 the test i <= min comes first and gives 0; at 121 the test i >= max gives 255, so
        // the division by max - min is never reached.
        assertEquals(0, met.getRed(120));
        assertEquals(255, met.getRed(121));
        IndexColorModel crossed = Palette.getPalette(Palette.getNames()[0], 200, 100);
        // Crossed values: 150 is at or below min 200 and gives 0; 201 is at or above max 100 and
        // gives 255.
        assertEquals(0, crossed.getRed(150));
        assertEquals(255, crossed.getRed(201));
    }

    @Test
    public void unknownNameGivesTheFirstPalette() {
        IndexColorModel first = Palette.getPalette(Palette.getNames()[0]);
        for (String name : new String[] { "", "no such palette" }) {
            IndexColorModel p = Palette.getPalette(name);
            assertEquals(256, p.getMapSize());
            for (int i = 0; i < 256; i++) assertEquals(first.getRGB(i), p.getRGB(i));
        }
        IndexColorModel other = Palette.getPalette(Palette.getNames()[1]);
        // The inverted gray entry 255 is 255 - 255 = 0, the same as gray entry 0.
        assertEquals(first.getRGB(0), other.getRGB(255));
    }
}
