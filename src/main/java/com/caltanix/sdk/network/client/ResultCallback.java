package com.caltanix.sdk.network.client;

/**
 * The answer to a payment server request, on the main thread.
 */
public interface ResultCallback<T> {
    void onSuccess(T t);

    void onFailure(NetworkError ne);
}
