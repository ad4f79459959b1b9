/*
 * Checks Fft.complexToComplex, which transforms x (real parts) and y (imaginary parts) in place,
 * with the first argument choosing the direction.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FftTest {
    @Test
    public void forwardThenBackwardGivesBackTheInput() {
        float[] x = { 1, 5, -2, 0, 3, 3, -7, 4 }, y = { 0, 1, 0, -1, 2, 0, 0, 0.5f };
        float[] x0 = x.clone(), y0 = y.clone();
        Fft.complexToComplex(-1, 8, x, y);
        // Getting the input back after -1 then +1 shows that both directions share the same
        // scaling.
        Fft.complexToComplex(1, 8, x, y);
        for (int i = 0; i < 8; i++) {
            assertEquals(x0[i], x[i], 1e-5);
            assertEquals(y0[i], y[i], 1e-5);
        }
    }

    @Test
    public void aCosineGivesTwoPeaks() {
        int n = 64;
        float[] x = new float[n], y = new float[n];
        for (int i = 0; i < n; i++) x[i] = (float) Math.cos(2 * Math.PI * 3 * i / n);
        Fft.complexToComplex(-1, n, x, y);
        for (int i = 0; i < n; i++) {
            // For n = 64 the unscaled transform of a cosine at bin 3 puts 32 in bins 3 and 61;
            // scaled by 1/8 that is 4.
            double peak = i == 3 || i == n - 3 ? Math.sqrt(n) / 2 : 0;   // scaled by 1 / sqrt(n)
            assertEquals(peak, Math.hypot(x[i], y[i]), 1e-4);
        }
    }
}
