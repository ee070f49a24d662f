/*
 * Navigation screen at bottom-bar index 1 that opens a link in a WebView with JavaScript and
 * built-in zoom enabled. The link comes from the cta_link_url key of the JSON string in the
 * video_cta extra. A fixed default page is used when that key is absent, the JSON cannot be
 * parsed, or the link is too short.
 */
package com.dortalor.spincasttv;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseNavigationActivity {
	
	private WebView webView;
	private String ctaPayload;
	private JSONObject ctaJson;
	private String ctaLinkUrl;

	@Override
	public Integer getLayoutResId() {
		return R.layout.webview_activity;
	}

	@Override
	public Integer getNavigationIndex() {
		return 1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = findViewById(R.id.webview_activity_webview);
		// A plain WebViewClient makes followed links load inside this WebView instead of being
		// handed to another app.
		webView.setWebViewClient(new WebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		String videoTitle;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			videoTitle = extras.getString("video_title");	
			// A missing or null video_cta yields the empty string, which JSONObject rejects with
			// JSONException; a payload without cta_link_url also throws, and both cases are logged
			// and leave ctaLinkUrl null.
			ctaPayload = extras.getString("video_cta", "");
			try {
				ctaJson = new JSONObject(ctaPayload);
				ctaLinkUrl = ctaJson.getString("cta_link_url");
			} catch (JSONException e)  {
				// fall through
				Log.e("JSON Parser!", "Error parsing data "+ e.toString());
			}
		} 
		// Also covers the case with no extras at all; a value under 7 characters, such as abc, is
		// replaced, while a 7-character value is kept.
		if (ctaLinkUrl == null || ctaLinkUrl.length() < 7) {
			ctaLinkUrl = "http://www.videoportal.example";
		}
		Log.i("VideoView", "onCreate ctaLinkUrl " + ctaLinkUrl);
		webView.loadUrl(ctaLinkUrl);
	}
}
