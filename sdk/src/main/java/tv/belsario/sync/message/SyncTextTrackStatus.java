// The caption tracks the TV app offers and the one it shows (null when captions are off).
package tv.belsario.sync.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class SyncTextTrackStatus {

    private final List<SyncTextTrack> mAvailableTracks;
    /**
     * The current track is the only field that can change after construction; null means captions
     * are off, and setCurrentTextTrack can switch it without rebuilding the status.
     */
    private SyncTextTrack mCurrentTextTrack;

    public SyncTextTrackStatus(@NonNull List<SyncTextTrack> availableTracks, @Nullable SyncTextTrack currentTextTrack) {
        // The list is stored by reference, not copied, so later changes the caller makes to it
        // show through getAvailableTracks and areTracksAvailable.
        mAvailableTracks = availableTracks;
        mCurrentTextTrack = currentTextTrack;
    }

    @NonNull
    public List<SyncTextTrack> getAvailableTracks() {
        return mAvailableTracks;
    }

    public boolean areTracksAvailable() {
        // An empty list gives false even when a current track is set.
        return !mAvailableTracks.isEmpty();
    }

    @Nullable
    public SyncTextTrack getCurrentTextTrack() {
        return mCurrentTextTrack;
    }

    public void setCurrentTextTrack(@Nullable SyncTextTrack currentTextTrack) {
        mCurrentTextTrack = currentTextTrack;
    }
}
