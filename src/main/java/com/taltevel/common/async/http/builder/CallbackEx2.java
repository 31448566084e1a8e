/*
 * Same flow as CallbackEx1, but the background step returns an O value that reaches onSuccess
 * together with the response. If the background step throws, onSuccess is skipped and
 * onExceptionWhenInBackground runs on the main thread. Failed responses go to onFail immediately.
 */
package com.taltevel.common.async.http.builder;

import com.taltevel.common.async.LocalAsync;

abstract public class CallbackEx2<I, O> implements Callback<I> {

	public abstract void onSuccess(final IResponse<I> response, final O data);

	public abstract O doInBackgroundAfterNetwork(final IResponse<I> response);

	public abstract void onFail(final IResponse<I> response);

	public void onExceptionWhenInBackground(final IResponse<I> response,Exception ex){

	}

	public void onResponse(final IResponse<I> response) {
		if (response.isSuccess()) {
			LocalAsync.start(new LocalAsync.CallbackResultRunnableWithExpt<O>() {
				@Override
				public void onResult(O data) {
					onSuccess(response, data);
				}

				@Override
				public O doInBackground() {
					return doInBackgroundAfterNetwork(response);
				}

				@Override
				public void onException(Exception ex){
					onExceptionWhenInBackground(response,ex);
				}

			});
		} else {
			onFail(response);
		}
	}
}
