// The video description part of a sync message.
package tv.belsario.sync.message;

public interface ISyncVideoInfo {

    boolean isLive();

    String getTitle();

    String getImageURL();

    String getVideoDescription();

    boolean isDVRSupported();
}
