/*
 * Forwards Integer success and failure to its ValidateCallback owner's callback, whose success
 * path needs that callback to be an HttpCallback.
 */
package com.ixritec.machtalk.http;

class UpdatePhoneCallback extends HttpCallback<Integer> {
	final ValidateCallback owner;

	public void forwardSuccess(Integer result)
    {
        ((HttpCallback) owner.callback).onSuccess(result);
    }

	@Override
	public void onFailed(String response) {
		owner.callback.onFailed(response);
	}

	@Override
	public void onSuccess(Integer data) {
		forwardSuccess(data);
	}

	UpdatePhoneCallback(ValidateCallback owner)
	{
		this.owner = owner;
	}
}
