/*
 * Part of the server stand-in: the encrypting side of the SDK's settings format (DeviceUtils.decryptAES), which
 * the game's servers and the game's build tooling use. Base64 of AES/ECB/PKCS5Padding under the MD5 of the key
 * string.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts text as the SDK's {@code DeviceUtils.decryptAES} reads it. */
public final class SettingsCipher {

    private SettingsCipher() {
    }

    /**
     * @param plain the text
     * @param key   the key string (a package key "&lt;package&gt;.." or the game key)
     * @return the Base64 cipher text
     */
    public static String encrypt(String plain, String key) {
        try {
            SecretKeySpec aesKey = new SecretKeySpec(
                    MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
