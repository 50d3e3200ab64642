/*
 * Checks LiveDsp with synthetic stereo sine input. run feeds one second of a 440 Hz tone in
 * 1024-frame calls and collects each output channel. frequency and rms measure only the second
 * half, after the processing delay. The tests cover octave shifts, level, pass-through gain,
 * centre removal and muting.
 */
package kr.zenvolix.keystudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Drives LiveDsp block by block as LiveService.runAudio does: 2048 interleaved samples a call. */
public class LiveDspTest {
    /** Returns the left and right output of one second of a 440 Hz tone; side flips the right channel. */
    static float[][] run(int key, boolean formants, float gain, int reduction, boolean side) {
        float[][] out = new float[2][48000];
        short[] input = new short[2048];
        float[] output = new float[16384];
        try (LiveDsp dsp = new LiveDsp(key, formants)) {
            // 48000 is not a multiple of 1024, so the last call runs past one second; the copy
            // loop's bound drops the extra frames.
            for (int frame = 0; frame < 48000; frame += 1024) {
                for (int i = 0; i < 1024; i++) {
                    short value = (short) (Math.sin(2 * Math.PI * 440 * (frame + i) / 48000) * 10000);
                    input[2 * i] = value; input[2 * i + 1] = side ? (short) -value : value;
                }
                assertEquals(2048, dsp.process(input, 2048, output, key, formants, gain, reduction));
                for (int i = 0; i < 1024 && frame + i < 48000; i++) {
                    out[0][frame + i] = output[2 * i]; out[1][frame + i] = output[2 * i + 1];
                }
            }
        }
        return out;
    }

    /** Frequency from zero crossings and RMS over the second half, after the delay has passed. */
    static double frequency(float[] signal) {
        int crossings = 0;
        for (int i = 24001; i < 48000; i++) if ((signal[i - 1] < 0) != (signal[i] < 0)) crossings++;
        // Counts crossings over 0.5 s with two per cycle, so 440 crossings give 440 Hz.
        return crossings / 2.0 / 0.5;
    }

    static double rms(float[] signal) {
        double sum = 0;
        for (int i = 24000; i < 48000; i++) sum += signal[i] * signal[i];
        return Math.sqrt(sum / 24000);
    }

    @Test public void shiftsPitchKeepingLevel() {
        // The RMS of a sine with amplitude 10000/32768 is that amplitude over √2, about 0.216.
        double level = 10000 / 32768.0 / Math.sqrt(2);
        for (int key : new int[]{12, -12}) {
            float[][] out = run(key, false, 1, 0, false);
            assertEquals(440 * Math.pow(2, key / 12.0), frequency(out[0]), 440 * Math.pow(2, key / 12.0) * 0.03);
            assertEquals(level, rms(out[1]), level * 0.25);
        }
        float[][] passed = run(0, true, 0.5f, 0, false);
        assertEquals(440, frequency(passed[0]), 5);
        assertEquals(level / 2, rms(passed[0]), level * 0.02);
    }

    @Test public void reductionRemovesTheCentreAndGainZeroMutes() {
        // With identical channels and reduction 100, the removed centre equals each channel, so
        // the output falls silent.
        assertTrue(rms(run(0, true, 1, 100, false)[0]) < 1e-4);
        // With the right channel inverted, the shared centre is zero, so nothing is removed and
        // the shifted side signal survives.
        assertTrue(rms(run(5, true, 1, 100, true)[1]) > 0.1);
        assertEquals(0, rms(run(7, true, 0, 0, false)[0]), 0);
    }
}
