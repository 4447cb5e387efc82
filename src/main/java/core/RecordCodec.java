package core;

/**
 * Scrambles the 36-byte track records as they are stored in the kukan files. A stored record
 * carries MARK in its last byte; writeRecord fills only bytes 0..30, so a plain record has 0 there
 * and needsEncoding tells the two apart. decode gives plain records back unchanged.
 */
public final class RecordCodec {
    private static final int KEY = 0x47;
    private static final byte MARK = (byte) 0xA5;

    private RecordCodec() {}

    public static boolean needsEncoding(byte[] rec) {
        return rec[35] != MARK;
    }

    public static byte[] encode(byte[] rec) {
        byte[] out = new byte[36];
        for (int i = 0; i < 35; i++) {
            out[i] = (byte) (rec[i] ^ (KEY + i));
        }
        out[35] = MARK;
        return out;
    }

    public static byte[] decode(byte[] rec) {
        if (needsEncoding(rec)) {
            return rec;
        }
        byte[] out = new byte[36];
        for (int i = 0; i < 35; i++) {
            out[i] = (byte) (rec[i] ^ (KEY + i));
        }
        return out;
    }
}
