/*
 * Transport contract behind HttpProxy: four HTTP verbs, each taking a URL, a parameter map and a
 * result callback, plus hooks that clear cached URLs.
 */
package com.ixritec.machtalk.http.core;

import java.util.Map;

public interface RequestProcessor {
    void post(String url, Map<String, Object> params, ICallback callback);
    void delete(String url, Map<String, Object> params, ICallback callback);
    void put(String url, Map<String, Object> params, ICallback callback);
    void get(String url, Map<String, Object> params, ICallback callback);
    void clearUrlList();
    void clearUrlCache(String url);
}
