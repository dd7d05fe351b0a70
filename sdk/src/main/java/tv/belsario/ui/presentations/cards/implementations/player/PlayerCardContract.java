// Contract of the player card: the card shows the video playing on the TV with its controls; its
// controller (PlayerCardManager) updates it and acts on the user's buttons.
package tv.belsario.ui.presentations.cards.implementations.player;

import tv.belsario.core.VideoInfo;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface PlayerCardContract {

    interface View extends BaseCardView<Controller> {

        /**
         * The current video changed; the card reads it from the video model.
         */
        void updateUIForVideo();

        void updateStatus(VideoStatusMessage status);

        void updatePlayingStatus(long position, long duration);

        void updateAdStatus(long position, long duration);

        void showPausedStatus();

        void showLoadingStatus();

        /**
         * Sets the card screen's action bar for this card. Cards that leave it as it is need not
         * override this.
         */
        default void showActionBar() {
        }
    }

    interface Controller extends BaseCardViewController {

        void onChangedDeviceClick(VideoInfo video, long position);

        void onPlayButtonClick();

        void onPauseButtonClick();

        void onStopButtonClick();

        void onClosedCaptionsButtonClick(boolean enableCaptions);

        void onAudioTrackSelectionButtonClicked();

        void onSeekVideoPosition(long position);
    }
}
