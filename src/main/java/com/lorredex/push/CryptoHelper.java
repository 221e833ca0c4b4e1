/*
 * Encrypts and decrypts short strings with a password-based cipher. The algorithm name and
 * password come from fixed hex literals through hexToString, and the salt is the device's
 * ANDROID_ID. encrypt returns Base64 text and decrypt reverses it. Both log any failure and return
 * their input unchanged, so callers always get text back.
 */
package com.lorredex.push;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * <p>
 * Utility class for dealing with encryption.
 * </p>
 */

public class CryptoHelper {

    private static final String className = CryptoHelper.class.getName();

    private CryptoHelper() {

    }

    public static String encrypt(Context context, String valueToEncrypt) {
        try {
            String cipherInstance = hexToString("504245576974684d4435416e64444553");
            byte[] value = new byte[0];
            if (valueToEncrypt != null) {
                // A null input is encrypted as an empty byte array, so encrypt(null) yields
                // ciphertext rather than null unless encryption fails.
                value = valueToEncrypt.getBytes("UTF-8");
            }
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance(cipherInstance);

            SecretKey passwordKey = keyFactory
                    .generateSecret(new PBEKeySpec(hexToString(
                            "424548524144").toCharArray()));

            Cipher c = Cipher
                    .getInstance(cipherInstance);

            // The salt is the UTF-8 bytes of ANDROID_ID with 20 iterations, and decrypt must use
            // the same salt and count. Text encrypted under a different ANDROID_ID therefore fails
            // to decrypt and is returned as it is.
            PBEParameterSpec params = new PBEParameterSpec(
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                            .getBytes("UTF-8"),
                    20);
            c.init(Cipher.ENCRYPT_MODE, passwordKey, params);

            // NO_WRAP keeps the Base64 output on one line; decrypt decodes with DEFAULT, which
            // also accepts this form.
            return new String(Base64Utils.encode(c.doFinal(value), Base64.NO_WRAP),
                    "UTF-8");
        } catch (Exception e) {
            AdpLog.e(className, "Warning, could not encrypt the value.  It may be stored in plaintext.  " + e.getMessage(), e);
        }

        // encryption failed so try to store the value in plaintext
        return valueToEncrypt;
    }

    public static String decrypt(Context context, String value) {
        // A null value is returned at once, so the else branch below never runs.
        if (value == null) {
            return value;
        }
        try {
            String cipherInstance = hexToString("504245576974684d4435416e64444553");
            byte[] cipherText;
            if (value != null) {
                cipherText = Base64Utils.decode(value, Base64.DEFAULT);
            } else {
                cipherText = new byte[0];
            }
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance(cipherInstance);

            SecretKey passwordKey = keyFactory
                    .generateSecret(new PBEKeySpec(hexToString("424548524144")
                            .toCharArray()));

            Cipher c = Cipher.getInstance(cipherInstance);
            PBEParameterSpec params = new PBEParameterSpec(Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID).getBytes("UTF-8"), 20);
            c.init(Cipher.DECRYPT_MODE, passwordKey, params);

            return new String(c.doFinal(cipherText), "UTF-8");
        } catch (Exception e) {
            AdpLog.e(className, "Warning, could not decrypt the value.  It may be stored in plaintext.  " + e.getMessage(), e);
        }

        // decryption failed, return the value as it is
        return value;
    }

    static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            // Each pair of hex digits becomes one char, for example "41" parses to 65 and is
            // appended as 'A'; an odd-length string makes substring throw at the last digit.
            String s = hex.substring(i, i + 2);
            int n = Integer.parseInt(s, 16);
            sb.append((char) n);
        }

        return sb.toString();
    }
}
