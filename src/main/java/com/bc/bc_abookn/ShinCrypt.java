/*
 * Passes each call straight to kisa and turns kisa's UnsupportedEncodingException into an empty
 * string, so callers need no try block.
 */
package com.bc.bc_abookn;

import java.io.UnsupportedEncodingException;

/** The app's cipher under the name the chat screen uses: kisa's SEED cipher, null in, "" out. */
public class ShinCrypt {

    /**
     * A single kisa serves both methods; kisa builds a fresh cipher on each call.
     */
    private final kisa cipher = new kisa();

    public String sencrypt(String plain) {
        try {
            return cipher.sencrypt(plain);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public String sdecrypt(String hex) {
        try {
            return cipher.sdecrypt(hex);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
