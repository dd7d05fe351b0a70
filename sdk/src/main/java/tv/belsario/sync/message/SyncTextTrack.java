// A caption track as the TV app reports it.
package tv.belsario.sync.message;

public class SyncTextTrack {

    private final long mTrackId;
    private final String mLanguageCode;

    public SyncTextTrack(long trackId, String languageCode) {
        mTrackId = trackId;
        mLanguageCode = languageCode;
    }

    public long getTrackId() {
        return mTrackId;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }
}
