/*
 * Live key shifter for LiveService: a phase vocoder on 48 kHz interleaved stereo. Each channel
 * keeps a FIFO of FRAME samples and is analysed every HOP samples; each spectral peak is moved
 * by the pitch ratio with its bins' true frequencies scaled, so the pitch moves while the duration
 * stays. With formants on, each bin is rescaled by the smoothed spectral envelope at its new and
 * old place, so the envelope stays where it was. Vocal reduction removes a share of the centre
 * (what both channels share) before shifting. Output lags input by FRAME - HOP frames.
 */
package kr.zenvolix.keystudio;

import java.util.Arrays;

final class LiveDsp implements AutoCloseable {
    static final int FRAME = 2048, HOP = FRAME / 4, BINS = FRAME / 2 + 1, ENVELOPE = 16;
    static final float[] WINDOW = new float[FRAME];
    static {
        for (int i = 0; i < FRAME; i++) WINDOW[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / FRAME));
    }
    /** Scale for windowed overlap-add: FRAME from the inverse FFT times the summed squared windows. */
    static final double SCALE = 1.0 / (FRAME * 1.5);

    Channel[] channels = {new Channel(), new Channel()};
    int rover = FRAME - HOP;
    final double[] re = new double[FRAME], im = new double[FRAME];
    final double[] magnitude = new double[BINS], frequency = new double[BINS], envelope = new double[BINS];
    final double[] phases = new double[BINS];
    final int[] peaks = new int[BINS];

    /** key and formants set the start; process takes the current values on every call. */
    LiveDsp(int key, boolean formants) {}

    int delayFrames() { return FRAME - HOP; }

    int process(short[] input, int samples, float[] output, int key, boolean formants, float gain, int reduction) {
        double ratio = Math.pow(2, key / 12.0), centre = reduction / 100.0;
        for (int i = 0; i + 1 < samples; i += 2) {
            double left = input[i] / 32768.0, right = input[i + 1] / 32768.0, mid = (left + right) / 2 * centre;
            channels[0].in[rover] = left - mid;
            channels[1].in[rover] = right - mid;
            for (int c = 0; c < 2; c++) {
                Channel channel = channels[c];
                double value = key == 0 ? channel.in[rover - delayFrames()] : channel.out[rover - delayFrames()];
                output[i + c] = (float) (value * gain);
            }
            if (++rover < FRAME) continue;
            rover = FRAME - HOP;
            for (Channel channel : channels) shift(channel, ratio, formants);
        }
        return samples - samples % 2;
    }

    /** Analyses the channel's full FIFO, moves its bins by ratio and overlap-adds the next HOP samples. */
    void shift(Channel channel, double ratio, boolean formants) {
        double expected = 2 * Math.PI * HOP / FRAME;
        for (int i = 0; i < FRAME; i++) { re[i] = channel.in[i] * WINDOW[i]; im[i] = 0; }
        fft(re, im, -1);
        for (int k = 0; k < BINS; k++) {
            double phase = phases[k] = Math.atan2(im[k], re[k]), delta = phase - channel.lastPhase[k] - k * expected;
            channel.lastPhase[k] = phase;
            delta -= 2 * Math.PI * Math.rint(delta / (2 * Math.PI));
            magnitude[k] = 2 * Math.hypot(re[k], im[k]);
            frequency[k] = k + delta * FRAME / (2 * Math.PI * HOP);
        }
        if (formants) for (int k = 0; k < BINS; k++) {
            double sum = 0; int from = Math.max(0, k - ENVELOPE), to = Math.min(BINS - 1, k + ENVELOPE);
            for (int j = from; j <= to; j++) sum += magnitude[j];
            envelope[k] = sum / (to - from + 1) + 1e-9;
        }
        // Each bin moves with the peak it belongs to, keeping its phase against the peak, so every
        // peak keeps its shape and level; a peak's phase runs on at its scaled frequency.
        for (int k = 0; k < BINS; k++) {
            int peak = k;
            while (true) {
                if (peak + 1 < BINS && magnitude[peak + 1] > magnitude[peak]) peak++;
                else if (peak > 0 && magnitude[peak - 1] > magnitude[peak]) peak--;
                else break;
            }
            peaks[k] = peak;
            int target = peak + (int) Math.round(peak * (ratio - 1));
            if (peak == k && target < BINS) channel.sumPhase[target] += frequency[k] * ratio * expected;
        }
        Arrays.fill(re, 0);
        Arrays.fill(im, 0);
        for (int k = 0; k < BINS; k++) {
            int move = (int) Math.round(peaks[k] * (ratio - 1)), target = k + move;
            if (target < 0 || target >= BINS || peaks[k] + move >= BINS) continue;
            double size = formants ? magnitude[k] * envelope[target] / envelope[k] : magnitude[k];
            double angle = channel.sumPhase[peaks[k] + move] + phases[k] - phases[peaks[k]];
            re[target] += size * Math.cos(angle);
            im[target] += size * Math.sin(angle);
        }
        fft(re, im, 1);
        for (int i = 0; i < FRAME; i++) channel.accumulator[i] += WINDOW[i] * re[i] * SCALE;
        System.arraycopy(channel.accumulator, 0, channel.out, 0, HOP);
        System.arraycopy(channel.accumulator, HOP, channel.accumulator, 0, FRAME);
        System.arraycopy(channel.in, HOP, channel.in, 0, FRAME - HOP);
    }

    /** In-place radix-2 complex FFT; sign -1 is forward, 1 inverse (unscaled). */
    static void fft(double[] re, double[] im, int sign) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j |= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int length = 2; length <= n; length <<= 1) {
            double angle = sign * 2 * Math.PI / length, wr = Math.cos(angle), wi = Math.sin(angle);
            for (int start = 0; start < n; start += length) {
                double cr = 1, ci = 0;
                for (int k = 0; k < length / 2; k++) {
                    int a = start + k, b = a + length / 2;
                    double br = re[b] * cr - im[b] * ci, bi = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - br; im[b] = im[a] - bi;
                    re[a] += br; im[a] += bi;
                    double next = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = next;
                }
            }
        }
    }

    @Override public void close() { channels = null; }

    static final class Channel {
        final double[] in = new double[FRAME], out = new double[HOP], accumulator = new double[FRAME + HOP];
        final double[] lastPhase = new double[BINS], sumPhase = new double[BINS];
    }
}
