/*
 * Device-sound capture test: takes the media projection from MainActivity's consent, captures
 * other apps' playback as LiveService does for CLIP_FRAMES frames of 48 kHz 16-bit stereo into
 * cache/capture.wav, and answers with the app-private CAPTURE_RESULT broadcast carrying the peak
 * (0..1) or an error. running blocks a live session while it works.
 */
package kr.zenvolix.keystudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Runs one device-sound capture per start as a media-projection foreground service: onStartCommand
 * checks the request and posts the notification on the calling thread, then one background thread
 * records the clip, sends the reply broadcast and stops the service itself.
 */
public class CaptureService extends Service {
    /** Three seconds at 48 kHz. */
    static final int CLIP_FRAMES = 48000 * 3;
    /**
     * Set by onStartCommand and cleared by the capture thread as the last step before the service
     * stops; volatile so other threads, such as a test polling it, see the change. While it is
     * true, further starts are dropped.
     */
    static volatile boolean running;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start during a capture returns without replying; the running capture's
        // broadcast is the only answer.
        if (running) return START_NOT_STICKY;
        // Without an intent there is no consent result to build a projection from, so the service
        // ends at once.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // Set before the thread starts, so the flag is already true when onStartCommand returns.
        running = true;
        NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        m.createNotificationChannel(new NotificationChannel("capture", "기기 소리 캡처", NotificationManager.IMPORTANCE_LOW));
        // The foreground service with the media-projection type is running before the worker
        // thread asks for the projection, as the platform expects. The notification id is 3.
        startForeground(3, new Notification.Builder(this, "capture")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("멜로디 공방 · 기기 소리 캡처 시험").setOngoing(true).build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        // The consent activity's result code and data; bugsOnly defaults to true and is passed
        // unchanged to LiveService.openCapture.
        int result = intent.getIntExtra("result", 0);
        Intent data = intent.getParcelableExtra("projection");
        boolean bugsOnly = intent.getBooleanExtra("bugsOnly", true);
        // The capture blocks for the whole clip, so it runs off the main thread.
        new Thread(() -> capture(result, data, bugsOnly), "zenvolix-capture").start();
        return START_NOT_STICKY;
    }

    void capture(int result, Intent data, boolean bugsOnly) {
        // setPackage limits the reply to this app's own receivers.
        Intent reply = new Intent(getPackageName() + ".CAPTURE_RESULT").setPackage(getPackageName());
        MediaProjection projection = null;
        AudioRecord recorder = null;
        // The file opens first; if that fails, the catch runs with projection and recorder still
        // null, so finally releases nothing.
        try (FileOutputStream out = new FileOutputStream(new File(getCacheDir(), "capture.wav"))) {
            projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(result, data);
            recorder = LiveService.openCapture(this, projection, bugsOnly);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IOException("기기 오디오를 준비하지 못했습니다.");
            // The size is known in advance: 144000 frames × 2 channels × 2 bytes = 576000 data
            // bytes, 16-bit because the float flag is false.
            out.write(PracticeRecording.header(CLIP_FRAMES * 4L, 2, false));
            short[] input = new short[2048];
            ByteBuffer bytes = ByteBuffer.allocate(input.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            double peak = 0;
            recorder.startRecording();
            // samples counts interleaved shorts, so the loop ends at CLIP_FRAMES * 2 = 288000.
            // Each read asks for at most 2048 and never past the end, so the data matches the
            // header exactly.
            for (int samples = 0; samples < CLIP_FRAMES * 2; ) {
                int read = recorder.read(input, 0, Math.min(input.length, CLIP_FRAMES * 2 - samples),
                    AudioRecord.READ_BLOCKING);
                // A zero or negative read aborts the clip; the message carries the returned code.
                if (read <= 0) throw new IOException("캡처 연결이 끊겼습니다 (" + read + ").");
                bytes.clear();
                for (int i = 0; i < read; i++) {
                    bytes.putShort(input[i]);
                    // The peak is |sample| / 32768: 10000 gives about 0.305, and -32768 gives
                    // exactly 1.
                    peak = Math.max(peak, Math.abs(input[i] / 32768.0));
                }
                out.write(bytes.array(), 0, read * 2);
                samples += read;
            }
            // Only a finished clip gets peak; a failure gets only error.
            reply.putExtra("peak", peak);
        } catch (Exception e) {
            reply.putExtra("error", "기기 소리 캡처 실패: " + e.getMessage());
        } finally {
            if (recorder != null) {
                // stop can throw when recording never started, for example after failed
                // initialisation; it is ignored so release still runs.
                try { recorder.stop(); } catch (Exception ignored) {}
                recorder.release();
            }
            if (projection != null) projection.stop();
            // The reply is sent before running clears, so anything waiting on the flag already has
            // the result. Resources are released before either step.
            sendBroadcast(reply);
            running = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }
}
