/*
 * Records a live session's input and its played output into two WAV files without blocking the
 * audio thread. The constructor writes headers that declare zero data, 16-bit for the source file
 * and float for the live file. It fills a pool of 32 reusable blocks and starts the writer thread.
 * offer copies each chunk into a free block and queues it. write drains the queue, appends
 * little-endian samples and returns blocks to the pool; once stopped, it rewrites both headers
 * with the real lengths and sets ready and finished. When the pool runs dry, the recording ends
 * rather than waiting.
 */
package kr.zenvolix.keystudio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Music recording of the live session: the worker offers the raw 16-bit stereo input and the float
 * stereo output it played, and a writer thread appends them to <id>-source.wav and <id>-live.wav.
 */
final class LiveRecording {
    /**
     * Names both files and the URLs snapshot reports.
     */
    final String id = UUID.randomUUID().toString();
    final File rawFile;
    final File wetFile;
    /**
     * Blocks move from free to pending in offer and back in write; 32 blocks of 16384 samples
     * bound the queued audio.
     */
    final ArrayBlockingQueue<Block> free = new ArrayBlockingQueue<>(32);
    final ArrayBlockingQueue<Block> pending = new ArrayBlockingQueue<>(32);

    /**
     * offer takes data only while this is true; after stop, write drains what is pending and
     * exits.
     */
    volatile boolean accepting;
    volatile boolean finished;
    volatile boolean ready;
    /**
     * Counts offered frames while recording; after the writer ends, it is recomputed from the
     * source file's length.
     */
    volatile long frames;
    volatile String error = "";

    LiveRecording(File directory) throws Exception {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("녹음 저장 공간을 만들지 못했어요.");
        }
        rawFile = new File(directory, id + "-source.wav");
        wetFile = new File(directory, id + "-live.wav");
        try (FileOutputStream raw = new FileOutputStream(rawFile);
             FileOutputStream wet = new FileOutputStream(wetFile)) {
            raw.write(PracticeRecording.header(0, 2, false)); wet.write(PracticeRecording.header(0, 2, true));
        }
        // The pool is filled before accepting turns on, so the first offer finds blocks.
        for (int index = 0; index < 32; index++) free.add(new Block());
        accepting = true;
        new Thread(this::write, "musiclab-recording").start();
    }

    synchronized void offer(short[] input, int samples, float[] output, int count) {
        if (!accepting) return;
        // samples and count are interleaved stereo samples, the frame limit in frames
        long room = ((long) PracticeRecording.MAX_FRAMES - frames) * 2L;
        Block block = free.poll();
        // No free block means the writer is 32 chunks behind; the recording ends with an error
        // instead of waiting on the audio thread.
        if (block == null) {
            if (error.isEmpty()) error = "저장 속도가 느려 녹음을 마쳤어요. 받은 부분을 저장한 뒤 다시 시작하세요.";
            stop();
            return;
        }
        block.samples = (int) Math.min(samples, room);
        block.count = (int) Math.min(count, room);
        System.arraycopy(input, 0, block.raw, 0, block.samples);
        System.arraycopy(output, 0, block.wet, 0, block.count);
        frames += block.samples / 2;
        pending.add(block);
        // Reaching the cap ends the recording; write still flushes the queued blocks.
        if (frames >= PracticeRecording.MAX_FRAMES) stop();
    }

    void stop() { accepting = false; }

    void write() {
        // 16384 samples × 4 bytes, the float case, fits a full block.
        byte[] bytes = new byte[16384 * 4];
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        try (BufferedOutputStream raw = new BufferedOutputStream(new FileOutputStream(rawFile, true), 65536);
             BufferedOutputStream wet = new BufferedOutputStream(new FileOutputStream(wetFile, true), 65536)) {
            // Keeps going after stop until pending is empty; the 100 ms poll lets the loop notice
            // that accepting has cleared.
            while (accepting || !pending.isEmpty()) {
                Block block = pending.poll(100, TimeUnit.MILLISECONDS);
                if (block == null) continue;
                buffer.clear();
                for (int index = 0; index < block.samples; index++) buffer.putShort(block.raw[index]);
                raw.write(bytes, 0, block.samples * 2);
                buffer.clear();
                for (int index = 0; index < block.count; index++) buffer.putFloat(block.wet[index]);
                wet.write(bytes, 0, block.count * 4);
                free.add(block);
            }
        } catch (Exception failure) {
            if (error.isEmpty()) error = "음악 녹음 실패: " + failure.getMessage();
            accepting = false;
        } finally {
            // Runs after a failure too, so the headers match whatever bytes reached the files.
            finish(rawFile, false);
            finish(wetFile, true);
            // 4 bytes per 16-bit stereo frame: 44 + 192000 bytes gives 48000 frames.
            frames = Math.max(0, rawFile.length() - 44) / 4;
            ready = frames > 0 && wetFile.length() > 44;
            if (!ready && error.isEmpty()) error = "녹음된 음악이 없어요. 실시간 재생을 확인해 주세요.";
            finished = true;
        }
    }

    void finish(File file, boolean float32) {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // RandomAccessFile starts at offset 0, so this overwrites only the 44-byte header.
            out.write(PracticeRecording.header(Math.max(0, file.length() - 44), 2, float32));
        } catch (Exception failure) {
            if (error.isEmpty()) error = "녹음 마무리 실패: " + failure.getMessage();
        }
    }

    JSONObject snapshot() throws Exception {
        return new JSONObject()
                .put("id", id).put("recording", accepting)
                .put("finishing", !accepting && !finished)
                .put("ready", ready).put("seconds", frames / (double) PracticeRecording.RATE)
                .put("error", error)
                .put("sourceUrl", "https://keystudio.example/_musiclab/recordings/" + id + "-source.wav")
                .put("liveUrl", "https://keystudio.example/_musiclab/recordings/" + id + "-live.wav");
    }

    void delete() {
        // Deletes only after the writer has finished, so it never removes files still being
        // written.
        if (finished) { rawFile.delete(); wetFile.delete(); }
    }

    static final class Block { final short[] raw = new short[16384]; final float[] wet = new float[16384]; int samples, count; }
}
