/*
 * Robolectric tests for LiveService and the bridge calls that drive it. system builds
 * dynamic-proxy binders whose every call succeeds, standing in for the audio and projection system
 * services. tone feeds ShadowAudioRecord a sine paced in real time. consent walks the bridge start
 * and the projection consent and returns the started service's intent; CaptureServiceTest reuses
 * it. Each test polls the worker's state, then stops the live session and joins the worker.
 */
package kr.zenvolix.keystudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTrack.class)
public class LiveServiceTest {
    /** A system binder of the given interface whose calls succeed: true, 0, a registration id or an empty list. */
    static Object system(String name) throws Exception {
        Class<?> type = Class.forName(name);
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Answers by return type: true for boolean, 0 for int or long, "policy" for String, a
            // new empty list for List, and null for everything else, including void.
            Class<?> result = method.getReturnType();
            return result == boolean.class ? Boolean.TRUE : result == int.class ? 0 : result == long.class ? 0L
                : result == String.class ? "policy" : result == List.class ? new ArrayList<>() : null;
        });
    }

    /** A sine of the given frequency and amplitude on every channel, at 48 kHz in real time. */
    static ShadowAudioRecord.AudioRecordSource tone(int channels, double hertz, double amplitude) {
        return new ShadowAudioRecord.AudioRecordSource() {
            // Kept across reads, so the sine continues without a jump between calls.
            long frame;
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // size counts shorts, so each step writes one frame, the same value on every
                // channel.
                for (int i = 0; i < size; i += channels, frame++)
                    Arrays.fill(data, offset + i, offset + i + channels, (short) (Math.sin(2 * Math.PI * hertz * frame / 48000) * amplitude));
                // Sleeps about one millisecond per 48 frames: 2048 stereo shorts are 1024 frames,
                // about 21 ms. An interrupt reports a read of 0.
                try { Thread.sleep(size / channels / 48); } catch (InterruptedException e) { return 0; }
                return size;
            }
        };
    }

    /**
     * Lets the host's playback capture play a 440 Hz tone, starts through the bridge (startLive with
     * the settings, or startCapture when they are null) and consent, and returns the started service's intent.
     */
    static Intent consent(MainActivity activity, String settings) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Object audio = system("android.media.IAudioService");
        // Both static service fields point at the proxy, so AudioManager and recording-monitor
        // calls succeed without a real system service.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", audio);
        ReflectionHelpers.setStaticField(Class.forName("android.media.AudioRecordingMonitorImpl"), "sService", audio);
        ShadowAudioRecord.setSource(tone(2, 440, 10000));
        // Null settings take the capture-test path instead of a live session.
        if (settings != null) activity.new Bridge().startLive(settings, false);
        else activity.new Bridge().startCapture(false);
        // Runs the work the bridge posted to the main looper, which launches the consent activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Binder projection = new Binder();
        // The binder answers queryLocalInterface with the proxy, so the projection built from it
        // accepts every call.
        projection.attachInterface((IInterface) system("android.media.projection.IMediaProjection"),
            "android.media.projection.IMediaProjection");
        // Answers the consent with RESULT_OK and the binder as the result data, as the system
        // dialog would.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK,
            new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection));
        // The activity reacts by starting a service; the test takes that intent instead of letting
        // it run.
        return shadowOf(app).getNextStartedService();
    }

    static LiveService startLive(MainActivity activity, String settings) throws Exception {
        // create and startCommand run on the test thread; the worker the service starts keeps
        // running.
        return Robolectric.buildService(LiveService.class, consent(activity, settings)).create().startCommand(0, 1).get();
    }

    @Test public void liveSessionPlaysTheShiftedCapture() throws Exception {
        // played is filled by the PlaybackTrack shadow; it is cleared and read under its own lock.
        synchronized (PlaybackTrack.played) { PlaybackTrack.played.clear(); }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Asks for key 15; the status check below expects the reported key to be 12.
        LiveService service = startLive(activity, "{\"key\":15,\"volume\":100,\"formants\":false}");
        // A capture request during a live session is refused with an error script and starts
        // nothing.
        activity.new Bridge().startCapture(false);
        assertEquals("window.zenvolixCaptureResult && window.zenvolixCaptureResult({\"error\":\"진행 중인 캡처를 먼저 멈춰 주세요.\"})",
            MainActivityTest.lastScript(activity));
        while (service.outputFrames < 48000 && service.error == null) Thread.sleep(20);
        Thread.sleep(300);
        JSONObject state = new JSONObject(LiveService.status);
        assertTrue(state.getBoolean("active"));
        assertEquals(12, state.getInt("key"));
        LiveService.stopLive();
        // Waits up to 5 s for the worker to end after stopLive.
        service.worker.join(5000);
        assertEquals(false, new JSONObject(LiveService.status).getBoolean("active"));
        int crossings = 0;
        synchronized (PlaybackTrack.played) {
            // The left channel of the second half of the first second, after the delay.
            for (int i = 24001; i < 48000; i++)
                if ((PlaybackTrack.played.get(2 * i - 2) < 0) != (PlaybackTrack.played.get(2 * i) < 0)) crossings++;
        }
        // 880 Hz is the 440 Hz tone moved up 12 semitones, allowed within 3%.
        assertEquals(880, crossings / 2.0 / 0.5, 880 * 0.03);
    }

    @Test public void musicRecordingWritesAndServesBothFiles() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LiveService service = startLive(activity, "{}");
        MainActivity.Bridge bridge = activity.new Bridge();
        while (service.player == null && service.error == null) Thread.sleep(10);
        // An empty string means the recording started; a second call while it runs is refused.
        assertEquals("", bridge.startRecording());
        assertEquals("진행 중인 녹음을 먼저 마쳐 주세요.", bridge.startRecording());
        while (LiveService.recording.frames < 48000) Thread.sleep(10);
        bridge.stopRecording();
        while (!LiveService.recording.finished) Thread.sleep(10);
        LiveService.stopLive();
        service.worker.join(5000);
        JSONObject state = new JSONObject(bridge.recordingState());
        assertTrue(state.getBoolean("ready"));
        long frames = LiveService.recording.frames;
        assertEquals(frames / 48000.0, state.getDouble("seconds"), 1e-9);
        String[] urls = {state.getString("sourceUrl"), state.getString("liveUrl")};
        // Bytes per sample: 2 for the 16-bit source file, 4 for the float live file.
        int[] sampleBytes = {2, 4};
        for (int i = 0; i < 2; i++) {
            android.webkit.WebResourceResponse served = MainActivityTest.serve(activity, urls[i]);
            assertEquals("audio/wav", served.getMimeType());
            ByteBuffer wav = ByteBuffer.wrap(served.getData().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
            assertEquals(2, wav.getShort(22));
            assertEquals(16 * sampleBytes[i] / 2, wav.getShort(34));
            // The data size at offset 40 is frames × 2 channels × bytes per sample.
            assertEquals(frames * 2 * sampleBytes[i], wav.getInt(40));
            assertEquals(44 + frames * 2 * sampleBytes[i], wav.capacity());
        }
    }

    @Test public void voicePracticeWritesAndServesVoiceAndBacking() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge bridge = activity.new Bridge();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Before a live session exists, startPractice returns an error.
        assertEquals("반주와 목소리 녹음을 시작하지 못했어요: 먼저 실시간 키 변환을 시작하고 음악을 재생하세요.", bridge.startPractice());
        LiveService service = startLive(activity, "{}");
        while (service.player == null && service.error == null) Thread.sleep(10);
        // The microphone sings a 220 Hz mono tone in real time; the capture keeps its 440 Hz stereo tone.
        ShadowAudioRecord.AudioRecordSource music = tone(2, 440, 10000), voice = tone(1, 220, 8000);
        // Recorders with one channel, the microphone, get the voice tone; all others get the music
        // tone.
        ShadowAudioRecord.setSourceProvider(record -> record.getChannelCount() == 1 ? voice : music);
        assertEquals("", bridge.startPractice());
        // Polls until 48000 voice frames exist, asserting on each pass that practice is still
        // recording.
        for (JSONObject practice; (practice = new JSONObject(bridge.practiceState())).getLong("voiceFrames") < 48000; Thread.sleep(10))
            assertTrue(practice.toString(), practice.getBoolean("recording"));
        bridge.stopPractice();
        while (!LiveService.practice.finished) Thread.sleep(10);
        LiveService.stopLive();
        service.worker.join(5000);
        JSONObject state = new JSONObject(bridge.practiceState());
        assertTrue(state.toString(), state.getBoolean("ready"));
        long[] frames = {state.getLong("voiceFrames"), state.getLong("backingFrames")};
        assertTrue(frames[1] > 0);
        String[] urls = {state.getString("voiceUrl"), state.getString("backingUrl")};
        // Expected format tag, channels and bits: voice as PCM (1), mono, 16-bit; backing as IEEE
        // float (3), stereo, 32-bit.
        int[][] format = {{1, 1, 16}, {3, 2, 32}};
        for (int i = 0; i < 2; i++) {
            ByteBuffer wav = ByteBuffer.wrap(MainActivityTest.serve(activity, urls[i]).getData().readAllBytes())
                .order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
            assertEquals(format[i][0], wav.getShort(20));
            assertEquals(format[i][1], wav.getShort(22));
            assertEquals(format[i][2], wav.getShort(34));
            // bytes = frames × channels × bits / 8.
            long bytes = frames[i] * format[i][1] * format[i][2] / 8;
            assertEquals(bytes, wav.getInt(40));
            assertEquals(44 + bytes, wav.capacity());
        }
        ByteBuffer sung = ByteBuffer.wrap(Files.readAllBytes(LiveService.practice.voiceFile.toPath()))
            .order(ByteOrder.LITTLE_ENDIAN);
        // The voice is stored unchanged: every 499th frame equals the 220 Hz tone sample.
        for (int frame = 0; frame < frames[0]; frame += 499)
            assertEquals((short) (Math.sin(2 * Math.PI * 220 * frame / 48000) * 8000), sung.getShort(44 + 2 * frame));
    }
}
