/*
 * Copies a video's image URL into incoming status messages. When a video is started, its image URL
 * is stored in a cache keyed by GUID. When a VideoStatusMessage arrives, the cached URL for that
 * message's GUID replaces the URL the message carried, and the message is then passed to the base
 * extension. Substitution can only happen for GUIDs that went through start first.
 */
package tv.belsario.model.controllers.services.sync.extensions.imageselector;

import androidx.annotation.NonNull;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.sdkutils.cache.IGuidImageUrlCache;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

public class SyncVideoImageSelectorExtension extends BaseSyncClientExtension {
    
    protected final String LOG_TAG = "SyncVideoImageSelectorExtension";

    private IGuidImageUrlCache guidImageUrlCache;

    public SyncVideoImageSelectorExtension(@NonNull BaseSyncClient syncClient, @NonNull IGuidImageUrlCache guidImageUrlCache) {
        super(syncClient);
        this.guidImageUrlCache = guidImageUrlCache;
    }

    @Override
    public void start(VideoInfo videoInfo, long startFrom) {
        super.start(videoInfo, startFrom);
        // super.start runs before this check, so the base start still happens when there is
        // nothing to cache.
        if (null == videoInfo) {
            Logger.w(LOG_TAG, "Video info is null at start");
            return;
        }
        // Storing image url at the time of start
        Logger.d(LOG_TAG,  "Sender onStart Image Url = " + videoInfo.getImageURL() + " Guid = " + videoInfo.getGUID());
        // Keyed by GUID so that onReceive can match later status messages about the same video.
        guidImageUrlCache.put(videoInfo.getGUID(), videoInfo.getImageURL());
    }


    @Override
    public void onReceive(SyncMessage message) {
        if (message instanceof VideoStatusMessage) {
            VideoStatusMessage videoStatusMessage = (VideoStatusMessage) message;

            String imageUrl = guidImageUrlCache.get(videoStatusMessage.getGUID());
            Logger.d(LOG_TAG,  "onReceive Image Url " + videoStatusMessage.getImageURL() + " for Guid = " + videoStatusMessage.getGUID() );

            // With no cache entry, the message keeps the image URL it arrived with.
            if(null != imageUrl) {
                Logger.d(LOG_TAG,  "Image Url available in cache " + imageUrl + " for Guid = " + videoStatusMessage.getGUID() );
                videoStatusMessage.setImageURL(imageUrl);
            } else {
                Logger.d(LOG_TAG,  "onReceive Image Url not available in cache" );
            }
            // videoStatusMessage is the same object as message, so this changes nothing;
            // setImageURL has already changed the forwarded message.
            message = videoStatusMessage;
            Logger.d(LOG_TAG, "Image Url used in Player card V3 = " + videoStatusMessage.getImageURL());
        }
        // Every message is forwarded, whether or not it was a VideoStatusMessage.
        super.onReceive(message);
    }


}
