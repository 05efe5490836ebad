/*
 * Second step of verifyThenUpdatePhoneForApp: once the password change succeeds, it gives the
 * caller the hashed new password and then starts updatePhoneForApp with the saved phone, code and
 * appId. A failed password change goes to the caller's onFailed, and no phone update is made.
 */
package com.ixritec.machtalk.http;

import com.ixritec.machtalk.http.core.ICallback;

class ValidateAndBindCallback extends HttpCallback<Integer> {
    final ICallback callback;
    final String newPassword;
    final ICallback onFailCallback;
    final String appId;
    final String valCode;
    final String telephone;
    final RequestManager2 manager;

    ValidateAndBindCallback(RequestManager2 manager, ICallback callback, String newPassword, ICallback onFailCallback, String telephone, String valCode, String appId) {
        this.manager = manager;
        this.callback = callback;
        this.newPassword = newPassword;
        this.onFailCallback = onFailCallback;
        this.telephone = telephone;
        this.valCode = valCode;
        this.appId = appId;
    }

    /**
     * The caller is told first, then the phone update is sent. callback must be an HttpCallback
     * for the cast to succeed.
     */
    public void handleResult(Integer data) {
        ((HttpCallback)callback).onSuccess((Object) newPassword);
        manager.updatePhoneForApp(telephone, valCode, appId, new UpdatePhoneForAppCallback(this));
    }

    @Override
    public void onFailed(String errMsg) {
        callback.onFailed(errMsg);
    }

    @Override
    public void onSuccess(Integer o) {
        handleResult(o);
    }
}
