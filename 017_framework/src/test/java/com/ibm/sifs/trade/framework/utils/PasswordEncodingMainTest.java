/*
 * Checks that PasswordEncoding.main prints a Base64 form of its argument, and that base64Decoder
 * turns that printed line back into the original text, non-ASCII letter included.
 */
package com.ibm.sifs.trade.framework.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The PasswordEncoding command: the line it prints is what the properties file takes. */
class PasswordEncodingMainTest {

    @Test
    void printsTheBase64FormThatTheJobsDecode() {
        // System.out is swapped for an in-memory buffer only for the call and restored in finally,
        // so a failing main cannot leave later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            PasswordEncoding.main(new String[] {"s3cret-Pässword"});
        } finally {
            System.setOut(out);
        }
        String encoded = printed.toString(StandardCharsets.UTF_8).trim();
        assertEquals("czNjcmV0LVDDpHNzd29yZA==", encoded);
        assertEquals("s3cret-Pässword", PasswordEncoding.base64Decoder(encoded));
    }
}
