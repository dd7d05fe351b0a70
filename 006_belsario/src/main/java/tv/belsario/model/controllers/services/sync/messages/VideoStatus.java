/*
 * Holds a video's playback state in public mutable fields. The constructor and reset set every
 * field to an unknown marker, -1 or UNKNOWN, and set the capabilities to CAP_DEFAULT. copy
 * overwrites all seven fields from another instance.
 */
package tv.belsario.model.controllers.services.sync.messages;

public class VideoStatus
{
	public String mGUID;
	public PlaybackStatus mPlaybackStatus;
	public int mDuration;
	public int mPosition;
	public int mVolumeLevel;
	public int mCCStatus;
	public int mCaps;
	
	public VideoStatus()
	{
		reset();
	}
	
	public void reset()
	{
		mGUID = "UNKNOWN";
		mPlaybackStatus = PlaybackStatus.UNKNOWN;
		mDuration = -1;
		mPosition = -1;
		mVolumeLevel = -1;
		mCCStatus = -1;
		mCaps = CAP_DEFAULT;
	}
	
	public void copy(VideoStatus c) {
		mGUID = c.mGUID;
		mPlaybackStatus = c.mPlaybackStatus;
		mDuration = c.mDuration;
		mPosition = c.mPosition;
		mVolumeLevel = c.mVolumeLevel;
		mCCStatus = c.mCCStatus;
		mCaps = c.mCaps;
	}
	
	/**
	 * Capability flags are single bits, so they can be combined with | and tested with &.
	 */
	public static int CAP_PLAY_PAUSE = 0x1; 
	public static int CAP_SEEK_FORWARD = 0x2; 
	public static int CAP_SEEK_BACKWARD = 0x4; 
	public static int CAP_CC_CONTROL = 0x8; 
	public static int CAP_VOL_CONTROL = 0x10;

	/**
	 * 0x1 | 0x2 | 0x4 | 0x10 gives 0x17, which is every capability except CAP_CC_CONTROL.
	 */
	public static int CAP_DEFAULT =
			CAP_PLAY_PAUSE |
			CAP_SEEK_FORWARD |
			CAP_SEEK_BACKWARD |
			CAP_VOL_CONTROL;
	
	public String toString() {
		// Only the GUID, status, duration and position are printed.
		String str =
			"VideoStatus [GUID=" + mGUID +
			" status=" + mPlaybackStatus.toString() +
			" du=" + mDuration +
			" po=" + mPosition +
			"]";
			
		return str;
	}
}
