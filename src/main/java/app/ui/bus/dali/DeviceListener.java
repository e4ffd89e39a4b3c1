/*
 * Callbacks from DALI bus pages and tasks. DaliScanTask reports answers as op 0, reports missing
 * answers through onDeviceStatus, and reports its own end through onScanFinished with itself as
 * the id.
 */
package app.ui.bus.dali;

import veldenia.bus.DaliDevice;

/**
 * A page following a DALI bus: replies, data of devices and the end of scans and requests.
 */
public interface DeviceListener {
    /**
     * A reply of the device; op 0 is the answer to a status query, other ops are for the device.
     */
    void onMessage(DaliDevice device, int op, byte[] data);

    /**
     * A scan task or request (the id) finished.
     */
    void onScanFinished(Object id);

    /**
     * The device did not answer.
     */
    void onDeviceStatus(DaliDevice device);

    void onDataChanged(DaliDevice device, String attr, Object data, String option);

    void onDeviceChanged(DaliDevice device, String attr, Object data);

    void onDeviceUpdated(DaliDevice device);
}
