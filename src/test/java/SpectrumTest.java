/*
 * Checks that Spectrum clamps a column index past the end to the last column and a channel index
 * past the end to the last channel, using the 8-bit RAW test file.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpectrumTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void spectrumAndLightcurveStopAtTheLastColumnAndChannel() throws Exception {
        int w = Spectrograms.W, h = Spectrograms.H;
        Spectrum spectrum = new Spectrum(Spectrograms.raw(dir.getRoot(), "p2.raw", 0x2C).getPath());
        byte[] column = spectrum.getSpectrum(w + 5, 0, h);
        // The & 0xFF reads the bytes as unsigned, since values above 127 come back negative.
        for (int y = 0; y < h; y++) assertEquals(Spectrograms.value(w - 1, y), column[y] & 0xFF);
        byte[] line = spectrum.getLightcurve(0, h + 3, w);
        for (int x = 0; x < w; x++) assertEquals(Spectrograms.value(x, h - 1), line[x] & 0xFF);
    }
}
