/*
 * Runs the player card step of the play-on-TV workflow for the current video. On start it either
 * shows the card or, when there is no current video or the layouts config suppresses the card,
 * finishes at once so the parent resumes. While active it refreshes the card and its status, and
 * fails when the screen device disconnects; these updates come from two broadcasts and from sync
 * messages of CurrentVideoModel. Card buttons forward play, pause, seek and stop to
 * CurrentVideoModel, send caption tracks to the device controller, or start an audio track
 * selection child.
 */
package tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class PlayerCardManager extends ParentStateManager
		implements PlayerCardContract.Controller, SyncMessageEmitter.SyncMessageReceiver {

	/**************************************************************************
	 * Instance Data Members
	 **************************************************************************/

	private SyncMessageEmitter.SyncMessageReceiver mSyncMessageReceiver;

	/**************************************************************************
	 *
	 * Constructor
	 *
	 **************************************************************************/

	public PlayerCardManager(TreeStateManager parentStateManager) {
		super(parentStateManager);
	}

	/**************************************************************************
	 *
	 * TreeStateManager
	 *
	 **************************************************************************/

	@Override
	protected boolean show() {
		// The base show returns false when a view already exists, so a repeated show changes
		// nothing.
		if (!super.show())
			return false;

		// Finishing resumes the parent, so the workflow skips the card; true is returned because
		// the state was handled.
		if (!shouldShowPlayerCard()) {
			// Do not go to PlayerCard state, just finish yourself
			onFinish();
			return true;
		}

		view = BelsarioUi.getStackManager().showPlayerCard(this);
		// A null view means the stack manager did not show the card; onFailure resumes the parent
		// instead.
		if (null == view) {
			onFailure();
			return false;
		}

		return true;
	}

	@Override
	public boolean start() {
		if (!super.start())
			return false;

		// The result of show is ignored because show has already finished or failed the state
		// itself when it could not show the card.
		show();
		return true;
	}

	@Override
	public boolean stop() {
		if (!super.stop())
			return false;

		// The base stop stops any child and hides the card; onFinish then resumes the parent only
		// when beforeOnFinish allows it.
		onFinish();
		return true;
	}

	@Override
	protected void addModelListeners() {
		super.addModelListeners();

		registerBroadcastReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Checked on every device state broadcast, not only on disconnect broadcasts.
				onDeviceStateChange();
			}
		}, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

		// Registering for Video Info updates
		registerBroadcastReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onVideoInfoUpdated();
			}
		}, new IntentFilter("tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED"));

		// Registering the Messages Listener
		mSyncMessageReceiver = new SyncMessageReceiver(this);
		// The wrapper holds this manager only weakly, so the singleton's receiver list does not by
		// itself keep the manager reachable.
		CurrentVideoModel.getInstance().addReceiver(mSyncMessageReceiver);
	}

	@Override
	protected void removeModelListeners() {
		super.removeModelListeners();

		CurrentVideoModel.getInstance().removeReceiver(mSyncMessageReceiver);
	}

	private void onDeviceStateChange() {
		// Disconnected from the device?
		if (CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice() == null) {
			onFailure();
		}
	}

	private void onVideoInfoUpdated() {
		// The view is null before the card is shown and after it is hidden or dismissed, so late
		// broadcasts are dropped.
		if (null != view) {
			((PlayerCardContract.View) view).updateUIForVideo();
		}
	}

	/**
	 * Sync messages may arrive on any thread; each one is posted to the UI thread and dropped
	 * there if the manager has been collected.
	 */
	private static class SyncMessageReceiver implements SyncMessageEmitter.SyncMessageReceiver {
		private final WeakReference<PlayerCardManager> playerCardManagerWeakReference;

		public SyncMessageReceiver(@NonNull PlayerCardManager playerCardManager) {
			playerCardManagerWeakReference = new WeakReference<>(playerCardManager);
		}

		@Override
		public void onReceive(SyncMessage message) {
			AsyncManager.runOnUI(new Runnable() {
				@Override
				public void run() {
					PlayerCardManager playerCardManager = playerCardManagerWeakReference.get();
					if (null != playerCardManager) {
						playerCardManager.onReceive(message);
					}
				}
			});
		}
	}

	@Override
	public void onReceive(SyncMessage message) {
		// Logs the status and shows it on the card. A null message is tolerated.
		Logger.v(LOG_TAG, "Status: " + ((null != message) ? message : "NULL"));
		// Only VideoStatusMessage updates the card; other message types are only logged.
		if (null != view && message instanceof VideoStatusMessage) {
			((PlayerCardContract.View) view).updateStatus((VideoStatusMessage) message);
		}
	}

	/**************************************************************************
	 *
	 * ParentStateManager
	 *
	 **************************************************************************/

	@Override
	protected boolean onChildFinished(TreeStateManager nextState) {
		if (!super.onChildFinished(nextState))
			return false;

		// Active children are those that should not be killed on stop()
		if (childStateManager instanceof AudioTrackSelectionManager) {
			return true; // do nothing
		}

		// For other child types, finish() on player card
		onFinish();
		return true;
	}

	/**************************************************************************
	 *
	 * Player Card Controller
	 *
	 **************************************************************************/

	@Override
	public void onChangedDeviceClick(VideoInfo video, long position) {
		// Only logs; no device change is started from here.
		Logger.d(LOG_TAG, "Change device clicked");
	}

	@Override
	public void onPlayButtonClick() {
		Logger.d(LOG_TAG, "Play button clicked");
		CurrentVideoModel.getInstance().play();
	}

	@Override
	public void onPauseButtonClick() {
		Logger.d(LOG_TAG, "Pause button clicked");
		CurrentVideoModel.getInstance().pause();
	}

	@Override
	public void onStopButtonClick() {
		Logger.d(LOG_TAG, "Stop button clicked");
		CurrentVideoModel.getInstance().stop("stop_by_user");
		// After the user stops playback the card closes and control returns to the parent.
		onFinish();
	}

	@Override
	public void onClosedCaptionsButtonClick(boolean enableCaptions) {
		Logger.d(LOG_TAG, "Closed captions button clicked: enable captions = " + enableCaptions);

		DeviceInstance deviceInstance = CurrentDeviceModelFactory.getInstance().getConnectedDevice();
		if (null == deviceInstance) {
			Logger.w(LOG_TAG, "Not sending active tracks: connected device = null");
			return;
		}

		DeviceController deviceClient = deviceInstance.mDeviceController;
		// Nothing is sent when the controller is missing or reports no caption support.
		if ((null != deviceClient) && (deviceClient.supportsClosedCaptions())) {

			// Track type 1 is the text (captions) track type
			VideoTrackStatus videoTrackStatus = deviceClient.getTrackStatus(1);

			if (null == videoTrackStatus) {
				Logger.w(LOG_TAG, "Not sending active tracks: VideoTrackStatus = null");
				return;
			}
			List<VideoTrackInfo> tracks = deviceClient.getTrackStatus(1).getAvailableTracks();

			VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();
			if (null != currentVideo) {
				if (enableCaptions) {
					// Logic for selecting a captions track goes here.
					// For now, send the 1st track that looks like, 'en'
					VideoTrackInfo selectedTrack = null;
					for (VideoTrackInfo track : tracks) {
						// The first track in list order wins. For example, "English" lowercases to
						// "english", which contains "en". If no track matches, nothing is sent and
						// the device keeps its current captions.
						if (track.getLanguage().toLowerCase().contains("en")) {
							selectedTrack = track;
							break;
						}
					}
					if (null != selectedTrack) {
						List<VideoTrackInfo> selectedTracks = new ArrayList<>();
						selectedTracks.add(selectedTrack);
						deviceClient.setActiveTracks(currentVideo, selectedTracks, 1);
					}
				} else {
					// An empty list of active text tracks turns captions off.
					deviceClient.setActiveTracks(currentVideo, new ArrayList<VideoTrackInfo>(), 1);
				}
			}
		}
	}

	@Override
	public void onAudioTrackSelectionButtonClicked() {
		Logger.d(LOG_TAG, "Audio track selection button clicked");
		// The child's finish comes back through onChildFinished, which keeps this card running.
		startChild(AudioTrackSelectionManager.class);
	}

	@Override
	public void onSeekVideoPosition(long position) {
		Logger.d(LOG_TAG, "Seeking to: " + position);
		CurrentVideoModel.getInstance().seek(position);
	}

	/**
	 * Determines if the PlayerCard should be shown or not.
	 *
	 * @return True - If the current video is not null and the layouts config
	 * does not suppress the PlayerCard for the video type (VOD or Live)
	 * False - Otherwise
	 */
	private boolean shouldShowPlayerCard() {
		VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();
		if (null == currentVideo) {
			Logger.d(LOG_TAG, "Current video is null, so not showing the player card");
			return false;
		}

		boolean isLive = currentVideo.isLive();
		// The config value is looked up separately for live and for VOD videos.
		String suppressPlayerCard = BelsarioUi.getLayoutsConfig().getPlayerCardConfiguration("shouldSuppressPlayerCard", isLive);
		if (null != suppressPlayerCard) {
			// Only the exact value "yes" suppresses the card. A null value, "Yes" or any other
			// string lets the card show, because the check uses case-sensitive equals.
			if (suppressPlayerCard.equals("yes")) {
				return false;
			}
		}

		// Not suppressed, so show the player card
		return true;
	}
}
