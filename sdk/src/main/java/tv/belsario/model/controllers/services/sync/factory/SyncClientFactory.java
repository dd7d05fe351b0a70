// Creates the sync client of a device controller: the base client for its kind of device (Google
// Cast clients for Cast devices, by the configured Chromecast sync type; DefaultSyncClient on the
// sync relay for the others) wrapped in the image selector, filter, event routing and stateful
// extensions, the stateful one outermost.
package tv.belsario.model.controllers.services.sync.factory;

import java.util.HashMap;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.event.EventRoutingExtension;
import tv.belsario.model.controllers.services.sync.extensions.filter.SyncFilterExtension;
import tv.belsario.model.controllers.services.sync.extensions.imageselector.SyncVideoImageSelectorExtension;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncStatefulExtension;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCCustomChannelClient;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCDefaultClient;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCSyncHybridClient;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.cache.GuidUrlModel;
import tv.belsario.sdkutils.cache.IGuidImageUrlCache;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.utils.Logger;

/**
 * Builds a fresh client chain on each call; only the cache below is shared by every client it
 * creates.
 */
public class SyncClientFactory {

    private static final String LOG_TAG = "SyncClientFactory";

    /**
     * Key in BelsarioStorage under which the whole guid-to-image-URL map is stored as one entry.
     */
    private static final String KEY_GUID_IMAGE_URL_MAP = "key_guid_image_url_map";

    /**
     * The image URLs the phone gave for its videos, kept in BelsarioStorage.
     */
    private static final IGuidImageUrlCache GUID_IMAGE_URL_CACHE = new IGuidImageUrlCache() {
        @Override
        public void put(String guid, String imageUrl) {
            // Each put reads the stored map, adds or replaces the entry for the guid, and writes
            // the whole map back. A second put for the same guid overwrites the first URL.
            HashMap<String, GuidUrlModel> guidUrlMap = BelsarioStorage.getGuidUrlMap(KEY_GUID_IMAGE_URL_MAP);
            guidUrlMap.put(guid, new GuidUrlModel(imageUrl));
            BelsarioStorage.putGuidUrlMap(KEY_GUID_IMAGE_URL_MAP, guidUrlMap);
        }

        @Override
        public String get(String guid) {
            // Reads the stored map on every lookup. A guid that was never put gives null rather
            // than an empty URL.
            GuidUrlModel guidUrlModel = BelsarioStorage.getGuidUrlMap(KEY_GUID_IMAGE_URL_MAP).get(guid);
            return (null != guidUrlModel) ? guidUrlModel.getUrl() : null;
        }
    };

    public static BaseSyncClient create(DeviceInstance deviceInstance, DeviceControllerType controllerType) {
        BaseSyncClient client;
        // Both Cast controller types take the Cast path; every other controller type gets the
        // relay client.
        if (DeviceControllerType.CHROMECAST == controllerType || DeviceControllerType.CHROMECAST_ASSIST == controllerType) {
            LayoutsConfig.ChromecastSyncType syncType = UiConfigManager.getInstance().getChromecastSyncType();
            if (LayoutsConfig.ChromecastSyncType.CUSTOM_CHANNEL == syncType) {
                client = new GCCustomChannelClient();
            } else if (LayoutsConfig.ChromecastSyncType.MEDIA_CHANNEL == syncType) {
                client = new GCDefaultClient();
            } else {
                // The hybrid client is the fallback for any other sync type, including a null one
                // from the config.
                client = new GCSyncHybridClient();
            }
        } else {
            client = new DefaultSyncClient();
        }
        // deviceInstance must not be null, since its mFriendlyName is read here.
        Logger.d(LOG_TAG, String.format("Sync client %s for %s (%s)", client.getClass().getSimpleName(),
                deviceInstance.mFriendlyName, controllerType));

        // Each extension is handed the client built so far. The image selector therefore sits next
        // to the base client, and the SyncStatefulExtension is the object returned to the caller.
        client = new SyncVideoImageSelectorExtension(client, GUID_IMAGE_URL_CACHE);
        client = new SyncFilterExtension(client);
        client = new EventRoutingExtension(client);
        return new SyncStatefulExtension(client);
    }
}
