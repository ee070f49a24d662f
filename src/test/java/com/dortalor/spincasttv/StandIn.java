package com.dortalor.spincasttv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import apistub.ApiServer;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The tests' side of the stand-in API server: starts it, points the app at it, and talks to it as another device would. */
final class StandIn {
    final ApiServer server;

    /** What StartupActivity sets up before any list screen shows images. */
    static void initImageLoader() {
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
    }

    StandIn() throws IOException {
        server = ApiServer.start(0, "stubs/server/catalogue.txt");
        SpincastAPI.apiBaseUrl = server.baseUrl();
    }

    String post(String endpoint, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8);
        }
    }

    /** Registers a device with the stand-in and returns its id. */
    String registerDevice() throws Exception {
        return new JSONObject(post("registerdevice", "{}")).getString("deviceRegistrationId");
    }

    void report(String endpoint, String deviceId, String videoId) throws IOException {
        post(endpoint, "{\"device_registration_id\":\"" + deviceId + "\",\"playback_video_id\":\"" + videoId
                + "\",\"playback_time_code\":\"3\",\"playback_percentage\":\"100\"}");
    }

    void stop() {
        server.stop();
    }
}
