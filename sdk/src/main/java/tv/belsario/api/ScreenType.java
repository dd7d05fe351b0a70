// What a target screen plays, passed to the host's ISmartPlayAdapter when it picks a stream; its
// Protocol and DRM enums also describe the chosen stream (VideoStreamInfo).
package tv.belsario.api;

public class ScreenType {

    public enum Protocol {
        ANY,
        HLS,
        DASH
    }

    public enum DRM {
        NONE,
        WIDEVINE
    }
}
