/*
 * Splits a response by success. A successful one runs doInBackgroundAfterNetwork on a LocalAsync
 * pool thread, then onSuccess on the main thread, or onExceptionWhenInBackground there if the
 * background step threw. A failed one goes straight to onFail on the thread calling onResponse.
 */
package com.taltevel.common.async.http.builder;

import com.taltevel.common.async.LocalAsync;

public abstract class CallbackEx1<T> implements Callback<T> {

    public abstract void onSuccess(final IResponse<T> response);

    public abstract void doInBackgroundAfterNetwork(final IResponse<T> response);

    public abstract void onFail(final IResponse<T> response);

    /**
     * Empty by default, so background exceptions are dropped unless overridden.
     */
    public void onExceptionWhenInBackground(final IResponse<T> response,Exception ex){

    }

    public void onResponse(final IResponse<T> response) {
        if (response.isSuccess()) {
            LocalAsync.start(new LocalAsync.CallbackRunnableWithExpt() {
                @Override
                public void onCompleted() {
                    onSuccess(response);
                }

                @Override
                public void doInBackground() {
                    doInBackgroundAfterNetwork(response);
                }

                @Override
                public void onException(Exception ex) {
                    onExceptionWhenInBackground(response,ex);
                }
            });
        } else {
            onFail(response);
        }
    }
}
