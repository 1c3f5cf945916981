package com.jalvador.btlib;

/**
 * What BleUtil reads from a raw BLE advertisement.
 */
class BleAdvertisedData {
    /**
     * Null when the advertisement has no local-name structure.
     */
    private final String mName;

    /**
     * Holds the name as BleUtil read it, null included.
     */
    BleAdvertisedData(String name) {
        mName = name;
    }

    String getName() {
        return mName;
    }
}
