/*
 * Decides where the app opens. It sets up the shared image loader, then looks for SpincastAPI
 * among the running services. When it is found, the activity routes at once by the stored
 * onboarding status. Otherwise it starts the service with a ResultReceiver and routes only after
 * the service reports back. Both routes end by finishing this activity.
 */
package com.dortalor.spincasttv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Starts the device registration service unless it is already running, then
 * opens the onboarding video or the watch screen.
 */
public class StartupActivity extends Activity {

    private StartupActivity activity;

    /**
     * True when the stored payload value for onboardingVideoStatus contains the text Played
     * anywhere in it. A new database helper is created on each call.
     */
    protected static Boolean hasPlayedOnboarding(Context context) {
        SpincastDatabaseHelper mDbHelper = new SpincastDatabaseHelper(context);
        String onBoardingVideoStatus = mDbHelper.getPayloadValue("onboardingVideoStatus");
        return onBoardingVideoStatus.contains("Played");
    }

    /**
     * Matches by fully qualified class name against each entry the ActivityManager lists.
     * Integer.MAX_VALUE puts no cap on how many entries are returned.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup_activity);
        activity = this;

        // Initialised on every launch, before either branch, so the image loader singleton is
        // ready for whichever screen opens next.
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(activity).build();
        ImageLoader.getInstance().init(imageLoaderConfiguration);

        if (isServiceRunning(SpincastAPI.class)) {
            Intent intent;
            // A device that has not played the onboarding video opens it, one that has opens the
            // watch screen; the same branch is repeated in the receiver below.
            if (!hasPlayedOnboarding(activity)) {
                intent = new Intent(activity, OnboardingVideoActivity.class);
            } else {
                intent = new Intent(activity, WatchActivity.class);
            }
            startActivity(intent);
            finish();
        } else {
            // The Handler binds the callback to the main thread this runs on. Result code 1 shows
            // the failure toast and any other code counts as success; the activity finishes in
            // both cases.
            ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 1) {
                        Toast.makeText(activity, "Device Registration Failed Try Again Later", Toast.LENGTH_LONG).show();
                    } else {
                        // Navigates only when this activity is the root of its task. Otherwise it
                        // just finishes and the screen beneath it shows again.
                        if (isTaskRoot()) {
                            Intent intent;
                            if (!hasPlayedOnboarding(activity)) {
                                intent = new Intent(activity, OnboardingVideoActivity.class);
                            } else {
                                intent = new Intent(activity, WatchActivity.class);
                            }
                            startActivity(intent);
                        }
                    }
                    finish();
                }
            };
            // The service gets the receiver under the extra key resultReceiver. In this branch
            // nothing is routed until it sends a result.
            Intent api_intent = new Intent(activity, SpincastAPI.class);
            api_intent.putExtra("resultReceiver", resultReceiver);
            activity.startService(api_intent);
        }
    }

}
