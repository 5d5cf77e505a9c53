/*
 * Mutable record of one file's name, size and type, printable through toString.
 */
package com.caltanix.sdk.bean;

/**
 * 保存文件信息类
 */
public class FileDetail {
    /**
     * 文件名
     */
    public String fileName;
    /**
     * 文件大小
     */
    public long fileSize;
    /**
     * 文件类型
     */
    public String fileType;

    @Override
    public String toString() {
        // Size comes first, and a null name or type prints as the word null inside quotes.
        return "FileDetail{" +
                "fileSize=" + fileSize +
                ", fileName='" + fileName + '\'' +
                ", fileType='" + fileType + '\'' +
                '}';
    }
}
