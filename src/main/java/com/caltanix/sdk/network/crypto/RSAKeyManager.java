/*
 * Supplies the RSA public key, preferring a PEM saved in SharedPreferences over a built-in PEM set
 * by configure. The parsed key is cached until configure, updateRemoteKey or clearRemoteKey resets
 * it. It also stores a gateway protocol version string with a caller-supplied fallback. init must
 * run first for any storage to work; until then remote writes do nothing and lookups use only the
 * built-in PEM. The lock serializes writes and filling the cache, and the volatile fields allow a
 * lock-free fast read.
 */
package com.caltanix.sdk.network.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.Charset;
import java.security.PublicKey;

/**
 * RSA 公钥管理：内置兜底 + 远程覆盖（SharedPreferences 持久化）+ 内存缓存。
 */
public final class RSAKeyManager {

    private static final String PREFS_NAME = "cgs_http_client";
    private static final String KEY_REMOTE_PEM = "rsa_public_key_pem";
    private static final String KEY_REMOTE_RSA_PROTOCOL_VERSION = "rsa_gateway_protocol_version";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final RSAKeyManager INSTANCE = new RSAKeyManager();
    public static RSAKeyManager getInstance() { return INSTANCE; }

    private final Object lock = new Object();
    /**
     * Null means the key is not parsed yet or was invalidated.
     */
    private volatile PublicKey cachedKey;
    private volatile SharedPreferences prefs;
    /**
     * An empty string means no built-in key; configure maps null to empty.
     */
    private String builtInPem = "";

    private RSAKeyManager() {}

    /**
     * 绑定 SharedPreferences；context 为 null 时忽略。
     */
    public void init(Context context) {
        if (context == null) return;
        // Calling init again rebinds to the same preferences file through the application context.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 设置内置公钥 PEM，并清空缓存。 */
    public void configure(String builtInPem) {
        synchronized (lock) {
            this.builtInPem = builtInPem == null ? "" : builtInPem;
            this.cachedKey = null;
        }
    }

    /** 是否拿到了可用的 RSA 公钥（内置或远程持久化）。 */
    public boolean hasUsableKeyMaterial() {
        synchronized (lock) {
            // Checks only that a PEM is present, not that it parses; getPublicKey can still throw.
            if (!android.text.TextUtils.isEmpty(builtInPem)) return true;
        }
        String remote = loadRemoteKey();
        return !android.text.TextUtils.isEmpty(remote);
    }

    /** 当前可用的 RSA 公钥；远程 PEM 优先于内置兜底。 */
    public PublicKey getPublicKey() throws CryptoException {
        // Double-checked read: the volatile field is read outside the lock and rechecked inside,
        // so only one thread parses the key.
        PublicKey cached = cachedKey;
        if (cached != null) return cached;
        synchronized (lock) {
            if (cachedKey != null) return cachedKey;
            String pem = loadRemoteKey();
            // An absent or empty remote PEM falls back to the built-in one.
            if (android.text.TextUtils.isEmpty(pem)) {
                pem = builtInPem;
            }
            if (android.text.TextUtils.isEmpty(pem)) {
                throw new CryptoException("Invalid RSA public key");
            }
            // A parse failure throws before the cache is set, so the next call tries again.
            byte[] der = CryptoService.getInstance().pemToDer(pem);
            cachedKey = CryptoService.getInstance().parsePublicKey(der);
            return cachedKey;
        }
    }

    /** 保存远程公钥并清空缓存，下次获取时生效。 */
    public void updateRemoteKey(String pem) {
        synchronized (lock) {
            // With prefs unbound nothing is saved, but the cache is still cleared.
            saveToPrefs(pem);
            cachedKey = null;
        }
    }

    /** 清除远程公钥与网关协议版本，回退到内置兜底。 */
    public void clearRemoteKey() {
        synchronized (lock) {
            SharedPreferences p = prefs;
            if (p != null) {
                // Both keys are removed in one edit, so version and key fall back together.
                p.edit().remove(KEY_REMOTE_PEM).remove(KEY_REMOTE_RSA_PROTOCOL_VERSION).apply();
            }
            cachedKey = null;
        }
    }

    /**
     * 保存远程 RSA 网关协议版本；空或 null 时删除已存值。
     */
    public void saveRemoteGatewayProtocolVersion(String version) {
        SharedPreferences p = prefs;
        if (p == null) return;
        // Null and empty both delete the value, so getEffectiveRsaProtocolVersion then returns the
        // fallback.
        if (version == null || version.isEmpty()) {
            p.edit().remove(KEY_REMOTE_RSA_PROTOCOL_VERSION).apply();
        } else {
            p.edit().putString(KEY_REMOTE_RSA_PROTOCOL_VERSION, version).apply();
        }
    }

    /** 实际使用的 RSA 网关协议版本（远程优先，否则 {@code fallback}）。 */
    public String getEffectiveRsaProtocolVersion(String fallback) {
        SharedPreferences p = prefs;
        if (p == null) {
            // A null fallback becomes "", so this method never returns null.
            return fallback != null ? fallback : "";
        }
        String stored = p.getString(KEY_REMOTE_RSA_PROTOCOL_VERSION, null);
        if (android.text.TextUtils.isEmpty(stored)) {
            return fallback != null ? fallback : "";
        }
        return stored;
    }

    private String loadRemoteKey() {
        SharedPreferences p = prefs;
        if (p == null) return null;
        return p.getString(KEY_REMOTE_PEM, null);
    }

    private void saveToPrefs(String pem) {
        SharedPreferences p = prefs;
        if (p == null) return;
        p.edit().putString(KEY_REMOTE_PEM, pem).apply();
    }
}
