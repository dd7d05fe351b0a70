/*
 * Base type for device scanners. Subclasses supply startScanning, stopScanning and resetScanning,
 * while start2, stop and pushEarlyDevices do nothing unless overridden. The scan mode is a single
 * static value shared by every scanner; it starts as STOPPED and is read by the static helpers.
 */
package tv.belsario.model.discovery.scanners;

public abstract class DeviceScanner {

    private static final String TAG = "Scanner";

    /**
     * Public and unsynchronized, so any code can change it directly as well as through
     * setScanMode.
     */
    public static ScanMode scanMode = ScanMode.STOPPED;

    private ScannerType scannerType;

    public DeviceScanner(ScannerType scannerType) {
        this.scannerType = scannerType;
    }

    public abstract void startScanning();

    public void start2() {

    }

    public abstract void stopScanning();

    public void stop() {

    }

    public abstract void resetScanning();

    public static void setScanMode(ScanMode newScanMode) {
        DeviceScanner.scanMode = newScanMode;
    }

    public static boolean isActive() {
        return (DeviceScanner.scanMode == ScanMode.ACTIVE);
    }

    public static boolean isPassive() {
        return (DeviceScanner.scanMode == ScanMode.PASSIVE);
    }

    public static String getModeName() {
        switch (DeviceScanner.scanMode) {
            case ACTIVE:
                return "ACTIVE";
            case PASSIVE:
                return "PASSIVE";
            case STOPPED:
                return "STOPPED";
            default:
                return "UNKNOWN";
        }
    }

    public void pushEarlyDevices() {
        // By default do nothing.
    }

    public enum ScanMode {
        ACTIVE,
        PASSIVE,
        STOPPED
    }

}
