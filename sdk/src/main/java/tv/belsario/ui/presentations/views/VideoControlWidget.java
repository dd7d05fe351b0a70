// A player-card widget that follows the TV's video status (position, play state, ads).
package tv.belsario.ui.presentations.views;

import tv.belsario.sync.message.VideoStatusMessage;

public interface VideoControlWidget {

    void updateStatus(VideoStatusMessage videoStatusMessage);
}
