/*
 * Relays Integer results and failures to its ValidateAndBindCallback owner's callback, which must
 * be an HttpCallback because success goes through a cast.
 */
package com.ixritec.machtalk.http;

class IntegerCallbackOf11 extends HttpCallback<Integer> {
	final ValidateAndBindCallback owner;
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

	IntegerCallbackOf11(ValidateAndBindCallback owner)
	{
		this.owner = owner;
	}
}
