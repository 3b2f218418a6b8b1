/*
 * Checks OneWayEncrypter's static hashing: encryptString without an algorithm gives the MD5 hex
 * digest, and with one it uses that algorithm. The match check compares a clear text's digest with
 * a stored one.
 */
package com.zalvedex.CryptClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OneWayEncrypterTest {

    private static final String MD5_OF_ABC = "900150983cd24fb0d6963f7d28e17f72";

    @Test
    public void hashesWithMd5ByDefaultOrTheNamedAlgorithm() throws Exception {
        assertEquals(MD5_OF_ABC, OneWayEncrypter.encryptString("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", OneWayEncrypter.encryptString("abc", "SHA-1"));
    }

    @Test
    public void matchesClearTextAgainstItsDigest() {
        assertTrue(OneWayEncrypter.isClearStringMatchingWithEncryptedString("abc", MD5_OF_ABC));
        assertFalse(OneWayEncrypter.isClearStringMatchingWithEncryptedString("abd", MD5_OF_ABC));
        // An algorithm name that does not exist yields false here rather than an exception.
        assertFalse(OneWayEncrypter.isClearStringMatchingWithEncryptedString("abc", MD5_OF_ABC, "NO-SUCH"));
    }
}
