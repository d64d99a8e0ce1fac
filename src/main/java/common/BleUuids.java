/*
 * Builds full 128-bit UUIDs from 16-bit Bluetooth assigned numbers.
 */
package common;

import java.util.UUID;

/**
 * Bluetooth SIG UUIDs.
 */
public final class BleUuids {
    /**
     * A 16-bit assigned number on the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    public static UUID fromShort(int shortUuid) {
        // fromShort(0x180D) gives the high bits 0x0000180D00001000, which is
        // 0000180d-0000-1000-8000-00805f9b34fb. The mask drops any bits of the int above 16.
        return new UUID(0x0000000000001000L | ((long) (shortUuid & 0xFFFF) << 32), 0x800000805F9B34FBL);
    }

    private BleUuids() {
    }
}
