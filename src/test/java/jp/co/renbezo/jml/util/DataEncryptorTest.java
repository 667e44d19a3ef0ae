/*
 * Checks that DataEncryptor.encode hides the plain text and decode restores it, Japanese included,
 * and that decoding null gives an empty string.
 */
package jp.co.renbezo.jml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DataEncryptorTest {

    @Test
    public void encodedTextDecodesBack() {
        String plain = "user01:パスワード";
        String encoded = DataEncryptor.encode(plain);
        assertFalse(encoded.contains("user01"));
        assertEquals(plain, DataEncryptor.decode(encoded));
        assertEquals("", DataEncryptor.decode(null));
    }
}
