package crypto;

import android.content.Context;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import app.evverex.ui.ExternalUtil;

/**
 * Reads an encrypted backup zip (written by Encipher2) with the app's cipher and key
 * (ExternalUtil.newCipher / getSecretKey). The key depends on the app, so context must be set
 * before the first stream is made.
 */
public final class Decipher2 extends CipherInputStream {
    public static Context context;

    public Decipher2(InputStream in) {
        super(in, cipher(Cipher.DECRYPT_MODE));
    }

    static Cipher cipher(int mode) {
        Cipher c = ExternalUtil.newCipher();
        try {
            c.init(mode, ExternalUtil.getSecretKey(context));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return c;
    }
}
