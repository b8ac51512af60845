package ca.bravarex.farhadlibrary;

import android.util.Base64;

/**
 * Base64 helpers; decoding gives null for null or input that is not Base64.
 */
public class FMBase64 {

    /**
     * A bad character or length gives null instead of throwing.
     */
    public static byte[] DecodeConv(byte[] input) {
        if (input == null) {
            return null;
        }
        try {
            return Base64.decode(input, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
