package com.dortalor.spincasttv;

/**
 * Scheduled job that posts the prebuilt appbundle request on each run.
 */
class PeriodicFetcher implements Runnable {
    final String[] postData2;
    final SpincastAPI owner;
    PeriodicFetcher(final SpincastAPI owner, final String[] postData2) {
        this.owner = owner;
        this.postData2 = postData2;
    }
    @Override
    public void run() {
        // HttpPostTask runs the request and calls the listener on the main thread, so running this
        // from a pool thread needs no Looper.
        final PayloadCallback fetchOmdbCallback = new PayloadCallback(owner);
        new SpincastAPI.HttpPostTask(fetchOmdbCallback).execute(postData2);
    }
}
