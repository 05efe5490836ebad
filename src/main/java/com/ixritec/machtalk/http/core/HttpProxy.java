/*
 * Routes every HTTP verb to a RequestProcessor that is installed once through init, and fails fast
 * when none is set. The processor lives in a static field, so one init call serves the whole
 * process and the singleton returned by instance(). Before init, post, delete, put and get log an
 * error and report failure to the callback at once with a JSON string carrying code -1000. The two
 * cache-clearing calls simply do nothing in that state.
 */
package com.ixritec.machtalk.http.core;

import android.util.Log;

import com.ixritec.machtalk.util.ErrorCode;

import java.util.HashMap;
import java.util.Map;

public class HttpProxy implements RequestProcessor {

    private final static HttpProxy mInstance = new HttpProxy();
    private Map<String, Object> mParams = null;
    private static RequestProcessor mProcessor = null;
    private static final String TAG = "HttpProxy";

    private void initParams() {
        mParams = new HashMap<>();
    }

    public static HttpProxy instance() {
        return mInstance;
    }

    /**
     * Replaces any earlier processor. Passing null puts the proxy back in the uninitialized state,
     * so later requests fail with -1000.
     */
    public static void init(RequestProcessor processor) {
        mProcessor = processor;
    }

    @Override
    public void post(String url, Map<String, Object> params, ICallback callback) {
        // A null callback is tolerated: the request is dropped, leaving only the log entry written
        // by checkInit.
        if(checkInit() == false) {
            if(callback != null) {
                callback.onFailed(ErrorCode.SDK_NOT_INIT);
            }
            return;
        }

        mProcessor.post(url, params, callback);
    }

    @Override
    public void delete(String url, Map<String, Object> params, ICallback callback) {
        if(checkInit() == false) {
            if(callback != null) {
                callback.onFailed(ErrorCode.SDK_NOT_INIT);
            }
            return;
        }

        mProcessor.delete(url, params, callback);
    }

    @Override
    public void put(String url, Map<String, Object> params, ICallback callback) {
        if(checkInit() == false) {
            if(callback != null) {
                callback.onFailed(ErrorCode.SDK_NOT_INIT);
            }
            return;
        }

        mProcessor.put(url, params, callback);
    }

    @Override
    public void get(String url, Map<String, Object> params, ICallback callback) {
        if(checkInit() == false) {
            if(callback != null) {
                callback.onFailed(ErrorCode.SDK_NOT_INIT);
            }
            return;
        }

        mProcessor.get(url, params, callback);
    }

    private boolean checkInit() {
        if(mProcessor == null) {
            Log.e(TAG, "HttpProxy not init, Please use HttpProxy.init() for initialization");
            return false;
        }

        return true;
    }

    @Override
    public void clearUrlList() {
        if(mProcessor != null) {
            mProcessor.clearUrlList();
        }
    }

    @Override
    public void clearUrlCache(String url) {
        if(mProcessor != null) {
            mProcessor.clearUrlCache(url);
        }
    }
}
