// Cache of the image URL the sender gave for a video, by video GUID (sync image selection).
package tv.belsario.sdkutils.cache;

import androidx.annotation.Nullable;

public interface IGuidImageUrlCache {

    void put(String guid, String imageUrl);

    /**
     * Null when no URL is stored for the GUID.
     */
    @Nullable
    String get(String guid);
}
