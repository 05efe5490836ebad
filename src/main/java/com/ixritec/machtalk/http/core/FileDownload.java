/*
 * A downloaded file as OKHttpProcessor hands it over: its name, its size and the still open body
 * stream, which the receiver reads and closes.
 */
package com.ixritec.machtalk.http.core;

import java.io.InputStream;

public class FileDownload {
    private String fileName;
    private long fileSize;
    private InputStream inputStream;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
