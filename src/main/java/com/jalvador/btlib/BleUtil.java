package com.jalvador.btlib;

import java.nio.charset.StandardCharsets;

class BleUtil {
    private static final int AD_TYPE_SHORTENED_LOCAL_NAME = 0x08;
    private static final int AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;

    /**
     * Walks the AD structures of a raw advertisement: a length byte, then a type byte and
     * length - 1 data bytes. A zero length or the end of the array ends the walk. The name is the
     * complete or shortened local name, or null when the advertisement has none.
     */
    static BleAdvertisedData parseAdertisedData(byte[] advertisedData) {
        String name = null;
        int offset = 0;

        while (offset < advertisedData.length) {
            // The & 0xFF reads the length as 0..255, so a byte above 127 is not taken as negative.
            int length = advertisedData[offset++] & 0xFF;
            // A length that runs past the array also ends the walk, so a cut-off structure is
            // never read.
            if (length == 0 || offset + length > advertisedData.length) {
                break;
            }

            int type = advertisedData[offset] & 0xFF;
            if (type == AD_TYPE_SHORTENED_LOCAL_NAME || type == AD_TYPE_COMPLETE_LOCAL_NAME) {
                // A later name structure replaces an earlier one. A length of 1 has no data bytes
                // and gives an empty string.
                name = new String(advertisedData, offset + 1, length - 1, StandardCharsets.UTF_8);
            }

            // The length counts the type byte too. For {4, 0x08, 'H', 'R', 'M'} the name is the 3
            // bytes from index 2, and the offset lands on 5, the end.
            offset += length;
        }

        return new BleAdvertisedData(name);
    }
}
