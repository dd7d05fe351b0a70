// Base of the discovery scanners: the calls DiscoveryManager makes on each of them, and the scan
// mode they share (ACTIVE while the SDK's UI is shown, PASSIVE otherwise, STOPPED without Wi-Fi).
package tv.belsario.model.discovery.scanners;

public abstract class Scanner {

    public enum ScanMode {
        ACTIVE,
        PASSIVE,
        STOPPED
    }

    /**
     * One mode for all scanners, set by DiscoveryManager. Scanners read it on each round, e.g.
     * SSDPScanner searches every 2 s while ACTIVE and every 60 s otherwise.
     */
    protected static volatile ScanMode mScanMode = ScanMode.STOPPED;

    private final ScannerType mScannerType;

    public Scanner(ScannerType scannerType) {
        mScannerType = scannerType;
    }

    public ScannerType getScannerType() {
        return mScannerType;
    }

    public static boolean isActiveMode() {
        return ScanMode.ACTIVE == mScanMode;
    }

    public static void setScanMode(ScanMode scanMode) {
        mScanMode = scanMode;
    }

    /**
     * Sets up what the scanner needs before the cloud config is known. Does nothing by default.
     */
    public void initScanPreConfig() {
    }

    /**
     * Applies the fetched cloud config (search targets, options). Does nothing by default.
     */
    public void initScanPostConfig() {
    }

    /**
     * Starts scanning, in the current scan mode.
     */
    public abstract void startScan();

    /**
     * Called when the scan mode becomes PASSIVE while the scanner runs.
     */
    public abstract void startPassiveScan();

    public abstract void stopScan();
}
