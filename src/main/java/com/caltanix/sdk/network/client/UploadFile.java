/*
 * Holds one multipart file part: the bytes, file name, MIME type and form field name.
 */
package com.caltanix.sdk.network.client;

/**
 * Multipart 文件字段。
 */
public final class UploadFile {
    /** 文件字节。 */
    public final byte[] data;
    /** 文件名。 */
    public final String fileName;
    /** MIME 类型，例如 {@code image/png} / {@code application/octet-stream}。 */
    public final String mimeType;
    /** 表单字段名，默认 {@code file}。 */
    public final String fieldName;

    public UploadFile(byte[] data, String fileName, String mimeType, String fieldName) {
        // The array reference is stored as passed, so later changes to the caller's array show
        // through.
        this.data = data;
        this.fileName = fileName;
        this.mimeType = mimeType;
        // A null field name falls back to "file", the same default the three-argument constructor
        // passes.
        this.fieldName = fieldName == null ? "file" : fieldName;
    }

    public UploadFile(byte[] data, String fileName, String mimeType) {
        this(data, fileName, mimeType, "file");
    }
}
