package com.google.api.client.util;

/**
 * The app's RC4 state (R8 placed it in this package): the key schedule fills the S-box f, and
 * RecordProvider.encodePair runs the output rounds on it itself.
 */
public final class y_2 {
    public final byte[] f = new byte[256];

    public y_2(byte[] key) {
        for (int i = 0; i < 256; i++) {
            f[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + f[i] + key[i % key.length]) & 0xff;
            byte t = f[i];
            f[i] = f[j];
            f[j] = t;
        }
    }
}
