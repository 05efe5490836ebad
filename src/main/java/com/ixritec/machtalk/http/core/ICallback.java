/*
 * Receives a request's outcome, either as a result string on success or failure, or as a
 * FileDownload.
 */
package com.ixritec.machtalk.http.core;

public interface ICallback {
    void onSuccess(String result);
    void onFailed(String result);
    void onSuccess(FileDownload result);
}
