/*
 * Second step of verifyThenUpdatePhone: after the password change succeeds, it reports the hashed
 * new password to the caller and then calls updatePhone with the stored telephone and code. A
 * failed password change goes to the caller's onFailed, and updatePhone is never sent.
 */
package com.ixritec.machtalk.http;

import com.ixritec.machtalk.http.core.ICallback;

class ValidateCallback extends HttpCallback<Integer> {

    final ICallback callback;
    final String newPassword;
    final ICallback onFailCallback;
    final String telephone;

    final RequestManager2 manager;

    ValidateCallback(RequestManager2 manager, ICallback callback, String newPassword, ICallback onFailCallback, String telephone, String valCode) {
        this.manager = manager;
        this.callback = callback;
        this.newPassword = newPassword;
        this.onFailCallback = onFailCallback;
        this.telephone = telephone;
        this.valCode = valCode;
    }

    /**
     * Success is reported before updatePhone is even sent. callback must be an HttpCallback.
     */
    public void handleResult(Integer data) {
        ((HttpCallback)callback).onSuccess((Object) newPassword);
        manager.updatePhone(telephone, valCode, new UpdatePhoneCallback(this));
    }

    @Override
    public void onFailed(String errMsg) {
        callback.onFailed(errMsg);
    }

    @Override
    public void onSuccess(Integer o) {
        handleResult(o);
    }

    /**
     * Holds the verification code that updatePhone sends in handleResult. It is assigned in the
     * constructor.
     */
    final String valCode;
}
