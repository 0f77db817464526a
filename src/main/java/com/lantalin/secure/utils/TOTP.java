/*
 * generateTOTP pads the hex counter to 16 digits (8 bytes) and HMACs it with the hex key. It then
 * applies dynamic truncation: the low nibble of the last hash byte picks 4 bytes, which are read
 * as a 31-bit number and reduced modulo 10^digits.
 */
package com.lantalin.secure.utils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time password of RFC 6238 with HmacSHA1.
 */
public class TOTP {

    /**
     * @param key          the shared secret, in hex
     * @param time         the time step counter, in hex
     * @param returnDigits how many digits to return, as text
     */
    public static String generateTOTP(String key, String time, String returnDigits) {
        // Integer.decode reads "6" as 6, but a leading "0x" or "#" means hex and a leading "0"
        // means octal.
        int codeDigits = Integer.decode(returnDigits);
        StringBuilder counter = new StringBuilder(time);
        // E.g. time "1" becomes "0000000000000001".
        while (counter.length() < 16) {
            counter.insert(0, '0');
        }
        byte[] hash = hmacSha1(hexToBytes(key), hexToBytes(counter.toString()));

        // offset is 0–15 and HMAC-SHA1 gives 20 bytes, so hash[offset + 3] stays in range; 0x7f
        // clears the sign bit, so binary is never negative.
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        int otp = binary % (int) Math.pow(10, codeDigits);

        StringBuilder result = new StringBuilder(Integer.toString(otp));
        // With 6 digits, otp 123 becomes "000123".
        while (result.length() < codeDigits) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    private static byte[] hmacSha1(byte[] key, byte[] text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "RAW"));
            return mac.doFinal(text);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hexToBytes(String hex) {
        // The leading "10" keeps leading zero bytes; its own byte is dropped again.
        byte[] array = new BigInteger("10" + hex, 16).toByteArray();
        // E.g. "00ff" gives 0x1000ff, bytes 10 00 ff, and 00 ff once the first byte is dropped.
        byte[] bytes = new byte[array.length - 1];
        System.arraycopy(array, 1, bytes, 0, bytes.length);
        return bytes;
    }
}
