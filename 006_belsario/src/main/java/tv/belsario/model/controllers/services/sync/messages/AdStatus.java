/*
 * Holds one ad's reported state in public mutable fields, where -1 and "UNKNOWN" mark values not
 * known yet; toString prints every field except the companion click URL.
 */
package tv.belsario.model.controllers.services.sync.messages;

public class AdStatus {
	public String mGUID = "UNKNOWN";
	public PlaybackStatus mPlaybackStatus = PlaybackStatus.UNKNOWN;
	public int mDuration = -1;
	public int mPosition = -1;
	public int mQuartile = -1;
	public String mCompanionImageURL = "";
	public String mCompanionClickURL = "";
	
	public String toString() {
		String str =
			"[GUID=" + mGUID +
			" status=" + mPlaybackStatus.toString() +
			" du=" + mDuration +
			" po=" + mPosition +
			" qu=" + mQuartile +
			" companionImageURL = " + mCompanionImageURL +
			"]";
		return str;
	}
}
