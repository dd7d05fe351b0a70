// The audio tracks the TV app offers and the one it plays (null when unknown).
package tv.belsario.sync.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class SyncAudioTrackStatus {

    /**
     * Kept as given, not copied, so a later change to the caller's list shows in
     * getAvailableTracks and areTracksAvailable.
     */
    private final List<SyncAudioTrack> mAvailableTracks;
    private SyncAudioTrack mCurrentAudioTrack;

    public SyncAudioTrackStatus(@NonNull List<SyncAudioTrack> availableTracks, @Nullable SyncAudioTrack currentAudioTrack) {
        mAvailableTracks = availableTracks;
        mCurrentAudioTrack = currentAudioTrack;
    }

    @NonNull
    public List<SyncAudioTrack> getAvailableTracks() {
        return mAvailableTracks;
    }

    /**
     * An empty list gives false even when a current track is set.
     */
    public boolean areTracksAvailable() {
        return !mAvailableTracks.isEmpty();
    }

    @Nullable
    public SyncAudioTrack getCurrentAudioTrack() {
        return mCurrentAudioTrack;
    }

    /**
     * Null means unknown; nothing checks that the track is one of the available ones.
     */
    public void setCurrentAudioTrack(@Nullable SyncAudioTrack currentAudioTrack) {
        mCurrentAudioTrack = currentAudioTrack;
    }
}
