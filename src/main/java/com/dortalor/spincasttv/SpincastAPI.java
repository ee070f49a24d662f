/*
 * Registers the device with a remote API, then repeatedly downloads the content bundle and writes
 * it through SpincastDatabaseHelper, notifying content observers after each table changes.
 * onCreate builds the query string and loads a saved registration id. onStartCommand either
 * reports a loaded payload, registers the device, or schedules the bundle fetch, which
 * RegisterCallback, PeriodicFetcher and PayloadCallback carry on. Every request goes through
 * HttpPostTask, whose listener runs on the main thread and starts a background task to parse the
 * reply. The flags, id and query string are static, so the static fetch and report helpers send
 * what the running service last set.
 */
package com.dortalor.spincasttv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpincastAPI extends Service {

    /**
     * The service itself, set in onCreate; callbacks use it to open the database and to start
     * parse tasks.
     */
    public Context appContext;
    public static String brandAppId = "YOUR_BRAND_APP_ID";
    public static String apiBaseUrl = "https://widgets.example/appapi/v1/";
    public static String queryString;
    /**
     * Reset to false in onCreate and set to true when a PayloadTask finishes; while it is true,
     * onStartCommand only sends code 0 and posts nothing.
     */
    public static Boolean payloadLoaded;
    /**
     * Static, so RegisterCallback and the static helpers see whatever the latest onCreate or
     * registration left.
     */
    public static Boolean deviceRegistered;
    /**
     * Null until onCreate first runs, then the stored id, which may be empty.
     */
    public static String deviceRegistrationId;
    /**
     * Holds the receiver from the most recent start intent that carried one. It gets code 0 when a
     * payload is ready or the registered path runs, and code 1 when registration fails.
     */
    static ResultReceiver resultReceiver;
    /**
     * One pool serves every start of this service and is shut down in onDestroy; the periodic
     * fetch scheduled last replaces any before it.
     */
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Handle of the current repeating fetch; whoever schedules a new one cancels this first, so at
     * most one stays scheduled.
     */
    ScheduledFuture<?> periodicFetch;

    /**
     * Posts the id, brand and query string to the adtimeline endpoint. The local listener class
     * captures the context and, on the main thread, passes the reply (null on failure) to
     * AdTimelineTask so that parsing happens off that thread.
     */
    protected static void fetchAdTimeline(final Context context) {
        String url = apiBaseUrl + "adtimeline";
        JSONObject json = null;
        try {
            json = new JSONObject("{}");
            // Android's JSONObject.put removes the key when the value is null, so before onCreate
            // has set these fields the body carries only brand_app_id.
            json.put("device_registration_id", deviceRegistrationId);
            json.put("brand_app_id", brandAppId);
            json.put("query_string", queryString);
        } catch (final JSONException e) {
            Log.i("SpincastAPI", "jsonPost " + e.toString());
        }

        String[] postData = {url, json.toString()};
        class AdTimelineCallback implements SpincastAPI.HttpPostTask.ResponseListener {
            @Override
            public void onResponse(String response) {
                Log.i("SpincastAPI", "getAdTimeline " + response);
                new AdTimelineTask(context).execute(response);
            }
        }

        final AdTimelineCallback callback = new AdTimelineCallback();
        new HttpPostTask(callback).execute(postData);
    }

    /**
     * Callers call length() on the result, so the helper's value for this key is expected to be a
     * non-null string.
     */
    protected static String loadDeviceRegistrationId(Context context){
        SpincastDatabaseHelper mDbHelper = new SpincastDatabaseHelper(context);
        return mDbHelper.getPayloadValue("deviceRegistrationId");
    }

    /**
     * Follows the same flow as fetchAdTimeline against the favorites endpoint, ending in
     * FavoritesTask and parseFavoritesJson.
     */
    protected static void fetchFavorites(final Context context) {
        String url = apiBaseUrl + "favorites";
        JSONObject json = null;
        try {
            json = new JSONObject("{}");
            json.put("device_registration_id", deviceRegistrationId);
            json.put("brand_app_id", brandAppId);
            json.put("query_string", queryString);
        } catch (final JSONException e) {
            Log.i("SpincastAPI", "jsonPost " + e.toString());
        }

        String[] postData = {url, json.toString()};
        class FavoritesCallback implements SpincastAPI.HttpPostTask.ResponseListener {
            @Override
            public void onResponse(String response) {
                Log.i("SpincastAPI", "getFavorites " + response);
                new FavoritesTask(context).execute(response);
            }
        }

        final FavoritesCallback callback = new FavoritesCallback();
        new HttpPostTask(callback).execute(postData);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("SpincastAPI", "onCreate");


        // The order matters. The shared flags are reset first, so a restarted process begins
        // unregistered and unloaded. queryString is built before any request body is made from it,
        // and only then is the stored id loaded over the empty default.
        appContext = this;
        payloadLoaded = false;
        deviceRegistered = false;
        deviceRegistrationId = "";
        buildQueryString(this);
        deviceRegistrationId = loadDeviceRegistrationId(appContext);
        // An id of exactly 36 characters counts as registered; a shorter or empty stored id makes
        // onStartCommand register the device again.
        if (deviceRegistrationId.length() == 36) {
            deviceRegistered = true;
        }

        Log.i("SpincastAPI", "queryString " + queryString);
        Log.i("SpincastAPI", "onCreate done");
    }

    /**
     * Each value has its spaces removed and is appended without URL encoding. For a model of
     * "Smart TV 4K" the string gains "deviceModel=SmartTV4K&". The result always ends with
     * "appVer=5.0.20&", trailing ampersand included.
     */
    private void buildQueryString(Context context) {
        String countryCode = "";
        String oem = "";
        String deviceId = "";
        String deviceBrand = "";
        String deviceModel = "";

        try {
            countryCode = context.getResources().getConfiguration().locale.getCountry().replaceAll(" ", "").trim();
            oem = Build.MANUFACTURER.replaceAll(" ", "").trim();
            deviceBrand = Build.BRAND.replaceAll(" ", "").trim();
            deviceModel = Build.MODEL.replaceAll(" ", "").trim();

            // Falls back to the Wi-Fi MAC and then ANDROID_ID when SERIAL is null or the platform's
            // fixed unknown marker, and the MAC its fixed placeholder. An exception at any step
            // leaves the remaining fields at "", and the query is still built.
            if (Build.SERIAL != null && !Build.SERIAL.equals(Build.UNKNOWN)) {
                deviceId = Build.SERIAL.replaceAll(" ", "").trim();
            } else {
                //GET deviceId from MAC
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                String mac = info.getMacAddress();

                if (mac != null && !mac.equals("02:00:00:00:00:00")) {
                    // Stripping the colons turns six colon-separated pairs into a twelve-character
                    // id.
                    deviceId = mac.replaceAll(":", "").trim();
                } else {
                    //GET deviceId from Android ID
                    String ANDROID_ID = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    // Colons, hyphens and spaces are all removed, so only the identifier's
                    // remaining characters form deviceId.
                    deviceId = ANDROID_ID.replaceAll(":", "").replaceAll("-", "").replaceAll(" ", "").trim();
                }
            }
        } catch (Exception e) {
            Log.e("SpincastAPI", "Error getting DeviceId " + e.toString());
        }
        Log.i("SpincastAPI", "Country " + countryCode);
        Log.i("SpincastAPI", "Manufacturer " + oem);
        Log.i("SpincastAPI", "Brand " + deviceBrand);
        Log.i("SpincastAPI", "Model " + deviceModel);
        Log.i("SpincastAPI", "DeviceId " + deviceId);

        // Rebuilt from scratch on each call, with the fields always in this order: countryCode,
        // OEM, deviceId, deviceBrand, deviceModel, appVer.
        queryString = "?";
        queryString += "countryCode=" + countryCode + "&";
        queryString += "OEM=" + oem + "&";
        queryString += "deviceId=" + deviceId + "&";
        queryString += "deviceBrand=" + deviceBrand + "&";
        queryString += "deviceModel=" + deviceModel + "&";
        queryString += "appVer=5.0.20&";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow cancels the repeating fetch. HttpPostTasks already handed to AsyncTask do
        // not run on this pool and are not affected.
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
        }
        Log.i("SpincastAPI", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent iIntent, int iFlags, int iStartId) {
        super.onStartCommand(iIntent, iFlags, iStartId);
        Log.i("SpincastAPI", "onStartCommand queryString " + queryString);
        // START_STICKY below lets the system restart the service with a null intent, hence this
        // check; such a restart keeps the previous resultReceiver.
        if(iIntent != null) {
            if (iIntent.hasExtra("resultReceiver")) {
                resultReceiver = iIntent.getParcelableExtra("resultReceiver");
                }
        }

        // payloadLoaded lives in a static field, and each onCreate sets it to false, so a
        // recreated service fetches again.
        if (payloadLoaded) {
            if (resultReceiver != null) {
                Bundle data = new Bundle();
                resultReceiver.send(0, data);
            }
        }
        else {
            // The pool is made on the first start that has not loaded the payload yet; later
            // starts reuse it.
            if (scheduledExecutorService == null) {
                scheduledExecutorService = Executors.newScheduledThreadPool(5);
            }

            String url = apiBaseUrl + "appbundle";
            JSONObject json = null;
            try {
                json = new JSONObject("{}");
                json.put("device_registration_id", deviceRegistrationId);
                json.put("brand_app_id", brandAppId);
                json.put("query_string", queryString);
            } catch (final JSONException e) {
                Log.i("SpincastAPI", "jsonPost " + e.toString());
            }

            // This body fixes deviceRegistrationId as it stands now. RegisterFetchTask later
            // reposts this same array, so those posts carry the id from before registration.
            String[] postData = {url, json.toString()};

            url = apiBaseUrl + "registerdevice";
            json = null;
            try {
                json = new JSONObject("{}");
                json.put("brand_app_id", brandAppId);
                json.put("query_string", queryString);
            } catch (final JSONException e) {
                Log.i("SpincastAPI", "jsonPost " + e.toString());
            }

            // The registration body has no device id, only the brand and query string.
            String[] registerPostData = {url, json.toString()};

            // If the device is unregistered, it registers first and RegisterCallback schedules the
            // bundle fetch with no delay. If it is registered, the fetch is scheduled here to
            // start after 2 minutes and repeat every 120, and favorites and the ad timeline are
            // fetched at once.
            if (!deviceRegistered) {
                final RegisterCallback callback = new RegisterCallback(this, scheduledExecutorService, postData);
                new HttpPostTask(callback).execute(registerPostData);
                Log.i("SpincastAPI", "registerDevice url " + url);
            } else {
                PeriodicFetcher periodicFetcher = new PeriodicFetcher(this, postData);
                if (periodicFetch != null) {
                    periodicFetch.cancel(false);
                }
                // The first PeriodicFetcher run comes 2 minutes after this start, so the bundle is
                // not refreshed right away on this path.
                periodicFetch = scheduledExecutorService.scheduleAtFixedRate(periodicFetcher, 2, 120, TimeUnit.MINUTES);

                fetchFavorites(appContext);

                fetchAdTimeline(appContext);

                if (resultReceiver != null) {
                    Bundle data = new Bundle();
                    // On this path code 0 goes out before any bundle has been fetched; PayloadTask
                    // sends 0 again once one is parsed.
                    resultReceiver.send(0, data);
                }
            }
        }
        // Asks the system to recreate the service after it is killed, which reruns onCreate and
        // resets the static flags.
        return START_STICKY;
    }

    /**
     * Parses the bundle reply off the main thread, then on the main thread marks the payload
     * loaded and sends code 0.
     */
    static class PayloadTask extends AsyncTask<String, Void, Void> {

        /**
         * A weak reference, so a queued task does not keep the service alive; if the reference is
         * cleared, parsePayload receives null as its context.
         */
        private WeakReference<Context> contextRef;

        public PayloadTask(Context context){
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... params) {
            String response = params[0];
            parsePayload(contextRef.get(), response);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // This is set even when the reply was null or failed to parse. Later starts then skip
            // the fetch setup and only report code 0, while the repeating fetch already scheduled
            // keeps running.
            payloadLoaded=true;
            Log.i("apiParsePayload", "payloadAsyncUpdateCompleted " + payloadLoaded.toString());
            if (resultReceiver != null) {
                Bundle data = new Bundle();
                resultReceiver.send(0, data);
            }
        }
    }

    /**
     * Has no onPostExecute, so completion shows only through the content observer notification
     * that parseAdTimelineJson sends.
     */
    private static class AdTimelineTask extends AsyncTask<String, Void, Void> {

        private WeakReference<Context> contextRef;

        public AdTimelineTask(Context context){
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... params) {
            String response = params[0];
            parseAdTimelineJson(contextRef.get(), response);

            return null;
        }
    }

    /**
     * Like AdTimelineTask, it reports completion only through parseFavoritesJson's observer
     * notification.
     */
    private static class FavoritesTask extends AsyncTask<String, Void, Void> {

        private WeakReference<Context> contextRef;

        public FavoritesTask(Context context){
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... params) {
            String response = params[0];
            parseFavoritesJson(contextRef.get(), response);
            return null;
        }
    }

    /**
     * Upserts each entry by video_id, then deletes stored rows whose id no longer appears.
     * Observers are notified even when parsing fails, but not for a null reply.
     */
    private static void parseAdTimelineJson(Context context, String adTimelineJson) {

        // A failed post hands on a null reply, which leaves the stored rows as they are.
        if (adTimelineJson == null) {
            return;
        }
        Log.i("parseAdTimelineJSON", adTimelineJson);
        SpincastDatabaseHelper mDbHelper = new SpincastDatabaseHelper(context);

        try {
            // Each element must hold all seven keys that getString reads. A missing key throws, so
            // elements before it stay upserted and the pruning pass below is skipped.
            JSONArray jsonArray = new JSONArray(adTimelineJson);

            for (int i = 0; i < jsonArray.length(); i++) {
                mDbHelper.upsertAdTimelineIndex(
                        jsonArray.getJSONObject(i).getString("video_id"),
                        jsonArray.getJSONObject(i).getString("video_title"),
                        jsonArray.getJSONObject(i).getString("video_subtitle"),
                        jsonArray.getJSONObject(i).getString("video_thumb"),
                        jsonArray.getJSONObject(i).getString("video_asset"),
                        jsonArray.getJSONObject(i).getString("video_cta"),
                        jsonArray.getJSONObject(i).getString("updated_at")
                );
            }

            /*delete videos if not in new response*/
            ArrayList<String> dbVideoIds = mDbHelper.getAdTimelineVideoIds();

            // Pruning tests the raw reply text, so a stored id survives if it occurs anywhere in
            // it, in any field. With an empty array reply nothing is upserted, and every stored id
            // that is not a substring of "[]" is deleted.
            for (int i = 0; i < dbVideoIds.size(); i++) {
                if(!adTimelineJson.contains(dbVideoIds.get(i))){
                    Log.i("SpincastAPI", "adtimeline_index does not contain video_id " + dbVideoIds.get(i));
                    mDbHelper.deleteAdTimelineIndex(dbVideoIds.get(i));
                }
            }

        } catch (JSONException ex) {
            Log.e("JSON Parser!", "Error parsing data " + ex.toString());
        }
        // Notify the context about the change
        context.getContentResolver().notifyChange(Uri.parse("content://com.dortalor.spincasttv/spincast_tv/adtimeline_index"), null);
    }

    /**
     * Follows the same upsert-then-prune flow as parseAdTimelineJson on the favorites table, with
     * the same seven required keys per element.
     */
    private static void parseFavoritesJson(Context context, String favoritesJson) {
        // A failed post hands on a null reply, which leaves the stored rows as they are.
        if (favoritesJson == null) {
            return;
        }
        Log.i("parseFavoritesJSON", favoritesJson);
        SpincastDatabaseHelper mDbHelper = new SpincastDatabaseHelper(context);

        try {
            JSONArray jsonArray = new JSONArray(favoritesJson);

            for (int i = 0; i < jsonArray.length(); i++) {
                mDbHelper.upsertFavoritesIndex(
                        jsonArray.getJSONObject(i).getString("video_id"),
                        jsonArray.getJSONObject(i).getString("video_title"),
                        jsonArray.getJSONObject(i).getString("video_subtitle"),
                        jsonArray.getJSONObject(i).getString("video_thumb"),
                        jsonArray.getJSONObject(i).getString("video_asset"),
                        jsonArray.getJSONObject(i).getString("video_cta"),
                        jsonArray.getJSONObject(i).getString("updated_at")
                );
            }

            /*delete videos if not in new response*/
            ArrayList<String> dbVideoIds = mDbHelper.getFavoriteVideoIds();

            // As with the ad timeline, a stored id is kept if its text appears anywhere in the raw
            // favorites reply.
            for (int i = 0; i < dbVideoIds.size(); i++) {
                if(!favoritesJson.contains(dbVideoIds.get(i))){
                    Log.i("SpincastAPI", "favorites_index does not contain video_id " + dbVideoIds.get(i));
                    mDbHelper.deleteFavoritesIndex(dbVideoIds.get(i));
                }
            }

        } catch (JSONException ex) {
            Log.e("JSON Parser!", "Error parsing data " + ex.toString());
        }
        // Notify the context about the change
        context.getContentResolver().notifyChange(Uri.parse("content://com.dortalor.spincasttv/spincast_tv/favorites_index"), null);
    }

    /**
     * Expects an object with a data array and a cdn_url_prefix. Its only caller is parsePayload,
     * which passes text read with getString, so the input here is never null.
     */
    private static void parseListNewJson(Context context, String listNewJson) {
        String thumbSubFolder = "thumb/";
        String thumbPrepend = "video_thumb";
        String thumbAppend = "video_400x225_thumb";

        Log.i("parseListNewJSON", listNewJson);
        SpincastDatabaseHelper mDbHelper = new SpincastDatabaseHelper(context);

        try {
            JSONObject jsonObject = new JSONObject(listNewJson);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            String cdnUrlPrefix = jsonObject.getString("cdn_url_prefix");
            for (int i = 0; i < jsonArray.length(); i++) {
                // The thumbnail URL is the prefix, then thumb/, then the image name with every
                // video_thumb replaced. For example, prefix "P/" and image "x_video_thumb.png"
                // give "P/thumb/x_video_400x225_thumb.png". The entry's id is stored twice, in the
                // first and fifth arguments.
                mDbHelper.upsertListNewIndex(
                        jsonArray.getJSONObject(i).getString("id"),
                        jsonArray.getJSONObject(i).getString("title"),
                        jsonArray.getJSONObject(i).getString("subtitle"),
                        cdnUrlPrefix + thumbSubFolder + jsonArray.getJSONObject(i).getString("horizontal_screen_image_storage_id_string").replace(thumbPrepend, thumbAppend),
                        jsonArray.getJSONObject(i).getString("id"),
                        jsonArray.getJSONObject(i).getString("updated_at")
                );
            }

            /*delete videos if not in new response*/
            ArrayList<String> dbVideoIds = mDbHelper.getListNewVideoIds();

            // A failure in the upsert loop skips this pass, so stored rows are deleted only after
            // every entry has been written.
            for (int i = 0; i < dbVideoIds.size(); i++) {
                if(!listNewJson.contains(dbVideoIds.get(i))){
                    Log.i("SpincastAPI", "listnew_index does not contain video_id " + dbVideoIds.get(i));
                    mDbHelper.deleteListNewIndex(dbVideoIds.get(i));
                }
            }

        } catch (JSONException ex) {
            Log.e("JSON Parser!", "Error parsing data " + ex.toString());
        }
        // Notify the context about the change
        context.getContentResolver().notifyChange(Uri.parse("content://com.dortalor.spincasttv/spincast_tv/listnew_index"), null);
    }

    /**
     * Matches parseListNewJson except for the popular table's upsert, lookup and delete calls and
     * the notified URI.
     */
    private static void parseListPopularJson(Context context, String listPopularJson) {
        String thumbSubFolder = "thumb/";
        String thumbPrepend = "video_thumb";
        String thumbAppend = "video_400x225_thumb";

        Log.i("parseListPopularJSON", listPopularJson);
        SpincastDatabaseHelper mDbHelper = new SpincastDatabaseHelper(context);

        try {
            JSONObject jsonObject = new JSONObject(listPopularJson);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            String cdnUrlPrefix = jsonObject.getString("cdn_url_prefix");
            for (int i = 0; i < jsonArray.length(); i++) {
                mDbHelper.upsertListPopularIndex(
                        jsonArray.getJSONObject(i).getString("id"),
                        jsonArray.getJSONObject(i).getString("title"),
                        jsonArray.getJSONObject(i).getString("subtitle"),
                        cdnUrlPrefix + thumbSubFolder + jsonArray.getJSONObject(i).getString("horizontal_screen_image_storage_id_string").replace(thumbPrepend, thumbAppend),
                        jsonArray.getJSONObject(i).getString("id"),
                        jsonArray.getJSONObject(i).getString("updated_at")
                );
            }

            /*delete videos if not in new response*/
            ArrayList<String> dbVideoIds = mDbHelper.getListPopularVideoIds();

            for (int i = 0; i < dbVideoIds.size(); i++) {
                if(!listPopularJson.contains(dbVideoIds.get(i))){
                    Log.i("SpincastAPI", "listpopular_index does not contain video_id " + dbVideoIds.get(i));
                    mDbHelper.deleteListPopularIndex(dbVideoIds.get(i));
                }
            }

        } catch (JSONException ex) {
            Log.e("JSON Parser!", "Error parsing data " + ex.toString());
        }
        // Notify the context about the change
        context.getContentResolver().notifyChange(Uri.parse("content://com.dortalor.spincasttv/spincast_tv/listpopular_index"), null);
    }

    /**
     * Expects a data array and a cdn_url_prefix. Each channel is stored under its own id, with its
     * first asset's id as the playable id.
     */
    private static void parseLiveChannelJson(Context context, String liveChannelJson) {
        String livechannelSubFolder = "graphic/";

        Log.i("parseLiveChannelJSON", liveChannelJson);
        SpincastDatabaseHelper mDbHelper = new SpincastDatabaseHelper(context);

        try {
            JSONObject jsonObject = new JSONObject(liveChannelJson);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            String cdnUrlPrefix = jsonObject.getString("cdn_url_prefix");

            for (int i = 0; i < jsonArray.length(); i++) {
                // assets is read as text and parsed again; getString on an array value returns its
                // JSON form.
                String assets = jsonArray.getJSONObject(i).getString("assets");
                JSONArray assetsArray = new JSONArray(assets);

                // Channels with no assets are not upserted. The image path gets the graphic/
                // folder and, unlike the video lists, no thumbnail renaming.
                if(assetsArray.length() != 0) {
                    mDbHelper.upsertLiveChannelIndex(
                            jsonArray.getJSONObject(i).getString("id"),
                            jsonArray.getJSONObject(i).getString("title"),
                            jsonArray.getJSONObject(i).getString("subtitle"),
                            cdnUrlPrefix + livechannelSubFolder + jsonArray.getJSONObject(i).getString("horizontal_screen_image_storage_id_string"),
                            assetsArray.getJSONObject(0).getString("id"),
                            jsonArray.getJSONObject(i).getString("updated_at")
                    );
                }
            }

            /*delete live channels if not in new response*/
            ArrayList<String> dbVideoIds = mDbHelper.getLiveChannelVideoIds();

            // Pruning tests the whole reply text, so a stored channel whose entry now has an empty
            // assets array keeps its row, because its id still occurs in the text.
            for (int i = 0; i < dbVideoIds.size(); i++) {
                if(!liveChannelJson.contains(dbVideoIds.get(i))){
                    Log.i("SpincastAPI", "livechannel_index does not contain video_id " + dbVideoIds.get(i));
                    mDbHelper.deleteLiveChannelIndex(dbVideoIds.get(i));
                }
            }

        } catch (JSONException ex) {
            Log.e("JSON Parser!", "Error parsing data " + ex.toString());
        }
        // Notify the context about the change
        context.getContentResolver().notifyChange(Uri.parse("content://com.dortalor.spincasttv/spincast_tv/livechannel_index"), null);
    }

    /**
     * Splits the bundle into its sections. channels, listnew and listpopular go to their own
     * parsers, each of which notifies its own URI, while categories and their videos are handled
     * here. If any of the five keys read at the top is missing, no section is parsed, but the
     * category and video URIs are still notified.
     */
    private static void parsePayload(Context context, String payloadJson) {
        String thumbSubFolder = "thumb/";
        String thumbPrepend = "video_thumb";
        String thumbAppend = "video_400x225_thumb";

        // A failed post hands on a null reply, which leaves the stored rows as they are.
        if (payloadJson == null) {
            return;
        }
        Log.i("parsePayload", payloadJson);
        SpincastDatabaseHelper mDbHelper = new SpincastDatabaseHelper(context);

        try {
            JSONObject jsonObject = new JSONObject(payloadJson);
            String channels = jsonObject.getString("channels");
            String listNew = jsonObject.getString("listnew");
            String listPopular = jsonObject.getString("listpopular");

            JSONObject categoriesJSON = jsonObject.getJSONObject("categories");
            String categories = categoriesJSON.getString("data");
            String cdnUrlPrefix = categoriesJSON.getString("cdn_url_prefix");

            // Each sub-parser catches its own JSONException, so a malformed section does not stop
            // the category handling below.
            parseLiveChannelJson(context, channels);
            parseListNewJson(context, listNew);
            parseListPopularJson(context, listPopular);

            JSONArray jsonArrayCategories = new JSONArray(categories);

            for (int i = 0; i < jsonArrayCategories.length(); i++) {
                mDbHelper.upsertCategoryIndex(
                        jsonArrayCategories.getJSONObject(i).getString("id"),
                        "menu",
                        jsonArrayCategories.getJSONObject(i).getInt("listing_sequence_priority"),
                        jsonArrayCategories.getJSONObject(i).getString("title")
                );

                String assets = jsonArrayCategories.getJSONObject(i).getString("assets");
                JSONArray assetsArray = new JSONArray(assets);

                // A category with no assets is deleted right after its upsert, so it ends up
                // absent from the category table.
                if(assetsArray.length() == 0){
                    Log.i("SpincastAPI", "category does not contain any assets " + jsonArrayCategories.getJSONObject(i).getString("id"));
                    mDbHelper.deleteCategoryIndex(jsonArrayCategories.getJSONObject(i).getString("id"));
                }

                for (int ii = 0; ii < assetsArray.length(); ii++) {
                    // Each video carries its category's id, priority and title, the type "Video",
                    // a blank last value, and the same thumbnail rewrite as parseListNewJson.
                    mDbHelper.upsertVideoIndex(
                            jsonArrayCategories.getJSONObject(i).getString("id"),
                            "menu",
                            jsonArrayCategories.getJSONObject(i).getInt("listing_sequence_priority"),
                            jsonArrayCategories.getJSONObject(i).getString("title"),
                            "Video",
                            assetsArray.getJSONObject(ii).getString("title"),
                            assetsArray.getJSONObject(ii).getString("subtitle"),
                            cdnUrlPrefix + thumbSubFolder + assetsArray.getJSONObject(ii).getString("horizontal_screen_image_storage_id_string").replace(thumbPrepend, thumbAppend),
                            assetsArray.getJSONObject(ii).getString("id"),
                            ""
                    );
                }
            }

                /*delete categories if not in new categories response*/
                    ArrayList<String> dbCategoryIds = mDbHelper.getCategoryIds();

                    // Pruning tests the raw categories text, so a category id is kept if it occurs
                    // anywhere in that text, in any field.
                    for (int i = 0; i < dbCategoryIds.size(); i++) {
                        if(!categories.contains(dbCategoryIds.get(i))){
                            Log.i("SpincastAPI", "categories does not contain category_id " + dbCategoryIds.get(i));
                            mDbHelper.deleteCategoryIndex(dbCategoryIds.get(i));
                        }
                    }

                /*delete videos if not in new categories response*/
                    ArrayList<String[]> dbAssetIds = mDbHelper.getVideoCategoryAssets();

                    // Element 1 of each stored pair is the value searched for, and both elements
                    // are passed to deleteVideoIndex.
                    for (int i = 0; i < dbAssetIds.size(); i++) {
                        if(!categories.contains(dbAssetIds.get(i)[1])){
                            Log.i("SpincastAPI", "categories does not contain assetId " + dbAssetIds.get(i)[1]);
                            mDbHelper.deleteVideoIndex(dbAssetIds.get(i)[0], dbAssetIds.get(i)[1]);
                        }
                    }

        } catch (JSONException ex) {
            Log.e("JSON Parser!", "Error parsing data " + ex.toString());
        }
        // Notify the context about the change
        context.getContentResolver().notifyChange(Uri.parse("content://com.dortalor.spincasttv/spincast_tv/category_index"), null);
        context.getContentResolver().notifyChange(Uri.parse("content://com.dortalor.spincasttv/spincast_tv/video_index"), null);
    }

    /**
     * Posts a JSON body and hands the reply text to its listener on the main thread; params[0] is
     * the URL and params[1] the body.
     */
    public static class HttpPostTask extends AsyncTask<String, Void, String> {

        private final ResponseListener listener;
        String responseBody = null;

        public HttpPostTask(ResponseListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {super.onPreExecute();}

        @Override
        protected String doInBackground(String... params) {

            String url = params[0];
            String json = params[1];

            HttpClient httpClient = null;
            HttpPost httpPost = null;
            StringEntity stringEntity = null;
            HttpResponse httpResponse = null;

            // Making HTTP request
            try {
                // DefaultHttpClient
                httpClient = new DefaultHttpClient();
                httpPost = new HttpPost(url);

                Log.i("SpincastAPI", "post url " + url);
                Log.i("SpincastAPI", "post json " + json);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                try {
                    stringEntity = new StringEntity(json);
                } catch (UnsupportedEncodingException e) {
                    return null;
                }

                httpPost.setEntity(stringEntity);

                try {
                    httpResponse = httpClient.execute(httpPost);
                } catch (ClientProtocolException e) {
                    return null;
                }

                try {
                    // EntityUtils uses the charset the entity declares and falls back to UTF-8
                    // only when none is given.
                    responseBody = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                } catch (ParseException e) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
            return responseBody;

        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // With no listener, the reply is dropped after logging-free completion.
            if (listener != null) {
                listener.onResponse(result);
            }
        }
        public interface ResponseListener {
            void onResponse(String response);
        }
    }

    /**
     * Sends a report and does not use the reply; the listener ignores it, including a null from a
     * failed post. The id and query string come from the static fields, and playback_time_code
     * goes out as decimal text, so 42 is sent as "42".
     */
    public static void reportFavoritedVideo(String asset_class_video_id, String playback_video_id, Integer playback_time_code) {
        String url = apiBaseUrl + "favoritedvideo";
        JSONObject json = null;
        try {
            json = new JSONObject("{}");
            json.put("device_registration_id", deviceRegistrationId);
            json.put("brand_app_id", brandAppId);
            json.put("asset_class_video_id", asset_class_video_id);
            json.put("playback_video_id", playback_video_id);
            json.put("playback_time_code", playback_time_code.toString());
            json.put("query_string", queryString);
        } catch (final JSONException e) {
            Log.i("SpincastAPI", "jsonPost " + e.toString());
        }

        String[] postData = {url, json.toString()};

        class ReportFavoritedCallback implements SpincastAPI.HttpPostTask.ResponseListener {
            @Override
            public void onResponse(String response) {
            }
        }

        final ReportFavoritedCallback callback = new ReportFavoritedCallback();
        new HttpPostTask(callback).execute(postData);

        Log.i("SpincastAPI", "reportFavoritedVideo url " + url);
        Log.i("SpincastAPI", "reportFavoritedVideo url length " + url.length());
    }

    /**
     * Works like reportFavoritedVideo but posts to the videopercentage endpoint with
     * playback_percentage as text, so 75 is sent as "75".
     */
    public static void reportVideoPlaybackPercentage(String asset_class_video_id, String playback_video_id, Integer playback_percentage) {
        String url = apiBaseUrl + "videopercentage";
        JSONObject json = null;
        try {
            json = new JSONObject("{}");
            json.put("device_registration_id", deviceRegistrationId);
            json.put("brand_app_id", brandAppId);
            json.put("asset_class_video_id", asset_class_video_id);
            json.put("playback_video_id", playback_video_id);
            json.put("playback_percentage", playback_percentage.toString());
            json.put("query_string", queryString);
        } catch (final JSONException e) {
            Log.i("SpincastAPI", "jsonPost " + e.toString());
        }

        String[] postData = {url, json.toString()};

        class PlaybackCallback implements SpincastAPI.HttpPostTask.ResponseListener {
            @Override
            public void onResponse(String response) {
            }
        }

        final PlaybackCallback callback = new PlaybackCallback();
        new HttpPostTask(callback).execute(postData);

        Log.i("SpincastAPI", "reportVideoPlaybackPercentage url " + url);
        Log.i("SpincastAPI", "reportVideoPlaybackPercentage url length " + url.length());
    }
}
