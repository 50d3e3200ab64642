/*
 * Robolectric shadow for AudioTrack that appends each float sample written to a static list, so
 * tests can read back what was played.
 */
package kr.zenvolix.keystudio;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** The device's speaker: Robolectric leaves AudioTrack.write(float[]) unplayed, so this keeps what is written. */
@Implements(AudioTrack.class)
public class PlaybackTrack extends ShadowAudioTrack {
    /**
     * Shared by every shadowed track; nothing in this class clears it.
     */
    static final List<Float> played = new ArrayList<>();

    /**
     * Copies data[offset..offset+size) and reports all size samples as written.
     */
    @Implementation protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
        // Holding the list's lock keeps each chunk contiguous when writers run concurrently.
        synchronized (played) { for (int i = 0; i < size; i++) played.add(data[offset + i]); }
        return size;
    }
}
