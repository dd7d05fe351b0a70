// The host's adapter: its catalogue of one video, that video's metadata and stream (with English
// captions and English and French audio), and its own player, which here only records what it was
// asked to play.
package tv.belsario.example;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

import tv.belsario.api.ISmartPlayAdapter;
import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoMetadata;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * Implements the host adapter over a catalogue of one video, in which the GUID string itself
 * serves as the host's video object. Every later lookup therefore receives a String and builds its
 * answer from that text.
 */
public class ExampleSmartPlayAdapter implements ISmartPlayAdapter {

    /**
     * The only GUID that getVideoInfoByGUID accepts; ExampleActivity also passes it straight to
     * smartPlay and to playOnLocalDevice.
     */
    public static final String VIDEO_GUID = "example-video-1";

    /** What the host's own player was last asked to play: "guid@position", or null. */
    public static volatile String sPlayedOnPhone;

    @Override
    public void getVideoInfoByGUID(@NonNull String guid, @NonNull ICommandCallback<Object> callback) {
        // A match answers with the GUID string as the video object; any other GUID, such as
        // "example-video-2", fails once with a BAD_ARGS error.
        if (VIDEO_GUID.equals(guid)) {
            callback.onSuccess(guid);
        } else {
            callback.onFailure(BelsarioError.newError("BAD_ARGS", "Unknown video " + guid));
        }
    }

    @Override
    public void getMetadataFromVideo(@NonNull Object appVideo, @NonNull ICommandCallback<VideoMetadata> callback) {
        VideoMetadata metadata = new VideoMetadata();
        // appVideo is the GUID string from getVideoInfoByGUID, so toString gives the GUID back.
        metadata.setGUID(appVideo.toString());
        metadata.setTitle("Big Buck Bunny");
        metadata.setSubtitle("Blender Foundation");
        metadata.setImageURL("http://127.0.0.1/example/poster.jpg");
        callback.onSuccess(metadata);
    }

    @Override
    public void getStreamingInfoFromVideo(@NonNull Object appVideo, @NonNull ScreenType screenType,
                                          @NonNull ICommandCallback<VideoStreamInfo> callback) {
        VideoStreamInfo streamInfo = new VideoStreamInfo();
        // The same URL is used for every screenType: the GUID plus ".m3u8", so "example-video-1"
        // gives example-video-1.m3u8 under example/.
        streamInfo.setVideoURL("http://127.0.0.1/example/" + appVideo + ".m3u8");
        // The first Builder arguments 1 to 3 are distinct; the captions have 1 as the second
        // argument and both audio tracks share 2. The run's track card lists exactly these two
        // audio tracks.
        streamInfo.setTracks(Arrays.asList(
                new VideoTrackInfo.Builder(1, 1).setLanguage("en").setName("English captions").build(),
                new VideoTrackInfo.Builder(2, 2).setLanguage("en").setName("English").build(),
                new VideoTrackInfo.Builder(3, 2).setLanguage("fr").setName("French").build()));
        callback.onSuccess(streamInfo);
    }

    @Override
    public void playOnLocalDevice(@NonNull Context context, @NonNull Object appVideo, long startPosition,
                                  boolean autoPlay, @Nullable VideoStatus lastVideoStatus) {
        // Only records "guid@position"; a Play with no TV gives "example-video-1@0", which the run
        // asserts.
        sPlayedOnPhone = appVideo + "@" + startPosition;
    }
}
