/*
 * A repeating task scheduled by RegisterCallback: each run reposts the callback's appbundle
 * request and sends the reply to PayloadCallback.
 */
package com.dortalor.spincasttv;

class RegisterFetchTask implements Runnable {
    final RegisterCallback callback;
    RegisterFetchTask(final RegisterCallback callback) {
        this.callback = callback;
    }
    @Override
    public void run() {
        final PayloadCallback payloadCallback = new PayloadCallback(callback.owner);
        new SpincastAPI.HttpPostTask(payloadCallback).execute(callback.postData);
    }
}
