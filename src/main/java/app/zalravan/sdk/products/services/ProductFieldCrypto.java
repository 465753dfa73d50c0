package app.zalravan.sdk.products.services;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The one copy of the AES-256-CBC scheme that product fields (env secrets, model keys) are stored in. */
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

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, including bytes with the high bit set.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
