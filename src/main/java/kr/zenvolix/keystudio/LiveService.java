/*
 * Captures other apps' media playback through a media projection, pitch-shifts it with LiveDsp on
 * a dedicated audio-priority thread, and plays the result through its own AudioTrack while
 * publishing a JSON status string. onStartCommand posts the notification, registers the device
 * callback, takes a wake lock and starts runAudio on worker. Each loop pass reads 16-bit stereo
 * samples, processes them with the latest Settings, writes floats to the player and hands the same
 * buffers to any active LiveRecording or PracticeRecording. Static volatile fields link the
 * worker, the main thread and static callers that configure, poll and start or stop recordings.
 * Shutdown is cooperative: requestStop sets stopped and unblocks I/O, and runAudio's finally block
 * releases everything.
 */
package kr.zenvolix.keystudio;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

/**
 * One session runs at a time: a start while worker exists is ignored, and a start while
 * CaptureService is running stops this service immediately.
 */
public class LiveService extends Service {
    /**
     * Handled by onStartCommand: STOP ends the whole session, while STOP_PRACTICE below only
     * finishes the voice recording.
     */
    static final String STOP = "kr.zenvolix.keystudio.STOP_LIVE";
    static final String STOP_PRACTICE = "kr.zenvolix.keystudio.STOP_PRACTICE";
    /**
     * Set before the worker starts and cleared at the end of runAudio, so static callers see null
     * once teardown has finished.
     */
    static volatile LiveService instance;
    /**
     * Rebuilt by publish about every 250 ms and once more with active false at shutdown; readers
     * always receive a complete string.
     */
    static volatile String status = "{\"active\":false}";
    /**
     * Replaced as a whole by configure, so the worker reads one consistent key, volume, reduction
     * and flag set per buffer.
     */
    static volatile Settings settings = new Settings(0, 70, 0, true, false);
    /**
     * Both recording fields keep their last object after it finishes so its state can still be
     * polled; the next start replaces it and deletes the old one.
     */
    static volatile PracticeRecording practice;
    static volatile LiveRecording recording;
    /**
     * Set by requestStop and by runAudio's finally block; the worker checks it after every
     * blocking read and write.
     */
    volatile boolean stopped;
    long started;
    String sourceName = "기기 소리";
    /**
     * Counters and peaks written only by the worker and read by publish.
     */
    long inputFrames;
    long outputFrames;
    int underflows;
    double inputPeak;
    double outputPeak;
    /**
     * DSP latency at 48 kHz, reported in milliseconds by publish; for example, 2400 frames becomes
     * 50 ms.
     */
    int delayFrames;
    String error;
    MediaProjection projection;
    AudioRecord recorder;
    AudioTrack player;
    AudioManager audio;
    PowerManager.WakeLock wake;
    Thread worker;
    FileOutputStream probe;
    /**
     * Counts stereo frames dumped to probe, capped at 48000 * 20 = 960000 frames (20 seconds).
     */
    int probeFrames;
    /**
     * Synchronized on the class together with startRecording, so the checks for an unfinished
     * voice or music recording cannot race. Requires a running, unstopped session with a player.
     * Returns an empty string on success or a prefixed error message.
     */
    static synchronized String startPractice() {
        LiveService service = instance;
        boolean foregrounded = false;
        try {
            if (service == null || service.stopped || service.player == null)
                throw new IOException("먼저 실시간 키 변환을 시작하고 음악을 재생하세요.");
            if (practice != null && !practice.finished) throw new IOException("진행 중인 목소리 녹음을 먼저 마쳐 주세요.");
            if (recording != null && !recording.finished)
                throw new IOException("음악 녹음을 먼저 마친 뒤 목소리 녹음을 시작하세요.");
            // The microphone foreground type is claimed before the recording starts; foregrounded
            // lets the catch block drop back to the plain notification only if this step ran.
            service.foreground(true);
            foregrounded = true;
            // Stale files from an earlier process are removed only when no practice object exists
            // yet; later starts delete just the previous recording.
            if (practice == null) {
                File[] files = new File(service.getCacheDir(), "practice").listFiles();
                if (files != null) for (File file : files)
                    if (file.isFile() && file.getName().matches("[0-9a-f-]{36}-(voice|backing)\\.wav"))
                        file.delete();
            }
            PracticeRecording next = new PracticeRecording(service);
            PracticeRecording previous = practice;
            // The new recording starts before the field is swapped, so if start throws, the
            // previous recording stays in place and readable.
            next.start();
            practice = next;
            if (previous != null) previous.delete();
            return "";
        } catch (Exception e) {
            try { if (foregrounded && service != null && !service.stopped) service.foreground(false); } catch (Exception ignored) {}
            return "반주와 목소리 녹음을 시작하지 못했어요: " + e.getMessage();
        }
    }

