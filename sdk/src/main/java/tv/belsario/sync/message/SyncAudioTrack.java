// An audio track as the TV app reports it.
package tv.belsario.sync.message;

/**
 * Immutable: all three fields are final and set only by the constructor, so one track can be
 * shared by several statuses without changing under them.
 */
public class SyncAudioTrack {

    private final long mTrackId;
    private final String mLanguageCode;
    private final String mDisplayName;

    public SyncAudioTrack(long trackId, String languageCode, String displayName) {
        mTrackId = trackId;
        mLanguageCode = languageCode;
        mDisplayName = displayName;
    }

    public long getTrackId() {
        return mTrackId;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
