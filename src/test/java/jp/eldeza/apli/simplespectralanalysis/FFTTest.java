/*
 * Checks FFT against a closed form for n = 16. The constant 1 puts n in bin 0. cos at bin 3 splits
 * into n/2 at bins 3 and 13. 2·sin at bin 5 gives −n·i at bin 5 and +n·i at bin 11, which confirms
 * the negative-exponent sign.
 */
package jp.eldeza.apli.simplespectralanalysis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FFTTest {
    @Test
    public void transformsAKnownSignalInPlace() {
        int n = 16;
        double[] re = new double[n];
        double[] im = new double[n];
        for (int k = 0; k < n; k++) {
            re[k] = 1 + Math.cos(2 * Math.PI * 3 * k / n) + 2 * Math.sin(2 * Math.PI * 5 * k / n);
        }
        new FFT(n).fft(re, im);
        for (int bin = 0; bin < n; bin++) {
            double expectedRe = bin == 0 ? n : bin == 3 || bin == n - 3 ? n / 2 : 0;
            double expectedIm = bin == 5 ? -n : bin == n - 5 ? n : 0;
            assertEquals("re " + bin, expectedRe, re[bin], 1e-9);
            assertEquals("im " + bin, expectedIm, im[bin], 1e-9);
        }
    }
}