    /**
     * Reads the field once into a local, so a concurrent replacement cannot make the stop call hit
     * null.
     */
    static void stopPractice() {
        PracticeRecording current = practice;
        if (current != null) current.stop();
    }

    /**
     * Returns "{}" both when no practice exists and when the snapshot fails.
     */
    static String practiceState() {
        try { return practice != null ? practice.snapshot().toString() : "{}"; }
        catch (Exception ignored) { return "{}"; }
    }

    /**
     * Runs the check on the main thread, so the microphone type is dropped only if this is still
     * the live instance and no newer practice has replaced the finished one.
     */
    void practiceFinished(PracticeRecording current) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!stopped && instance == this && practice == current) foreground(false);
        });
    }

    /**
     * Needs only a live instance, not a player, and refuses while a voice or music recording is
     * unfinished. Returns an empty string or the exception message.
     */
    static synchronized String startRecording(File cacheDir) {
        try {
            if (instance == null || instance.stopped)
                throw new IOException("먼저 실시간 변환을 시작하세요.");
            if (practice != null && !practice.finished)
                throw new IOException("목소리 녹음을 먼저 마쳐 주세요.");
            if (recording != null && !recording.finished)
                throw new IOException("진행 중인 녹음을 먼저 마쳐 주세요.");
            LiveRecording previous = recording;
            if (recording == null) {
                // As with practice files, leftovers matching the source/live naming pattern are
                // cleared only on the first recording of this process.
                File[] old = new File(cacheDir, "recordings").listFiles();
                if (old != null) for (File file : old)
                    if (file.isFile() && file.getName().matches("[0-9a-f-]{36}-(source|live)\\.wav"))
                        file.delete();
            }
            // The worker picks up the new recording on its next buffer through offer; the previous
            // one is deleted only after the replacement is in place.
            recording = new LiveRecording(new File(cacheDir, "recordings"));
            if (previous != null) previous.delete();
            return "";
        } catch (Exception e) { return e.getMessage(); }
    }

    static void stopRecording() { LiveRecording current = recording; if (current != null) current.stop(); }

    static String recordingState() {
        try { LiveRecording current = recording; return current != null ? current.snapshot().toString() : "{}"; }
        catch (Exception ignored) { return "{}"; }
    }

    /**
     * Binding is not supported; control goes through start intents and the static methods.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Clamps key to -12..12 and volume and reduction to 0..100, and missing fields take defaults.
     * Malformed JSON leaves settings unchanged. Example: {"key":15,"volume":-5} gives key 12,
     * volume 0, reduction 0, formants true, muted false.
     */
    static void configure(String payload) {
        try {
            JSONObject o = new JSONObject(payload);
            settings = new Settings(max(-12, min(12, o.optInt("key", 0))),
                max(0, min(100, o.optInt("volume", 70))),
                max(0, min(100, o.optInt("vocalReduction", 0))),
                o.optBoolean("formants", true), o.optBoolean("muted", false));
        } catch (Exception ignored) {}
    }

    static void stopLive() { LiveService current = instance; if (current != null) current.requestStop(); }

    /**
     * Releases nothing itself. Stopping the recorder and pausing the player make the worker's
     * blocking read or write return, after which the loop sees stopped and runAudio's finally
     * cleans up.
     */
    void requestStop() {
        stopped = true;
        stopPractice();
        try { if (recorder != null) recorder.stop(); } catch (Exception ignored) {}
        try { if (player != null) player.pause(); } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked first so that finishing the voice recording from the notification does not end
        // the live session.
        if (intent != null && STOP_PRACTICE.equals(intent.getAction())) {
            stopPractice();
            return START_NOT_STICKY;
        }
        // A null intent is treated as a stop. If no worker was ever started, the service stops
        // itself here; otherwise the worker's finally block calls stopSelf.
        if (intent == null || STOP.equals(intent.getAction())) {
            requestStop();
            if (worker == null) stopSelf();
            return START_NOT_STICKY;
        }
        if (worker != null) return START_NOT_STICKY;
        if (CaptureService.running) { stopSelf(); return START_NOT_STICKY; }
        // Publishing instance before the worker starts lets startPractice and startRecording find
        // the session as soon as it is announced.
        instance = this;
        started = SystemClock.elapsedRealtime();
        // The service enters the foreground with the media projection type before the worker calls
        // getMediaProjection.
        foreground(false);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        audio.registerAudioDeviceCallback(devices, new Handler(Looper.getMainLooper()));
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "zenvolix:live");
        // Because the lock is not reference-counted, the hourly acquire in the loop only extends
        // the timeout instead of stacking holds.
        wake.setReferenceCounted(false);
        wake.acquire(4 * 60 * 60 * 1000L);
        publish(true);
        // The result code and consent intent come from the caller's projection request; bugsOnly
        // defaults to true.
        int result = intent.getIntExtra("result", 0);
        Intent data = intent.getParcelableExtra("projection");
        boolean bugsOnly = intent.getBooleanExtra("bugsOnly", true);
        worker = new Thread(() -> runAudio(result, data, bugsOnly), "zenvolix-live-dsp");
        worker.start();
        return START_NOT_STICKY;
    }

    /**
     * Rebuilds the whole notification on every call under id 2, so switching sessionRecording
     * replaces the notification and its service types in place. Distinct request codes 0, 1 and 2
     * keep the PendingIntents from overwriting each other.
     */
    void foreground(boolean sessionRecording) {
        NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        m.createNotificationChannel(new NotificationChannel("live", "실시간 키 변환", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1,
            new Intent(this, LiveService.class).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder notification = new Notification.Builder(this, "live")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(sessionRecording
                ? "멜로디 공방 · 반주와 목소리 녹음 중"
                : "멜로디 공방 · 실시간 키 변환")
            .setContentText(sessionRecording
                ? "휴대폰 마이크 녹음 중 · 최대 5분 · 누르면 앱 열기"
                : "기기 안에서 처리 중 · 누르면 키 조절")
            .setContentIntent(open);
        if (sessionRecording) {
            PendingIntent stopRecording = PendingIntent.getService(this, 2,
                new Intent(this, LiveService.class).setAction(STOP_PRACTICE),
                PendingIntent.FLAG_IMMUTABLE);
            notification.addAction(new Notification.Action.Builder(null, "목소리 녹음 마치기",
                stopRecording).build());
        }
        notification.addAction(new Notification.Action.Builder(null, "변환 중지", stop).build());
        notification.setOngoing(true);
        // The microphone type is only claimed while the voice is being recorded
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            | (sessionRecording ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
        startForeground(2, notification.build(), type);
    }

    /**
     * Any exception leaves the previous status string in place. recordingFinishing is true when
     * the recording no longer accepts audio but has not finished. recordedSeconds is frames /
     * 48000, so 144000 frames reports 3.0.
     */
    void publish(boolean active) {
        try {
            Settings current = settings;
            JSONObject s = new JSONObject();
            s.put("active", active).put("playing", active).put("sourceType", "android-live")
                .put("name", sourceName).put("sampleRate", 48000).put("key", current.key)
                .put("formants", current.formants).put("volume", current.volume)
                .put("muted", current.muted)
                .put("vocalReduction", current.reduction).put("peak", outputPeak)
                .put("inputPeak", inputPeak).put("underflows", underflows)
                .put("inputFrames", inputFrames).put("outputFrames", outputFrames)
                .put("dspDelayMs", delayFrames * 1000.0 / 48000.0)
                .put("seconds", (SystemClock.elapsedRealtime() - started) / 1000.0)
                .put("progress", 0).put("processing", false);
            LiveRecording currentRecording = recording;
            if (currentRecording != null) {
                s.put("recording", currentRecording.accepting)
                    .put("recordingFinishing", !currentRecording.accepting && !currentRecording.finished)
                    .put("recordingReady", currentRecording.ready)
                    .put("recordedSeconds", currentRecording.frames / 48000.0);
                if (!currentRecording.error.isEmpty()) s.put("recordingError", currentRecording.error);
            }
            if (error != null) s.put("error", error);
            status = s.toString();
        } catch (Exception ignored) {}
    }

    /**
     * Runs on worker at audio thread priority. Every exit path, whether a normal stop, an I/O
     * error or a setup failure, goes through the finally block below.
     */
    void runAudio(int result, Intent data, boolean bugsOnly) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        try {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(result, data);
            // The error is set only when no stop was already requested, so a user stop ends
            // without an error message.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() {
                    if (!stopped) error = "Android가 소리 공유를 종료했어요. 화면 잠금을 풀고 실시간 변환을 다시 시작하세요.";
                    requestStop();
                }
            }, new Handler(Looper.getMainLooper()));
            recorder = openCapture(this, projection, bugsOnly);
            if (bugsOnly) sourceName = "벅스 · 실시간 키 변환";
            int minTrack = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_FLOAT);
            // ALLOW_CAPTURE_BY_NONE keeps this output out of playback capture. A 32768-byte floor
            // holds 4096 stereo float frames.
            player = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(48000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(Math.max(minTrack * 2, 32768)).build();
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED
                    || player.getState() != AudioTrack.STATE_INITIALIZED)
                throw new IOException("기기 오디오를 준비하지 못했습니다.");

            // input holds 2048 interleaved shorts (1024 stereo frames, about 21.3 ms at 48 kHz);
            // output must fit whatever dsp.process returns for one block.
            float[] output = new float[16384];
            short[] input = new short[2048];
            boolean playing = false;
            long lastPublish = 0;
            // Emulator-only dump of the processed output, enabled by a marker file
            if ("ranchu".equals(Build.HARDWARE) && new File(getCacheDir(), "live-probe").isFile())
                probe = new FileOutputStream(new File(getCacheDir(), "live-probe-output.f32le"));
            long lastWake = started;
            Settings initial = settings;
            // Only the initial key and formants go to the constructor; the current values are
            // passed on every process call.
            try (LiveDsp dsp = new LiveDsp(initial.key, initial.formants)) {
                delayFrames = dsp.delayFrames();
                recorder.startRecording();
                while (!stopped) {
                    // stopped is checked right after the read because requestStop's recorder.stop
                    // can end a blocking read early.
                    int samples = recorder.read(input, 0, input.length, AudioRecord.READ_BLOCKING);
                    if (stopped) break;
                    // Counts are interleaved samples, so an odd or non-positive value means the
                    // stream broke; 2048 samples add 1024 frames.
                    if (samples <= 0 || samples % 2 != 0)
                        throw new IOException("캡처 연결이 끊겼습니다 (" + samples + "). 다시 시작하세요.");
                    inputFrames += samples / 2;
                    double localPeak = 0;
                    for (int i = 0; i < samples; i++)
                        localPeak = max(localPeak, abs(input[i] / 32768.0));
                    inputPeak = localPeak;
                    Settings current = settings;
                    // Silence the output while muted or during calls
                    float mediaGain = current.muted || audio.getMode() != AudioManager.MODE_NORMAL
                        ? 0 : current.volume / 100f;
                    int produced = dsp.process(input, samples, output, current.key, current.formants,
                        mediaGain, current.reduction);
                    if (probe != null && probeFrames < 48000 * 20) {
                        // Dumps produced floats, two per frame, only up to the cap; with 959000
                        // frames already written and 4096 floats produced, only 2000 floats are
                        // written.
                        int written = min(produced, (48000 * 20 - probeFrames) * 2);
                        ByteBuffer bytes = ByteBuffer.allocate(written * 4).order(ByteOrder.LITTLE_ENDIAN);
                        for (int i = 0; i < written; i++) bytes.putFloat(output[i]);
                        probe.write(bytes.array());
                        probeFrames += written / 2;
                    }
                    double peak = 0;
                    for (int i = 0; i < produced; i++) peak = max(peak, abs(output[i]));
                    outputPeak = peak;
                    // Playback starts only once the first output exists, so the track never starts
                    // on an empty buffer.
                    if (produced > 0 && !playing) { player.play(); playing = true; }
                    int offset = 0;
                    // Retries partial writes. A non-positive return after stopped is expected,
                    // because pause interrupts the blocking write.
                    while (!stopped && offset < produced) {
                        int wrote = player.write(output, offset, produced - offset, AudioTrack.WRITE_BLOCKING);
                        if (wrote <= 0) {
                            if (stopped) break;
                            throw new IOException("재생 연결이 끊겼습니다 (" + wrote + ").");
                        }
                        offset += wrote;
                    }
                    // Counts only frames actually written, which can be fewer than produced when a
                    // stop interrupts the write.
                    outputFrames += offset / 2;
                    underflows = player.getUnderrunCount();
                    // Each field is read once per buffer, and recordings receive the raw input and
                    // the output that was actually played.
                    LiveRecording currentRecording = recording;
                    if (currentRecording != null) currentRecording.offer(input, samples, output, offset);
                    PracticeRecording currentPractice = practice;
                    if (currentPractice != null) currentPractice.offer(output, offset);
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastPublish > 250) { publish(true); lastPublish = now; }
                    // Renew the wake lock timeout every hour
                    if (now - lastWake > 60 * 60 * 1000L) {
                        wake.acquire(4 * 60 * 60 * 1000L);
                        lastWake = now;
                    }
                }
            }
        } catch (Exception | LinkageError e) {
            if (!stopped) error = "실시간 변환 실패: " + e.getMessage();
        } finally {
            // stopped is set first, and the recordings are stopped before the recorder is released
            // so they receive no further audio. The final status is published before instance is
            // cleared.
            stopped = true;
            stopRecording();
            stopPractice();
            if (recorder != null) {
                try { recorder.stop(); } catch (Exception ignored) {}
                recorder.release();
                recorder = null;
            }
            if (player != null) {
                try { player.pause(); player.flush(); } catch (Exception ignored) {}
                player.release();
                player = null;
            }
            if (projection != null) { projection.stop(); projection = null; }
            if (wake != null && wake.isHeld()) wake.release();
            if (audio != null) audio.unregisterAudioDeviceCallback(devices);
            if (probe != null) { try { probe.close(); } catch (Exception ignored) {} probe = null; }
            publish(false);
            instance = null;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    /**
     * Opens the playback capture at 48 kHz 16-bit stereo; CaptureService uses it too.
     */
    static AudioRecord openCapture(Context context, MediaProjection projection, boolean bugsOnly) throws Exception {
        // With bugsOnly, only one package's uid is captured, and getApplicationInfo throws if
        // that package is absent, ending the session with an error. Otherwise everything
        // except this app's own uid is captured, so the app's own output is not fed back in.
        AudioPlaybackCaptureConfiguration.Builder source = new AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
        if (bugsOnly) {
            source.addMatchingUid(context.getPackageManager().getApplicationInfo("com.neowiz.android.bugs", 0).uid);
        } else source.excludeUid(android.os.Process.myUid());
        // The capture buffer is twice the reported minimum but at least 8192 bytes.
        int minRecord = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (minRecord <= 0) throw new IOException("48kHz 스테레오 캡처를 지원하지 않습니다.");
        return new AudioRecord.Builder().setAudioPlaybackCaptureConfig(source.build())
            .setAudioFormat(new AudioFormat.Builder().setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(Math.max(minRecord * 2, 8192)).build();
    }

    /**
     * A removed output sink of any listed headphone, Bluetooth, BLE or USB type ends the session
     * with an error. The loop breaks after the first match, so requestStop runs once.
     */
    final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            for (AudioDeviceInfo device : removed) {
                if (!device.isSink()) continue;
                int type = device.getType();
                if ((type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET
                        || type == AudioDeviceInfo.TYPE_USB_DEVICE)) {
                    error = "이어폰·스피커 연결이 해제되어 실시간 변환을 멈췄어요. 다시 연결한 뒤 시작하세요.";
                    requestStop();
                    break;
                }
            }
        }
    };

    /**
     * Only signals a stop; the worker's finally block does the actual release.
     */
    @Override public void onDestroy() { requestStop(); super.onDestroy(); }

    /**
     * Immutable, so one reference gives the worker a consistent set of values for each buffer.
     */
    static final class Settings {
        final int key, volume, reduction;
        final boolean formants, muted;
        Settings(int key, int volume, int reduction, boolean formants, boolean muted) {
            this.key = key; this.volume = volume; this.reduction = reduction;
            this.formants = formants; this.muted = muted;
        }
    }
}
