/*
 * Computes an in-place radix-2 discrete Fourier transform with the negative-exponent (forward)
 * sign, for a length n that must be a power of two, on arrays of at least n entries. The
 * constructor builds the twiddle table e^(-2πik/n) for k < n/2 once, so each fft call reuses it.
 * fft first permutes re and im into bit-reversed index order, then runs butterfly stages of size
 * 2, 4, … n, reading the table at stride n/size.
 */
package jp.eldeza.apli.simplespectralanalysis;

/**
 * In-place complex FFT of length n (a power of two): fft(re, im) leaves the transform in re and im.
 */
public class FFT {
    private int                     n;
    private double[]                cos;
    private double[]                sin;

    public FFT(int n) {
        this.n = n;
        cos = new double[n / 2];
        sin = new double[n / 2];
        for (int i = 0; i < n / 2; i++) {
            cos[i] = Math.cos(-2 * Math.PI * i / n);
            sin[i] = Math.sin(-2 * Math.PI * i / n);
        }
    }

    public void fft(double[] re, double[] im) {
        // ビット反転の順に並べ替える
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            // j is kept as the bit reversal of i by adding one from the top bit down. Set high
            // bits are cleared as a carry, then the first clear bit is set. For n = 8, j goes 4,
            // 2, 6 for i = 1, 2, 3.
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // バタフライ演算
        for (int size = 2; size <= n; size <<= 1) {
            int half = size / 2;
            int step = n / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < half; k++) {
                    int a = start + k;
                    int b = a + half;
                    double tr = cos[k * step] * re[b] - sin[k * step] * im[b];
                    double ti = sin[k * step] * re[b] + cos[k * step] * im[b];
                    // b is written before a because both need the old a. Updating a first would
                    // feed the new value into b.
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
    }
}
