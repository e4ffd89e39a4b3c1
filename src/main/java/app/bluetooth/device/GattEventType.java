package app.bluetooth.device;

/**
 * Kinds of GATT callback a GattEvent reports; authResult raises Event_wasAuthBySig.
 */
public enum GattEventType {
    Event_didWriteValueForCharacteristic,
    Event_didUpdateNotificationStateForCharacteristic,
    Event_didChangedValueForCharacteristic,
    Event_didUpdateValueForCharacteristic,
    Event_wasAuthBySig
}
