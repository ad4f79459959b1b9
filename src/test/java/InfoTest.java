/*
 * Tests Info without a spectrogram file: time strings in both directions, clamping of time and
 * frequency indexes, reading a FITS header with and without unit and observation time, flux
 * conversion chosen by BUNIT, and the names given to content codes. The four-argument constructor
 * is used where no file is needed; fits builds an Info from a header plus a one-byte data buffer.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.DataBufferByte;

import org.junit.Test;

import nom.tam.fits.Header;

public class InfoTest {
    @Test
    public void timeStrings() {
        Info info = new Info(4, 2, 8, 1);
        assertEquals("01:02:03.2500", info.getTimeString(3723.25));
        // Rounding 12.99996 to four decimals gives 13.0000, so the seconds must carry instead of
        // showing 12:60.
        assertEquals("00:00:13.0000", info.getTimeString(12.99996));   // carry into the next second
        assertEquals("01:00:00.0000", info.getTimeString(3599.99996)); // and on into the hour
        info.setTimeObs(12, 30, 5);
        assertEquals("12:30:05.0000", info.timeObs);
        info.setTimeEnd(12, 30, 5);                                    // 4 steps of 2 s later
        assertEquals("12:30:13.0000", info.timeEnd);
        // 12 × 3600 + 30 × 60 + 5.25 = 45005.25; the second call shows that the fraction may be
        // left out.
        assertEquals(45005.25, info.timeStringToDouble("12:30:05.2500"), 1e-9);
        assertEquals(45005, info.timeStringToDouble("12:30:05"), 1e-9);
    }

    @Test
    public void frequencyAndTimeIndexesAreClamped() {
        Info info = new Info(4, 2, 8, 1);                              // dt = 2 s, channels 0 and 1
        info.createAxes();
        assertEquals(0, info.getTime(-1), 0);
        // With dt = 2 s the last of 4 steps is index 3, so index 9 is clamped to a time of 3 × 2 =
        // 6.
        assertEquals(6, info.getTime(9), 0);
        assertEquals(0, info.getFreq(-5), 0);
        assertEquals(1, info.getFreq(5), 0);
    }

    static Info fits(String unit, double bscale, double bzero, int value) throws Exception {
        Header h = new Header();
        h.addValue("BUNIT", unit, "");
        h.addValue("TIME-OBS", "12:00:00.000", "");
        h.addValue("BSCALE", bscale, "");
        h.addValue("BZERO", bzero, "");
        Info info = new Info(h);
        // One bank holding one byte, so getFlux(0, 0) reads exactly this value.
        info.setDataBuffer(new DataBufferByte(new byte[][] { { (byte) value } }, 1));
        return info;
    }

    @Test
    public void headerWithoutUnitOrObservationTime() throws Exception {
        Header h = new Header();
        h.addValue("NAXIS1", 2, "");
        h.addValue("NAXIS2", 1, "");
        h.addValue("CDELT1", 0.5, "");
        Info info = new Info(h);
        info.createAxes();
        // With CDELT1 = 0.5 and no TIME-OBS, index 1 lies 0.5 s after a start of 0.
        assertEquals(0.5, info.getTime(1), 0);
        assertEquals("digit", info.getFluxUnit());
    }

    @Test
    public void fluxIsConvertedByTheUnit() throws Exception {
        Info sfu = fits("45*ln10(solar flux units (sfu) + 10)", 0.5, 45, 90);
        assertEquals("sfu", sfu.getFluxUnit());
        assertEquals("Flux", sfu.getFluxTitle());
        // The stored 90 becomes 90 × 0.5 + 45 = 90 through BSCALE and BZERO, then 10^2 - 10 = 90
        // sfu.
        assertEquals(90, sfu.getFlux(0, 0), 1e-3);                     // 10^(90 / 45) - 10

        Info pol = fits("% pol", 0.5, -10, 40);
        assertEquals("%", pol.getFluxUnit());
        assertEquals("Pol.", pol.getFluxTitle());
        // 40 × 0.5 - 10 = 10 percent.
        assertEquals(10, pol.getFlux(0, 0), 0);

        Info digits = fits("digits", 0.5, -10, 40);
        assertEquals("digit", digits.getFluxUnit());
        digits.setConvertFlux(false);
        // With conversion off, getFlux returns the raw byte 40 unscaled.
        assertEquals(40, digits.getFlux(0, 0), 0);
    }

    @Test
    public void contentCodes() {
        Info info = new Info(4, 2, 8, 1);
        int[] codes = { 1, 10, 11, 44, 5, 99 };
        // The trailing spaces are part of the expected names and must match exactly.
        String[] names = { "Apraxos RAW Data ", "AOS RAW Data ", "Argos RAW Data ", "Phoenix-2 RAW Data",
                "IRASEB Station 5 ", "Observatory 99 " };
        for (int i = 0; i < codes.length; i++) {
            info.setContent(codes[i]);
            assertEquals(names[i], info.content);
        }
    }
}
