/*
 * Rebuilds an RSA PublicKey from PKCS#1 DER bytes using a small forward-only reader. The reader
 * expects an outer SEQUENCE tag and reads past its length, then reads two INTEGERs as modulus and
 * exponent. Bytes after the exponent are not examined. Reader errors keep their own messages, and
 * any other failure is wrapped in one generic CryptoException.
 */
package com.caltanix.sdk.network.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * 从 PKCS#1 {@code RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER }} 的 DER 还原 {@link PublicKey}。
 */
final class Pkcs1RsaPublicKey {

    private Pkcs1RsaPublicKey() {}

    static PublicKey parse(byte[] der) throws CryptoException {
        try {
            DerReader r = new DerReader(der);
            if (r.readByte() != 0x30) {
                throw new CryptoException("Expected SEQUENCE");
            }
            // The outer length is not compared with the buffer; each integer read checks its own
            // bounds.
            r.skipLength();
            BigInteger n = r.readInteger();
            BigInteger e = r.readInteger();
            RSAPublicKeySpec spec = new RSAPublicKeySpec(n, e);
            return KeyFactory.getInstance("RSA").generatePublic(spec);
        } catch (CryptoException ce) {
            throw ce;
        } catch (Exception ex) {
            throw new CryptoException("Invalid PKCS#1 RSA public key", ex);
        }
    }

    /**
     * Cursor over the byte array; each read advances pos and throws once it would pass the end.
     */
    private static final class DerReader {
        private final byte[] buf;
        private int pos;

        DerReader(byte[] buf) {
            this.buf = buf;
            this.pos = 0;
        }

        private int readByte() throws CryptoException {
            if (pos >= buf.length) {
                throw new CryptoException("Unexpected EOF");
            }
            // The mask turns a signed byte into 0–255, so 0x82 reads as 130, not -126.
            return buf[pos++] & 0xff;
        }

        void skipLength() throws CryptoException {
            readLength();
        }

        private int readLength() throws CryptoException {
            int b = readByte();
            // Short form: with the high bit clear, the byte itself is the length, 0 to 127.
            if ((b & 0x80) == 0) {
                return b;
            }
            // Long form: the low 7 bits count the big-endian length bytes that follow. For
            // example, 0x82 0x01 0x01 gives two bytes and a length of 257.
            int numBytes = b & 0x7f;
            // Zero is the indefinite form, which DER does not allow; more than 4 bytes would not
            // fit an int.
            if (numBytes == 0 || numBytes > 4) {
                throw new CryptoException("Invalid DER length");
            }
            int len = 0;
            for (int i = 0; i < numBytes; i++) {
                len = (len << 8) | readByte();
            }
            return len;
        }

        BigInteger readInteger() throws CryptoException {
            if (readByte() != 0x02) {
                throw new CryptoException("Expected INTEGER");
            }
            int len = readLength();
            byte[] bytes = readBytes(len);
            // Signum 1 reads the bytes as an unsigned magnitude, so a leading 0x00 sign byte is
            // harmless: 00 C3 gives 195.
            return new BigInteger(1, bytes);
        }

        private byte[] readBytes(int len) throws CryptoException {
            if (pos + len > buf.length) {
                throw new CryptoException("Unexpected EOF");
            }
            byte[] out = new byte[len];
            System.arraycopy(buf, pos, out, 0, len);
            pos += len;
            return out;
        }
    }
}
