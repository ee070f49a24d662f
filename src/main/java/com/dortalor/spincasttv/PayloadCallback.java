/*
 * Receives the appbundle reply on the main thread and hands it, null if the post failed, to
 * PayloadTask for background parsing.
 */
package com.dortalor.spincasttv;

import android.util.Log;

class PayloadCallback implements SpincastAPI.HttpPostTask.ResponseListener {
    final SpincastAPI owner;
    PayloadCallback(final SpincastAPI owner) {this.owner = owner;}
    @Override
    public void onResponse(final String response) {
        Log.i("SpincastAPI", "onFinished " + response);

        new SpincastAPI.PayloadTask(owner.appContext).execute(response);
    }
}
