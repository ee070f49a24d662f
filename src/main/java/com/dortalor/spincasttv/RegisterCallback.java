/*
 * Handles the registerdevice reply. It stores the returned registration id, reloads it into the
 * service's shared fields and starts the repeating bundle fetch. It runs on the main thread
 * through HttpPostTask.onPostExecute. It keeps the scheduler and the appbundle request built in
 * onStartCommand so that RegisterFetchTask can reuse them. Any exception, such as a null reply or
 * a missing deviceRegistrationId key, sends code 1 and stops the service.
 */
package com.dortalor.spincasttv;

import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class RegisterCallback implements SpincastAPI.HttpPostTask.ResponseListener {
    final ScheduledExecutorService scheduledExecutorService;
    final String[] postData;
    final SpincastAPI owner;

    RegisterCallback(final SpincastAPI owner, final ScheduledExecutorService scheduledExecutorService, final String[] postData) {
        this.owner = owner;
        this.scheduledExecutorService = scheduledExecutorService;
        this.postData = postData;
    }

    @Override
    public void onResponse(String response) {
        Log.i("SpincastAPI", "registerDevice deviceRegistrationId " + response);
        SpincastDatabaseHelper mDbHelper = new SpincastDatabaseHelper(owner.appContext);

        try {
            JSONObject tDeviceRegistered = new JSONObject(response);
            mDbHelper.upsertPayloadData("deviceRegistrationId", tDeviceRegistered.getString("deviceRegistrationId"));
            owner.deviceRegistrationId = owner.loadDeviceRegistrationId(owner.appContext);
            // Only a stored id of exactly 36 characters marks the device registered, and the fetch
            // below is scheduled either way.
            if (owner.deviceRegistrationId.length() == 36) {
                owner.deviceRegistered = true;
            }
            if (owner.periodicFetch != null) {
                owner.periodicFetch.cancel(false);
            }
            // A delay of 0 fetches the bundle at once and then every 2 hours; cancelling first
            // leaves a single repeating fetch scheduled.
            owner.periodicFetch = scheduledExecutorService.scheduleAtFixedRate(new RegisterFetchTask(this), 0, 2, TimeUnit.HOURS);
        } catch (Exception e) {
            Log.e("SpincastAPI", "registerDevice Error " + e.toString());
            if (owner.resultReceiver != null) {
                Bundle data = new Bundle();
                // Code 1 reports the failure. Success sends nothing here, and PayloadTask sends 0
                // once the first bundle is parsed.
                owner.resultReceiver.send(1, data);
            }
            // Stopping the service shuts down the executor in its onDestroy.
            owner.stopSelf();
        }
    }
}
