// Host adapter given to BelsarioContext.init: resolves the host's own video objects (by GUID, to
// metadata, to a stream for a screen type) and plays a video on the phone when the SDK does not
// play it on a TV. Each lookup answers its callback once, on any thread.
package tv.belsario.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.api.session.VideoStatus;
import tv.belsario.utils.ICommandCallback;

public interface ISmartPlayAdapter {

    /**
     * The host's video object for a GUID (e.g. one the TV reports playing).
     */
    void getVideoInfoByGUID(@NonNull String guid, @NonNull ICommandCallback<Object> callback);

    /**
     * Title, image and other metadata of a host video object.
     */
    void getMetadataFromVideo(@NonNull Object appVideo, @NonNull ICommandCallback<VideoMetadata> callback);

    /**
     * The stream of a host video object that suits the given screen.
     */
    void getStreamingInfoFromVideo(@NonNull Object appVideo, @NonNull ScreenType screenType,
                                   @NonNull ICommandCallback<VideoStreamInfo> callback);

    /**
     * Play the video on the phone, from startPosition (ms); lastVideoStatus is the TV's last
     * status when the video comes back from a TV.
     */
    void playOnLocalDevice(@NonNull Context context, @NonNull Object appVideo, long startPosition,
                           boolean autoPlay, @Nullable VideoStatus lastVideoStatus);
}
