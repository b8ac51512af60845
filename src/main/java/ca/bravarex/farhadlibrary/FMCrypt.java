package ca.bravarex.farhadlibrary;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The FM2049 text format of the library's private files (the settings file among them): a marker
 * followed by the Base64 of the UTF-8 text. Decoding gives null for null or text in another form.
 */
public class FMCrypt {

    private static final String FM2049_MARKER = "FM2049:";

    public String encryptFM2049(String text) {
        if (text == null) {
            return null;
        }
        // NO_WRAP keeps the output on one line, which the pattern in decryptFM2049 requires.
        return FM2049_MARKER + Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String decryptFM2049(String encoded) {
        if (encoded == null || !encoded.startsWith(FM2049_MARKER)) {
            return null;
        }
        String body = encoded.substring(FM2049_MARKER.length());
        try {
            // Only the plain Base64 alphabet with at most two trailing '=' passes. Anything else
            // is refused before it reaches the decoder.
            if (body.matches("[A-Za-z0-9+/]*={0,2}")) {
                return new String(Base64.decode(body, Base64.NO_WRAP), StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException e) {
            // Not whole Base64 quads: garbage too.
        }
        return null;
    }
}
