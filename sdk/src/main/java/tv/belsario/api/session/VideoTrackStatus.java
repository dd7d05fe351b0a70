// Tracks of one type (1 text, 2 audio) that the TV offers for the current video, and the one
// active now (null when none is).
package tv.belsario.api.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.api.VideoTrackInfo;

public class VideoTrackStatus {

    private List<VideoTrackInfo> mAvailableTracks = new ArrayList<>();
    private VideoTrackInfo mCurrentTrack;

    @NonNull
    public List<VideoTrackInfo> getAvailableTracks() {
        return mAvailableTracks;
    }

    public void setAvailableTracks(List<VideoTrackInfo> availableTracks) {
        mAvailableTracks = (null != availableTracks) ? availableTracks : new ArrayList<VideoTrackInfo>();
    }

    @Nullable
    public VideoTrackInfo getCurrentTrack() {
        return mCurrentTrack;
    }

    public void setCurrentTrack(@Nullable VideoTrackInfo currentTrack) {
        mCurrentTrack = currentTrack;
    }

    @Override
    public String toString() {
        return "current = " + mCurrentTrack + " available = " + mAvailableTracks;
    }
}
