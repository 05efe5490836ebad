/*
 * Forwards Integer success and failure to its ValidateCallback owner's callback, whose success
 * path needs that callback to be an HttpCallback.
 */
package com.ixritec.machtalk.http;

class IntegerCallbackOf8 extends HttpCallback<Integer> {
	final ValidateCallback owner;

	public void forwardSuccess(Integer onresult)
    {
        ((HttpCallback) owner.callback).onSuccess(onresult);
    }

	@Override
	public void onFailed(String response) {
		owner.callback.onFailed(response);
	}

	@Override
	public void onSuccess(Integer data) {
		forwardSuccess(data);
	}

	IntegerCallbackOf8(ValidateCallback owner)
	{
		this.owner = owner;
	}
}
