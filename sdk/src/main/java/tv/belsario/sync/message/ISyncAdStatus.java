// The ad part of a sync message: the ad playing, if any, with its status and times (ms).
package tv.belsario.sync.message;

public interface ISyncAdStatus {

    boolean hasAd();

    String getAdID();

    String getAdStatus();

    long getAdDuration();

    long getAdPosition();

    long getAdQuartile();
}
