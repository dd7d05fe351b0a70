// Stand-in for Google Play services Cast's com.google.android.gms.cast.LaunchOptions: options
// of a receiver app launch, built with LaunchOptions.Builder.
package com.google.android.gms.cast;

/**
 * Holds only the androidReceiverCompatible flag, unlike the public class, whose builder also sets
 * relaunch-if-running and locale.
 */
public class LaunchOptions {

    private final boolean mAndroidReceiverCompatible;

    private LaunchOptions(boolean androidReceiverCompatible) {
        mAndroidReceiverCompatible = androidReceiverCompatible;
    }

    @Override
    public String toString() {
        return "LaunchOptions{androidReceiverCompatible=" + mAndroidReceiverCompatible + "}";
    }

    public static final class Builder {

        private boolean mAndroidReceiverCompatible;

        public Builder setAndroidReceiverCompatible(boolean androidReceiverCompatible) {
            mAndroidReceiverCompatible = androidReceiverCompatible;
            return this;
        }

        public LaunchOptions build() {
            return new LaunchOptions(mAndroidReceiverCompatible);
        }
    }
}
