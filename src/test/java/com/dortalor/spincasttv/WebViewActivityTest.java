package com.dortalor.spincasttv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web view loads the call to action's link, or the portal home without a usable one. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static String loaded(String videoCta) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        if (videoCta != null) {
            intent.putExtra("video_title", "Offer").putExtra("video_cta", videoCta);
        }
        return loadedFrom(intent);
    }

    private static String loadedFrom(Intent intent) {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.webview_activity_webview)).getLastLoadedUrl();
    }

    @Test
    public void loadsTheCallToActionLink() {
        assertEquals("http://shop.example/offer", loaded("{\"cta_link_url\": \"http://shop.example/offer\"}"));
    }

    @Test
    public void aMissingMalformedOrShortLinkLoadsThePortalHome() {
        assertEquals("http://www.videoportal.example", loaded(null));
        assertEquals("http://www.videoportal.example",
                loadedFrom(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("video_title", "Offer")));
        assertEquals("http://www.videoportal.example", loaded("{}"));
        assertEquals("http://www.videoportal.example", loaded("not json"));
        assertEquals("http://www.videoportal.example", loaded("{\"cta_link_url\": \"tel:12\"}"));
    }
}
