package com.calnenix.mobile.analytics.android.webViewExtension;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calnenix.mobile.analytics.CalnenixDataCollector;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.json.JSONArray;

/**
 * Intercepts all requests, detecting our webview intent, dispatching it to the data collection layer
 */
public class CalnenixWebViewClient extends WebViewClient {

	protected Context mContext = null;

	public CalnenixWebViewClient(Context context) {
		mContext = context;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		InputStream is = inputStreamForAndroidResource(url);
		if ( is != null ) {
			int index = url.indexOf("?");
			if (index >= 0) {
				url = url.substring(0, index);
			}
			String contentType = URLConnection.guessContentTypeFromName(url);
			if ( null == contentType ) {
				try {
					contentType = URLConnection.guessContentTypeFromStream(is);
				} catch (IOException e) {
					// NOP - couldn't guess
				}
			}

			if (null == contentType) {
				// Used when neither the name nor the stream yields a type.
				contentType = "text/html";
			}
			return new WebResourceResponse(contentType, null, is);
		} else {
			// Non-asset URLs and assets that fail to open get the default WebView handling.
			return super.shouldInterceptRequest(view, url);
		}
	}

	protected InputStream inputStreamForAndroidResource(String url)
	{
		String ASSET_PREFIX = "file:///android_asset/";
		if (url.startsWith(ASSET_PREFIX)) {
			String resUrl = url.replaceFirst(ASSET_PREFIX, "");
			AssetManager assetManager = mContext.getAssets();
			InputStream inputStream = null;
			try {
				// getPath drops any query or fragment, so "www/index.html?x=1" opens
				// "www/index.html".
				inputStream = assetManager.open(Uri.parse(resUrl).getPath(), AssetManager.ACCESS_STREAMING);
			} catch (final IOException e) {
				return null;
			}
			return inputStream;
		}
		return null;
	}

	public void onLoadResource(WebView view, String url) {
		if (url.startsWith("wtdc://")) {
			// With no '?', indexOf returns -1 and the whole URL is taken; that fails JSON parsing
			// and is logged below.
			String json = url.substring(url.indexOf("?") + 1);
			json = URLDecoder.decode(json);
			try {
				JSONArray body = new JSONArray(json);
				// Element 0 is the verb and element 1 the positional argument array, for example
				// ["onScreenView",["p","d","t",{},"g"]].
				CalnenixRequestDispatcher.getInstance().dispatch(body.getString(0), body.getJSONArray(1));
			} catch (Exception e) {
				CalnenixDataCollector.getLog().e( "Error parsing JSON from embedded webview: " + url);
			}
		}
	}

}
