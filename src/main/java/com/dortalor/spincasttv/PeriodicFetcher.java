/*
 * A repeating task for the service's scheduler: each run posts the stored URL and JSON body pair
 * and sends the reply to PayloadCallback.
 */
package com.dortalor.spincasttv;

class PeriodicFetcher implements Runnable {
    final String[] postData;
    final SpincastAPI owner;
    PeriodicFetcher(final SpincastAPI owner, final String[] postData) {
        this.owner = owner;
        this.postData = postData;
    }
    @Override
    public void run() {
        final PayloadCallback payloadCallback = new PayloadCallback(owner);
        new SpincastAPI.HttpPostTask(payloadCallback).execute(postData);
    }
}
