package kr.zenvolix.keystudio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PracticeRecording {
    static final int RATE = 48_000;
    static final int MAX_FRAMES = RATE * 300;

    final LiveService owner;

    final String id = UUID.randomUUID().toString();
    final File voiceFile;
    final File backingFile;
    final AudioRecord mic;
    final ArrayBlockingQueue<Block> free = new ArrayBlockingQueue<>(32);
    final ArrayBlockingQueue<Block> pending = new ArrayBlockingQueue<>(32);

    volatile boolean accepting;
    volatile boolean finished;
    volatile boolean ready;
    volatile String error = "";
    volatile long voiceFrames;
    volatile long backingFrames;
    volatile double peak;
    volatile String microphone = "휴대폰 마이크";
    long startedNanos;
    long firstBackingNanos;
    int finishedWriters;

    PracticeRecording(LiveService owner) throws Exception {
        this.owner = owner;
        File directory = new File(owner.getCacheDir(), "practice");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("녹음 저장 공간을 만들지 못했어요.");
        }
        if (directory.getUsableSpace() < 200L * 1024L * 1024L) {
            throw new IOException("녹음에는 약 200MB의 여유 공간이 필요해요.");
        }
        voiceFile = new File(directory, id + "-voice.wav");
        backingFile = new File(directory, id + "-backing.wav");
        AudioManager audio = (AudioManager) owner.getSystemService(Context.AUDIO_SERVICE);
        int source = "true".equals(audio.getProperty(
                AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED))
                ? MediaRecorder.AudioSource.UNPROCESSED
                : MediaRecorder.AudioSource.VOICE_RECOGNITION;
        int minimum = AudioRecord.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) {
            throw new IOException("");
        }
        mic = new AudioRecord.Builder()
                .setAudioSource(source)
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(Math.max(minimum * 2, 8192))
                .build();
        try {
            if (mic.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("마이크를 사용할 수 없어요.");
            }
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    mic.setPreferredDevice(device); break;
                }
            }
            try (FileOutputStream out = new FileOutputStream(voiceFile);
                 FileOutputStream back = new FileOutputStream(backingFile)) {
                out.write(header(0, 1, false)); back.write(header(0, 2, true));
            }
            for (int index = 0; index < 32; index++) free.add(new Block());
        } catch (Exception failure) {
            mic.release();
            voiceFile.delete();
            backingFile.delete();
            throw failure;
        }
    }

    void start() throws Exception {
        try {
            mic.startRecording();
            if (mic.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("마이크 녹음을 시작하지 못했어요."); }
            startedNanos = System.nanoTime();
            accepting = true;
            new Thread(this::writeBacking, "musiclab-practice-music").start();
            new Thread(this::readMicrophone, "musiclab-practice-mic").start();
        } catch (Exception failure) {
            mic.release();
            voiceFile.delete();
            backingFile.delete();
            throw failure;
        }
    }

    synchronized void offer(float[] samples, int count) {
        if (!accepting || count <= 0) return;
        // count is in interleaved stereo samples, the frame limit in frames
        int limited = (int) Math.min(count,
                ((long) MAX_FRAMES - backingFrames) * 2L);
        if (limited <= 0) { stop(); return; }
        Block block = free.poll();
        if (block == null) {
            fail("저장 속도가 느려 녹음을 마쳤어요. 받은 부분을 저장한 뒤 다시 시작하세요.");
            return;
        }
        block.count = limited;
        System.arraycopy(samples, 0, block.data, 0, limited);
        if (firstBackingNanos == 0L) firstBackingNanos = System.nanoTime();
        backingFrames += limited / 2;
        pending.add(block);
        if (backingFrames >= MAX_FRAMES) stop();
    }

    synchronized void stop() {
        accepting = false;
        try { mic.stop(); } catch (Exception ignored) { }
    }

    void fail(String reason) {
        if (error.isEmpty()) error = reason;
        stop();
    }

    void readMicrophone() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        short[] raw = new short[2048];
        byte[] bytes = new byte[raw.length * 2];
        ByteBuffer packed = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        try (BufferedOutputStream out = new BufferedOutputStream(
                new FileOutputStream(voiceFile, true), 65536)) {
            while (accepting) {
                int read = mic.read(raw, 0, raw.length, AudioRecord.READ_BLOCKING);
                if (!accepting) break;
                if (read <= 0) throw new IOException("마이크 입력이 끊겼어요 (" + read + ").");
                AudioRecordingConfiguration recording = mic.getActiveRecordingConfiguration();
                if (recording != null && recording.isClientSilenced()) {
                    throw new IOException("다른 앱이 마이크를 사용해 입력이 중단됐어요."); }
                AudioDeviceInfo routed = mic.getRoutedDevice();
                if (routed != null) microphone = routed.getType()
                        == AudioDeviceInfo.TYPE_BUILTIN_MIC ? "휴대폰 내장 마이크"
                        : routed.getProductName().toString();
                if (owner.audio.getMode() != AudioManager.MODE_NORMAL) {
                    throw new IOException("통화·오디오 입력 변경으로 목소리 녹음을 마쳤어요.");
                }
                int frames = (int) Math.min(read, (long) MAX_FRAMES - voiceFrames);
                packed.clear(); double localPeak = 0;
                // Debug builds on the emulator can record a 440 Hz test tone instead of the microphone
                boolean fixture = "ranchu".equals(Build.HARDWARE) && (owner.getApplicationInfo().flags
                        & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && new File(owner.getCacheDir(), "practice-mic-fixture").isFile();
                for (int index = 0; index < frames; index++) {
                    short value = fixture
                            ? (short) (Math.sin(2 * Math.PI * 440 * (voiceFrames + index) / RATE) * 5_000)
                            : raw[index];
                    packed.putShort(value);
                    localPeak = Math.max(localPeak, Math.abs(value / 32768.0));
                }
                out.write(bytes, 0, frames * 2); voiceFrames += frames; peak = localPeak;
                if (voiceFrames >= MAX_FRAMES
                        || System.nanoTime() - startedNanos >= 300_000_000_000L) stop();
            }
        } catch (Exception failure) {
            if (accepting) fail("목소리 녹음 실패: " + failure.getMessage());
        } finally {
            stop(); mic.release(); peak = 0; finishFile(voiceFile, 1, false); writerFinished();
        }
    }

    void writeBacking() {
        byte[] bytes = new byte[16384 * 4];
        ByteBuffer floats = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        try (BufferedOutputStream out = new BufferedOutputStream(
                new FileOutputStream(backingFile, true), 65536)) {
            while (accepting || !pending.isEmpty()) {
                Block block = pending.poll(100, TimeUnit.MILLISECONDS);
                if (block == null) continue;
                floats.clear();
                for (int index = 0; index < block.count; index++) floats.putFloat(block.data[index]);
                out.write(bytes, 0, block.count * 4); free.add(block);
            }
        } catch (Exception failure) {
            fail("" + failure.getMessage());
        } finally {
            finishFile(backingFile, 2, true); writerFinished();
        }
    }

    void finishFile(File file, int channels, boolean float32) {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.write(header(Math.max(0, file.length() - 44), channels, float32));
        } catch (Exception failure) {
            if (error.isEmpty()) error = "녹음 마무리 실패: " + failure.getMessage();
        }
    }

    synchronized void writerFinished() {
        if (++finishedWriters != 2) return;
        voiceFrames = Math.max(0, voiceFile.length() - 44) / 2;
        backingFrames = Math.max(0, backingFile.length() - 44) / 8;
        ready = voiceFrames > 0 && backingFrames > 0; finished = true;
        if (!ready && error.isEmpty()) error = "녹음된 목소리나 음악이 없어요. 실시간 재생과 마이크를 확인해 주세요.";
        owner.practiceFinished(this);
    }

    JSONObject snapshot() throws Exception {
        return new JSONObject()
                .put("id", id).put("recording", accepting)
                .put("finishing", !accepting && !finished)
                .put("ready", ready).put("seconds", voiceFrames / (double) RATE)
                .put("peak", peak).put("error", error)
                .put("name", microphone).put("sampleRate", RATE)
                .put("voiceFrames", voiceFrames).put("backingFrames", backingFrames)
                .put("startSkewMs", firstBackingNanos == 0 ? 0
                        : (firstBackingNanos - startedNanos) / 1_000_000.0)
                .put("voiceUrl", "https://keystudio.example/_musiclab/practice/" + id + "-voice.wav")
                .put("backingUrl", "https://keystudio.example/_musiclab/practice/" + id + "-backing.wav");
    }

    void delete() {
        if (finished) { voiceFile.delete(); backingFile.delete(); }
    }

    // 44-byte WAV header for the given payload size
    static byte[] header(long payload, int channels, boolean float32) {
        int bytes = float32 ? 4 : 2, block = channels * bytes;
        ByteBuffer out = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + payload))
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) (float32 ? 3 : 1)).putShort((short) channels)
                .putInt(RATE).putInt(RATE * block).putShort((short) block)
                .putShort((short) (bytes * 8)).put("data".getBytes(StandardCharsets.US_ASCII))
                .putInt((int) payload);
        return out.array();
    }

    static final class Block { final float[] data = new float[16384]; int count; }
}
