import java.awt.image.IndexColorModel;

/*
 * The colour tables of the spectrogram picture (8 bit, 256 entries).
 * The first palette is the default one.
 */
public class Palette
{
    private static final String[] names = { "Gray", "Inverted Gray", "Heat" };

    public static String[] getNames() {
        return names;
    } // getNames

    public static IndexColorModel getPalette(String name) {
        return getPalette(name, 0, 255);
    } // getPalette

    /* Values at or below min get the first colour, at or above max the last one,
       stretched linearly in between */
    public static IndexColorModel getPalette(String name, int min, int max) {
        byte[] r = new byte[256], g = new byte[256], b = new byte[256];
        int palette = 0;   // unknown names give the first palette

        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name)) palette = i;

        for (int i = 0; i < 256; i++) {
            int v = i <= min ? 0 : i >= max ? 255 : (i - min) * 255 / (max - min);
            switch (palette) {
                case 1:
                    r[i] = g[i] = b[i] = (byte) (255 - v);
                    break;
                case 2:
                    r[i] = (byte) Math.min(255, 3 * v);
                    g[i] = (byte) Math.max(0, Math.min(255, 3 * v - 255));
                    b[i] = (byte) Math.max(0, 3 * v - 510);
                    break;
                default:
                    r[i] = g[i] = b[i] = (byte) v;
            }
        }
        return new IndexColorModel(8, 256, r, g, b);
    } // getPalette
}  // Palette
