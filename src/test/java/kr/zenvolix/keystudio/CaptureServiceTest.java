/*
 * Runs a CaptureService capture end to end under Robolectric. A 440 Hz, 10000-amplitude shadow
 * tone stands in for device sound, and LiveServiceTest.consent supplies the consent. The test
 * waits for running to clear, then checks the script pushed to the page, the reported peak and the
 * served WAV.
 */
package kr.zenvolix.keystudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureServiceTest {
    @Test public void captureTestReportsThePeakAndServesTheClip() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = LiveServiceTest.consent(activity, null);
        assertEquals(CaptureService.class.getName(), started.getComponent().getClassName());
        // startCommand runs onStartCommand, which sets running before returning, so the next
        // assertion holds at once.
        Robolectric.buildService(CaptureService.class, started).create().startCommand(0, 1);
        assertTrue(CaptureService.running);
        while (CaptureService.running) Thread.sleep(20);
        String call = MainActivityTest.lastScript(activity);
        assertTrue(call, call.startsWith("window.zenvolixCaptureResult && window.zenvolixCaptureResult("));
        // The JSON is taken from after the last '(' up to, but not including, the final ')'.
        JSONObject result = new JSONObject(call.substring(call.lastIndexOf('(') + 1, call.length() - 1));
        assertFalse(result.toString(), result.has("error"));
        assertEquals(10000 / 32768.0, result.getDouble("peak"), 0.001);
        ByteBuffer wav = ByteBuffer.wrap(MainActivityTest.serve(activity, result.getString("url")).getData().readAllBytes())
            .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + CaptureService.CLIP_FRAMES * 4, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        assertEquals(CaptureService.CLIP_FRAMES * 4, wav.getInt(40));
        // Checks every 997th frame; left is at 44 + 4·frame and right two bytes later, and both
        // carry the same tone.
        for (int frame = 0; frame < CaptureService.CLIP_FRAMES; frame += 997) {
            short expected = (short) (Math.sin(2 * Math.PI * 440 * frame / 48000) * 10000);
            assertEquals(expected, wav.getShort(44 + frame * 4));
            assertEquals(expected, wav.getShort(46 + frame * 4));
        }
    }
}
