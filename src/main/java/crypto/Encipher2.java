package crypto;

import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/** Writes a backup zip encrypted with the app's cipher and key (see Decipher2). */
public final class Encipher2 extends CipherOutputStream {

    public Encipher2(OutputStream out) {
        super(out, Decipher2.cipher(Cipher.ENCRYPT_MODE));
    }
}
