package com.jalvador.btlib;

/**
 * What has been read from the connected heart-rate monitor. Filled in as the characteristic reads
 * come back, so a value stays at its default until its read has arrived.
 */
class ConnectedBleDevice {
    /**
     * Zero is also what a real read can give, so a 0 here does not show that the read arrived.
     */
    int batteryLevel;
    String sensorLocation;
    String deviceModel;
    String serialNumber;
    String firmwareVersion;
    String hardwareVersion;
    String softwareVersion;
    String manufacturer;
}
