// How a simulated test device behaves (TestDeviceScanner, read by TestAppController): whether the
// TV app is there, whether the device asks for pairing, and how long its answers take.
package tv.belsario.model.controllers.devices.implementations;

public class DeviceControllerProperties {

    /** The TV app is installed from the start. */
    public final boolean mAppAvailable;
    /** The device must be paired before the app can be launched. */
    public final boolean mPairingEnabled;
    /** Time (ms) the device takes to tell whether the app is installed or running. */
    public final long mAppStatusDelay;
    /** Time (ms) the device's app store takes to install the app. */
    public final long mInstallDelay;

    private DeviceControllerProperties(boolean appAvailable, boolean pairingEnabled, long appStatusDelay, long installDelay) {
        mAppAvailable = appAvailable;
        mPairingEnabled = pairingEnabled;
        mAppStatusDelay = appStatusDelay;
        mInstallDelay = installDelay;
    }

    /**
     * Starts from the preset given to setConfig (else: app installed, no pairing, no delays); what
     * the other setters set wins over the preset, whatever the order of the calls.
     */
    public static class Builder {

        private DeviceControllerProperties mConfig = new DeviceControllerProperties(true, false, 0, 0);
        private Boolean mAppAvailable;
        private Boolean mPairingEnabled;
        private Long mAppStatusDelay;
        private Long mInstallDelay;

        public Builder setConfig(DeviceControllerProperties config) {
            mConfig = config;
            return this;
        }

        public Builder setAppAvailable(boolean appAvailable) {
            mAppAvailable = appAvailable;
            return this;
        }

        public Builder setPairingEnabled(boolean pairingEnabled) {
            mPairingEnabled = pairingEnabled;
            return this;
        }

        public Builder setAppStatusDelay(long appStatusDelay) {
            mAppStatusDelay = appStatusDelay;
            return this;
        }

        public Builder setInstallDelay(long installDelay) {
            mInstallDelay = installDelay;
            return this;
        }

        public DeviceControllerProperties build() {
            return new DeviceControllerProperties(
                    (null != mAppAvailable) ? mAppAvailable : mConfig.mAppAvailable,
                    (null != mPairingEnabled) ? mPairingEnabled : mConfig.mPairingEnabled,
                    (null != mAppStatusDelay) ? mAppStatusDelay : mConfig.mAppStatusDelay,
                    (null != mInstallDelay) ? mInstallDelay : mConfig.mInstallDelay);
        }
    }
}
