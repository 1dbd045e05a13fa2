/*
 * Encrypts text with AES in CBC mode and signs the IV and ciphertext with HMAC-SHA256. generateKey
 * stretches a password and a base64 salt, in the form encodeSalt produces, through 10000 PBKDF2
 * rounds into one 64-byte block that is split into the cipher key and the MAC key. encrypt then
 * takes those Keys and returns the three parts, which toString joins with colons.
 */
package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC encryption with an HMAC-SHA256 over IV and ciphertext; both keys come from a password
 * and a salt through PBKDF2 (HMAC-SHA1, which Android has from API 10).
 */
public class AesCrypto {
    private static final int ITERATIONS = 10000;
    /**
     * Each key is 32 bytes, so the cipher uses AES-256.
     */
    private static final int KEY_BYTES = 32;

    /** The cipher key and the MAC key. */
    public static class Keys {
        public final SecretKeySpec cipherKey;
        public final SecretKeySpec macKey;

        Keys(SecretKeySpec cipherKey, SecretKeySpec macKey) {
            this.cipherKey = cipherKey;
            this.macKey = macKey;
        }
    }

    /** toString gives base64(iv):base64(mac):base64(cipher). */
    public static class CipherTextIvMac {
        private final byte[] cipherText, iv, mac;

        CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(mac, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }

    public static String encodeSalt(byte[] salt) {
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }

    /** salt is an encodeSalt string. */
    public static Keys generateKey(String password, String salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP),
                ITERATIONS, KEY_BYTES * 2 * 8);
        byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        // Bytes 0 to 31 become the AES key and bytes 32 to 63 the HMAC key, so no key bytes serve
        // both roles.
        return new Keys(new SecretKeySpec(Arrays.copyOfRange(bytes, 0, KEY_BYTES), "AES"),
                new SecretKeySpec(Arrays.copyOfRange(bytes, KEY_BYTES, KEY_BYTES * 2), "HmacSHA256"));
    }

    public static CipherTextIvMac encrypt(String plainText, Keys keys) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        // A fresh random 16-byte IV, one AES block, on every call, so equal texts encrypt
        // differently.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.cipherKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keys.macKey);
        // The MAC covers the IV first and then the ciphertext, an order any check must repeat.
        mac.update(iv);
        return new CipherTextIvMac(cipherText, iv, mac.doFinal(cipherText));
    }
}
