/**
 * This complex fft code handles input and output data sizes that are
 * powers of 2.
 */
class Fft
{
   /**
    * Complex to complex Fast Fourier Transform.
    * @param dir is direction FORWARD (-1) or BACKWARD (1)
    * @param n is the number of points (a power of 2)
    * @param x is the real part of input and output
    * @param y is the complex part of input and output
    */
   public static void complexToComplex( int dir, // 1 is "BACKWARD", -1 is "FORWARD"
                                        int n,   // number of points, e.g. 8
                                        float[] x, float[] y )
   {
      int i, j, k, le1, le2, ip;
      float u, v, w, tr, ti;

      // The 1/sqrt(n) factor is applied in both directions, so a forward then backward transform
      // returns the input without a further divide by n. For example, n = 8 gives a scale of about
      // 0.3536.
      float scale = (float)Math.sqrt( 1F / (float)n );
      j = 0;
      for( i = 0; i < n; i++ )
      {
                                                               // Do for each input value of n.
                                                               // Swap into bit-reversed order and scale.
         if( j >= i )
         {
            // The j >= i test swaps each pair only once and scales both members together. When j
            // == i, the element is only scaled. Elements with j < i were already scaled when the
            // loop visited their partner.
            u = x[j] * scale;                                  // u stores real temp var
            v = y[j] * scale;                                  // v stores imaginary temp var
            x[j] = x[i] * scale;                               // x[j] becomes real part of rotated vector
            y[j] = y[i] * scale;                               // y[j] becomes imag part of rotated vector
            x[i] = u;                                          // x[i] becomes temp real part
            y[i] = v;                                          // y[i] becomes temp imag part
         }
         k = n / 2;                                            // First k is half meshpoints, then quarter, etc.
         // This adds n/2 to j with the carry running toward the low bits, so j is the bit-reversed
         // value of i. For n = 8, j runs 0, 4, 2, 6, 1, 5, 3, 7. n must be a power of 2, and x and
         // y must hold at least n values.
         while( k >= 1 && j >= k )
         {
            j = j - k;
            k = k / 2;
         }
         j = j + k;
      }
                                                               // Let le be half of the current DFT size.
                                                               // This starts as 1, then 2, 4, 8, etc.
      le1 = 1;
      le2 = 2 * le1;
                                                               // Outer loop for each decomposition level.
      while( le1 < n )
      {
                                                               // Angle step of the twiddle factor for this level.
         w = dir * (float)Math.PI / le1;

                                                               // For each sub-DFT (frequency), calculates all meshpoints.
         for( j = 0; j < le1; j++ )
         {
                                                               // Twiddle factor u + i*v for this frequency.
            u = (float)Math.cos( w * j );
            v = (float)Math.sin( w * j );

            // The butterflies for one twiddle factor are le2 apart, so this touches every pair (i,
            // i+le1) exactly once per level.
            for( i = j; i < n; i += le2 )
            {
               ip = i + le1;
                                                               // Complex multiply t = (u + i*v) * (x[ip] + i*y[ip])
               tr = u * x[ip] - v * y[ip];
               ti = u * y[ip] + v * x[ip];
               // The product t is taken from x[ip] and y[ip] before they are overwritten. x[ip]
               // must be set before x[i], because both need the old x[i].
               x[ip] = x[i] - tr;                              // rP[i+le] = rP[i] - t
               y[ip] = y[i] - ti;                              // iP[i+le] = iP[i] - t
               x[i] += tr;                                     // rP[i] = rP[i] + t
               y[i] += ti;                                     // iP[i] = iP[i] + t
            }
         }
         le1 = le2;
         le2 = 2 * le1;
      }
   }
}
