/*
 * Checked exception that the crypto classes throw to report failures, with an optional cause.
 */
package com.caltanix.sdk.network.crypto;

/**
 * Crypto 模块自定义异常。
 */
public final class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
