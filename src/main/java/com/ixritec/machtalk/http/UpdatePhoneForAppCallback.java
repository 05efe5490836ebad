/*
 * Relays Integer results and failures to its ValidateAndBindCallback owner's callback, which must
 * be an HttpCallback because success goes through a cast.
 */
package com.ixritec.machtalk.http;

class UpdatePhoneForAppCallback extends HttpCallback<Integer> {
	final ValidateAndBindCallback owner;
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

	UpdatePhoneForAppCallback(ValidateAndBindCallback owner)
	{
		this.owner = owner;
	}
}
