/*
 * Each validator checks for empty input first and then matches a regular expression against the
 * whole string. validatePassword runs the length check first, so an empty or out-of-range password
 * never reaches the character test.
 */
package com.lantalin.secure.utils;

import com.lantalin.secure.R;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The validate methods return 0 for a valid input, else the string resource of the message that
 * the screens toast.
 */
public class StringUtils {

    /**
     * Eleven digits starting with 1, e.g. "13800000001"; matches needs the whole string, so
     * "+8613800000001" fails.
     */
    private static final String PHONE_NUMBER = "1\\d{10}";
    // The characters PwdEditText accepts.
    private static final String PASSWORD = "[A-Za-z0-9^._~!@#$%&*()\\-+=<>?,\"':;]+";
    /**
     * Exactly four digits: "0123" is valid, "123" is not.
     */
    private static final String CODE = "\\d{4}";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Lower-case hex of the MD5 of the UTF-8 bytes.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0–255, so byte -1 prints "ff" and
                // byte 5 prints "05".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5(String s, String salt) {
        // The salt is appended before hashing, so md5("pw", "x") equals md5("pwx").
        return md5(s + salt);
    }

    public static int validatePhoneNumber(String phoneNumber) {
        if (isEmpty(phoneNumber)) {
            return R.string.phone_number_empty;
        }
        return phoneNumber.matches(PHONE_NUMBER) ? 0 : R.string.phone_number_invalid;
    }

    public static int validatePasswordLength(String password) {
        if (isEmpty(password)) {
            return R.string.password_empty;
        }
        // Valid lengths are 6 to 16 inclusive: "abc12" fails, "secret1" passes.
        return password.length() < 6 || password.length() > 16 ? R.string.password_length_invalid : 0;
    }

    public static int validatePassword(String password) {
        int result = validatePasswordLength(password);
        if (result != 0) {
            return result;
        }
        return password.matches(PASSWORD) ? 0 : R.string.password_invalid;
    }

    public static int validateCode(String code) {
        if (isEmpty(code)) {
            return R.string.validate_code_empty;
        }
        return code.matches(CODE) ? 0 : R.string.validate_code_invalid;
    }
}
