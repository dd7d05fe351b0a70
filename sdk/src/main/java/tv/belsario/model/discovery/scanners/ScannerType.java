// Kind of discovery scanner: SSDP (DIAL, Roku ECP, LG webOS, Sony, MediaRenderer), mDNS through
// NsdManager, Google Cast routes through MediaRouter, or the scanner of simulated test devices.
package tv.belsario.model.discovery.scanners;

public enum ScannerType {
    MDNS,
    SSDP,
    GCAST,
    TEST
}
