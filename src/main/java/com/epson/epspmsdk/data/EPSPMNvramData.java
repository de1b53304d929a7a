/*
 * Byte holder; init replaces nvramData with num zero bytes.
 */
package com.epson.epspmsdk.data;

public class EPSPMNvramData {
    public byte[] nvramData;

    public void init(int num) {
        nvramData = new byte[num];
    }
}
