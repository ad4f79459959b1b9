import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTable;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import nom.tam.util.FitsOutputStream;

/* Writes small spectrogram files for the tests: W time steps by H channels, holding
   value(x, y) at picture column x and row y (row 0 is the top of the picture). */
class Spectrograms {
    static final int W = 64, H = 32;

    static int value(int x, int y) {
        // Values stay within 20..219: they fit an unsigned byte, value * 8 - 32768 fits a short
        // and value * 8 + 32768 a 16-bit word.
        return (7 * x + 3 * y) % 200 + 20;
    }

    static OutputStream open(File f) throws Exception {
        OutputStream out = new FileOutputStream(f);
        // The .gz suffix alone decides compression, so one writer makes both plain and gzipped
        // files.
        return f.getName().endsWith(".gz") ? new GZIPOutputStream(out) : out;
    }

    /* FITS image (BITPIX 8, or 16 with value * 8 - 32768), with a binary table
       for the axes: time = 0.5 s * x, frequency = 1000 + 10 MHz * row from the bottom */
    static File fits(File dir, String name, int bitpix) throws Exception {
        byte[][] b = new byte[H][W];
        short[][] s = new short[H][W];
        int[] time = new int[W], freq = new int[H];
        for (int y = 0; y < H; y++) {
            // freq[i] belongs to array row i, and array row H - 1 is shown at the top: the top row
            // gets 1000 + 10 * 31 = 1310 MHz.
            freq[y] = 1000 + 10 * y;
            for (int x = 0; x < W; x++) {
                time[x] = x;
                // Picture row y, counted from the top, is stored in array row H - 1 - y.
                b[H - 1 - y][x] = (byte) value(x, y);
                s[H - 1 - y][x] = (short) (value(x, y) * 8 - 32768);
            }
        }
        // makeHDU takes BITPIX from the array type: byte gives 8, short gives 16.
        BasicHDU<?> image = Fits.makeHDU(bitpix == 8 ? (Object) b : s);
        Header h = image.getHeader();
        h.addValue("BUNIT", "digits", "");
        h.addValue("TIME-OBS", "12:00:00.000", "");
        // 64 steps of 0.5 s after 12:00:00 end at 12:00:32.
        h.addValue("TIME-END", "12:00:32.000", "");
        h.addValue("CONTENT", "Test burst", "");
        h.addValue("CDELT1", 0.5, "");
        BinaryTable table = new BinaryTable();
        table.addColumn(new int[][] { time });
        table.addColumn(new int[][] { freq });
        BasicHDU<?> axes = table.toHDU();
        // TSCAL1 turns the integer time column 0..63 into 0..31.5 s; TSCAL2 keeps the frequencies
        // as they are.
        axes.getHeader().addValue("TSCAL1", 0.5, "");
        axes.getHeader().addValue("TSCAL2", 1.0, "");
        axes.getHeader().addValue("TTYPE1", "TIME", "");
        axes.getHeader().addValue("TTYPE2", "FREQUENCY", "");

        Fits fits = new Fits();
        fits.addHDU(image);
        fits.addHDU(axes);
        File f = new File(dir, name);
        FitsOutputStream out = new FitsOutputStream(open(f));
        fits.write(out);
        // out must be closed for a .gz file to be complete.
        out.close();
        return f;
    }

    /* RAW file of the given observation type, started 2002-06-01 12:30:05:
       8 bit in the high byte for Phoenix-2 (0x2C), else 16 bit value * 8 + 32768 */
    static File raw(File dir, String name, int type) throws Exception {
        int[] header = { 0xFF, 0, 0, 2002, 6, 1, 12, 30, 5, 0, 2, 0, 0, 0, H, 0, 4 };
        File f = new File(dir, name);
        OutputStream out = open(f);
        // 48 header words: the values above first, the type in word 44, zeros in the rest.
        for (int i = 0; i < 48; i++) word(out, i < header.length ? header[i] : i == 44 ? type : 0);
        // Data goes one time step at a time, all H channels of column x before the next column.
        for (int x = 0; x < W; x++)
            for (int y = 0; y < H; y++)
                word(out, type == 0x2C ? value(x, y) << 8 : value(x, y) * 8 + 32768);
        out.close();
        return f;
    }

    static void word(OutputStream out, int w) throws Exception {
        // Little-endian: the low byte first, and only the low 16 bits of w are written.
        out.write(w & 0xFF);
        out.write(w >> 8 & 0xFF);
    }
}
