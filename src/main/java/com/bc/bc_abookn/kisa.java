/*
 * Symmetric cipher for the server protocol. sencrypt turns text into UTF-8 bytes, encrypts them
 * with a fixed key and IV, and writes upper-case hex; sdecrypt and sdecryptutf reverse these
 * steps. Failure on the way back, such as odd-length text, non-hex text or bad padding, gives ""
 * instead of an exception.
 */
package com.bc.bc_abookn;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * The app's cipher for the server protocol: KISA's SEED block cipher (BouncyCastle's SEEDEngine)
 * in CBC mode with PKCS#7 padding. The cipher text travels as upper-case hex.
 */
public class kisa {

    private static final byte[] KEY = "bc_abookn-seed16".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "bc_abookn-iv-016".getBytes(StandardCharsets.US_ASCII);

    public String sencrypt(String plain) throws UnsupportedEncodingException {
        // Null is encrypted like empty text, which pads to one 16-byte block and so gives 32 hex
        // digits.
        return toHex(run(true, plain == null ? new byte[0] : plain.getBytes("UTF-8")));
    }

    public String sdecrypt(String hex) throws UnsupportedEncodingException {
        return sdecryptutf(hex);
    }

    /** Decrypts and reads the plain text as UTF-8; text that is not this cipher's gives "". */
    public String sdecryptutf(String hex) throws UnsupportedEncodingException {
        // trim removes whitespace around the reply, such as a trailing newline, before the hex
        // check.
        byte[] plain = hex == null ? null : run(false, fromHex(hex.trim()));
        return plain == null ? "" : new String(plain, "UTF-8");
    }

    private static byte[] run(boolean encrypt, byte[] in) {
        if (in == null) return null;
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(KEY), IV));
        // getOutputSize is only an upper bound, so the result is cut to the n bytes actually
        // written. For example, 17 plain bytes encrypt to 32, and decrypting those 32 gives back
        // 17.
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        try {
            int n = cipher.processBytes(in, 0, in.length, out, 0);
            n += cipher.doFinal(out, n);
            byte[] result = new byte[n];
            System.arraycopy(out, 0, result, 0, n);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        // Odd length or any character outside 0-9 and A-F (either case) gives null, which
        // sdecryptutf turns into "".
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
