// The hello part of a sync message: who the TV app is, whether a video is in progress, and the
// TV app's current route and UI state.
package tv.belsario.sync.message;

import org.json.JSONObject;

public interface ISyncVideoHello {

    String getSenderType();

    String getSenderID();

    boolean isVideoInProgress();

    String getCurrentRoute();

    JSONObject getCurrentUIState();
}
