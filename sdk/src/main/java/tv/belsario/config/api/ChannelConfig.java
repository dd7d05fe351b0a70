// PubNub keys of a sync channel, e.g. those a smart-handoff campaign gives for its target app.
package tv.belsario.config.api;

import androidx.annotation.NonNull;

public class ChannelConfig {

    @NonNull private final String mPubKey;
    @NonNull private final String mSubKey;
    @NonNull private final String mEncryptionKey;

    public ChannelConfig(@NonNull String pubKey, @NonNull String subKey, @NonNull String encryptionKey) {
        mPubKey = pubKey;
        mSubKey = subKey;
        mEncryptionKey = encryptionKey;
    }

    @NonNull
    public String getPubKey() {
        return mPubKey;
    }

    @NonNull
    public String getSubKey() {
        return mSubKey;
    }

    @NonNull
    public String getEncryptionKey() {
        return mEncryptionKey;
    }
}
