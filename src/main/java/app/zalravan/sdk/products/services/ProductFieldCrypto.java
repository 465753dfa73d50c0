package app.zalravan.sdk.products.services;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The one copy of the AES-256-CBC scheme that product fields (env secrets, model keys) and
 * CacheManager's cached values are stored in: encrypt and its inverse, decrypt.
 */
public final class ProductFieldCrypto {
    private ProductFieldCrypto() {}

    public static String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            // Hashing the product private key with SHA-256 turns a key of any length into 32
            // bytes, which gives AES-256.
            byte[] keyHash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec secretKey = new SecretKeySpec(keyHash, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Stored as hex IV, a colon, then Base64 ciphertext. A 16-byte IV gives 32 hex
            // characters before the colon. The IV is random per call, so equal keys encrypt to
            // different strings.
            return toHex(iv) + ":" + Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            // Wraps the checked crypto exceptions so callers see an unchecked failure.
            throw new RuntimeException("Encryption failed", e);
        }
    }

    /**
     * Reverses encrypt: splits "<hex IV>:<Base64 ciphertext>" at the first colon and decrypts
     * with the SHA-256 of the UTF-8 key. A text without a colon, a malformed IV or ciphertext,
     * or a wrong key fails as "Decryption failed".
     */
    public static String decrypt(String text, String key) {
        try {
            int idx = text.indexOf(':');
            if (idx < 0) {
                throw new IllegalArgumentException("Invalid encrypted format");
            }
            byte[] iv = HexFormat.of().parseHex(text.substring(0, idx));
            byte[] enc = Base64.getDecoder().decode(text.substring(idx + 1));
            byte[] keyHash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyHash, "AES"), new IvParameterSpec(iv));
            return new String(cipher.doFinal(enc), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Wraps the checked crypto exceptions, as encrypt does.
            throw new RuntimeException("Decryption failed", e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, including bytes with the high bit set.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
