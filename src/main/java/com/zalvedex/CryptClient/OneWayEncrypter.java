/*
 * Hashes a string with a named MessageDigest algorithm, MD5 when none is given, and returns the
 * digest as lowercase hex. The match methods hash the clear text the same way and compare the two
 * hex strings, so a stored hash can be checked without reversing it.
 */
package com.zalvedex.CryptClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OneWayEncrypter {
    public OneWayEncrypter() {
    }

    public static String encryptString(String stringToEncrypt) throws NoSuchAlgorithmException {
        return encryptString(stringToEncrypt, "MD5");
    }

    public static String encryptString(String stringToEncrypt, String encryptionAlgorithm)
                                throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(encryptionAlgorithm);
        // getBytes() uses the platform default charset, so the bytes hashed depend on that
        // setting.
        md.update(stringToEncrypt.getBytes());
        byte rawEncryptedBytes[] = md.digest();
        return getHexString(rawEncryptedBytes);
    }

    public static boolean isClearStringMatchingWithEncryptedString(String clearText, String encryptedString, String encryptionAlgorithm) {
        boolean stringsMatch = false;

        // Any exception ends as false rather than propagating, including an unknown algorithm name
        // or a null argument.
        try {
            if (encryptedString.equals(encryptString(clearText, encryptionAlgorithm))) {
                stringsMatch = true;
            }
        } catch (Exception e) {
            stringsMatch = false;
        }

        return stringsMatch;
    }

    public static boolean isClearStringMatchingWithEncryptedString(String clearText, String encryptedString) {
        return isClearStringMatchingWithEncryptedString(clearText, encryptedString, "MD5");
    }

    private static String getHexString(byte rawBytes[]) {
        StringBuffer hexString = new StringBuffer(rawBytes.length * 2);
        for (int i = 0; i < rawBytes.length; i++) {
            // Each byte becomes exactly two hex digits: 0x0a alone would print as "a", so a
            // leading "0" gives "0a"; a 16-byte MD5 digest therefore yields 32 characters.
            if ((rawBytes[i] & 0xff) < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(rawBytes[i] & 0xff));
        }
        return hexString.toString();
    }
}
