/*
 * Stateless singleton that wraps JCA ciphers, key factories and signatures together with Android
 * Base64. Every operation catches library exceptions and rethrows them as CryptoException, so
 * callers handle one checked type. Public keys flow from pemToDer to parsePublicKey and then into
 * rsaEncrypt or rsaVerifyRs256. The AES helpers take raw key bytes, such as those returned by
 * generateAESKey. Binary output is Base64 with no line breaks.
 */
package com.caltanix.sdk.network.crypto;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 密码学原语集合。
 *
 * <ul>
 *   <li>{@code aesECBEncrypt} — AES-ECB / PKCS5Padding，返回 Base64</li>
 *   <li>{@code aesECBDecrypt} — 反向操作</li>
 *   <li>{@code rsaEncrypt}    — RSA / OAEP-SHA1</li>
 *   <li>{@code parsePublicKey} — 解析 X.509 SubjectPublicKeyInfo DER</li>
 * </ul>
 */
public final class CryptoService {

    /**
     * Created eagerly; the class has no fields, so one shared instance is enough.
     */
    private static final CryptoService INSTANCE = new CryptoService();
    public static CryptoService getInstance() { return INSTANCE; }

    private CryptoService() {}

    /**
     * 生成 AES 原始密钥字节（128-bit）。
     */
    public byte[] generateAESKey() throws CryptoException {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // 128 bits gives a 16-byte array from getEncoded.
            keyGenerator.init(128);
            SecretKey key = keyGenerator.generateKey();
            return key.getEncoded();
        } catch (Exception e) {
            throw new CryptoException("Generate AES key failed", e);
        }
    }

    /** AES-ECB / PKCS5Padding，结果 Base64。 */
    public String aesECBEncrypt(byte[] data, byte[] key) throws CryptoException {
        try {
            // SecretKeySpec accepts a key of any non-empty length. Cipher.init rejects lengths
            // other than 16, 24 or 32 bytes, and that error surfaces as CryptoException.
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, spec);
            byte[] out = cipher.doFinal(data);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new CryptoException("AES encrypt failed", e);
        }
    }

    /** AES-ECB / PKCS5Padding 解密。{@code base64Cipher} 为 Base64 字符串。 */
    public byte[] aesECBDecrypt(String base64Cipher, byte[] key) throws CryptoException {
        try {
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, spec);
            // Decoding sits inside the try, so malformed Base64 also becomes CryptoException. A
            // wrong key typically fails the padding check in doFinal.
            byte[] cipherBytes = Base64.decode(base64Cipher, Base64.NO_WRAP);
            return cipher.doFinal(cipherBytes);
        } catch (Exception e) {
            throw new CryptoException("AES decrypt failed", e);
        }
    }

    /**
     * 按 X.509 SPKI DER 解析 RSA 公钥。
     */
    public PublicKey parsePublicKey(byte[] der) throws CryptoException {
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(der);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            // Only RSA keys are accepted; an SPKI of another algorithm fails here.
            return factory.generatePublic(spec);
        } catch (Exception e) {
            throw new CryptoException("Parse public key failed", e);
        }
    }

    /** RSA / OAEP-SHA1，返回 Base64。 */
    public String rsaEncrypt(byte[] data, byte[] publicKeyDer) throws CryptoException {
        // Parses the DER on every call; pass an already parsed PublicKey to the overload below to
        // skip that.
        return rsaEncrypt(data, parsePublicKey(publicKeyDer));
    }

    public String rsaEncrypt(byte[] data, PublicKey key) throws CryptoException {
        try {
            // OAEP with SHA-1 adds 42 bytes of overhead. The largest plaintext is the modulus size
            // minus 42, so a 2048-bit (256-byte) key allows 214 bytes.
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new CryptoException("RSA encrypt failed", e);
        }
    }

    /**
     * RSA PKCS#1 v1.5 + SHA-256 验签；任一参数为 null 时返回 false。
     *
     * @param publicKey 已解析的 RSA 公钥
     * @param signaturePayloadUtf8 被签名的数据
     * @param signatureBytes Base64 解码后的签名字节
     */
    public boolean rsaVerifyRs256(
            PublicKey publicKey,
            byte[] signaturePayloadUtf8,
            byte[] signatureBytes
    ) throws CryptoException {
        // Null input returns false, while a provider or key error throws.
        if (publicKey == null || signaturePayloadUtf8 == null || signatureBytes == null) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(signaturePayloadUtf8);
            // A signature that does not match returns false. A malformed signature may throw
            // instead, which is wrapped below.
            return sig.verify(signatureBytes);
        } catch (Exception e) {
            throw new CryptoException("RSA signature verify failed", e);
        }
    }

    /**
     * 解码 Base64URL 签名（可无填充，缺少的 {@code =} 会被补齐）。
     *
     * @throws CryptoException 签名为 null 或非法 Base64
     */
    public byte[] decodeSignatureBase64Url(String signatureHeader) throws CryptoException {
        if (signatureHeader == null) {
            throw new CryptoException("signature is null");
        }
        String trimmed = signatureHeader.trim();
        // Restores stripped padding. For example, a 10-character input has remainder 2, so "==" is
        // appended to make 12 characters.
        int rem = trimmed.length() % 4;
        if (rem != 0) {
            String pad = "====";
            trimmed = trimmed + pad.substring(0, 4 - rem);
        }
        try {
            // URL_SAFE decodes the '-' and '_' alphabet in place of '+' and '/'.
            return Base64.decode(trimmed, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new CryptoException("Invalid Base64URL signature", e);
        }
    }

    /** 去掉 PEM 头尾 / 空白，返回 DER 字节。 */
    public byte[] pemToDer(String pem) throws CryptoException {
        try {
            // Only the PUBLIC KEY markers are removed. All whitespace is then dropped so that a
            // multi-line body decodes as one string, and a null pem ends up as CryptoException.
            String stripped = pem
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            return Base64.decode(stripped, Base64.DEFAULT);
        } catch (Exception e) {
            throw new CryptoException("PEM parse failed", e);
        }
    }
}
