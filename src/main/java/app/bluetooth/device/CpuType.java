/*
 * Processor families of a unit, with an unknown fallback; ALL caches values().
 */
package app.bluetooth.device;

/**
 * Ordinals are sent to the cloud and stored in unit JSON.
 */
public enum CpuType {
    CPU_nRF51,
    CPU_nRF52,
    CPU_unknown;

    public static final CpuType[] ALL = values();
}
