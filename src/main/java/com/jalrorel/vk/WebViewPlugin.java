/*
 * Overlays a WebView on the Unity activity for a login page and watches each URL it starts to load
 * for an access token or an error, reporting either to the Unity game object passed to Init. Init
 * must run before LoadURL, SetMargins or SetVisibility, since those use mWebView without a null
 * check. Each call posts its view work to the UI thread, so calls run in the order they were made.
 * The FrameLayout is static and shared across instances, while each instance owns its own WebView.
 */
package com.jalrorel.vk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class WebViewPlugin {
	private static FrameLayout layout;

	private WebView mWebView;

	public static List getParams(String url) {
		String exQuery = url.replace("#", "?");

		try {
			URI uri = new URI(exQuery);

			return URLEncodedUtils.parse(uri, "UTF-8");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return null;
	}

	// Cuts the access token and everything after it off a URL before it is logged
	private static String maskToken(String url) {
		if (url == null)
			return null;
		int tokenIndex = url.indexOf("access_token");
		return tokenIndex > 0 ? url.substring(0, tokenIndex) + "..." : url;
	}

	/**
	 * Reports itself as a text editor so the soft keyboard can attach, and takes focus on touch
	 * down or up so fields in the page receive typing over the Unity view.
	 */
	private static class MyWebView extends WebView {

		public MyWebView(Context context) {
			super(context);
		}

		@Override
		public boolean onCheckIsTextEditor() {
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();

			if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !hasFocus()) {
				requestFocus();
			}

			return super.onTouchEvent(event);
		}
	}

	/**
	 * Removes and destroys only the WebView and leaves the shared layout for the next Init; once
	 * mWebView is null, a further call does nothing.
	 */
	public void Destroy() {
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mWebView != null) {
					layout.removeView(mWebView);
					mWebView.destroy();
					mWebView = null;
				}
			}
		});
	}

	public void Init(final String gameObject) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Starts invisible; it appears when a page finishes loading, unless the client has
				// flagged an error, or through SetVisibility.
				mWebView = new MyWebView(activity);

				mWebView.setVisibility(View.INVISIBLE);
				mWebView.setVerticalScrollBarEnabled(false);
				mWebView.setHorizontalScrollBarEnabled(false);

				// Created and attached once, then reused. Destroy removes and destroys only the WebView.
				if (layout == null)
				{
					layout = new FrameLayout(activity);
					activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				}
								
				layout.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));
				
				mWebView.setWebViewClient(new OAuthWebViewClient(gameObject));

				WebSettings settings = mWebView.getSettings();
				settings.setSupportZoom(false);
				settings.setJavaScriptEnabled(true);
				Log.i("Unity", "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
				settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
				// With LOAD_NO_CACHE the login page is fetched fresh on each load.
				settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			}
		});
	}

	public void LoadURL(final String url) {
		Log.i("Unity", "LoadURL url=" + url);
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mWebView.loadUrl(url);
				// Hidden while the page loads; onPageFinished shows it again only while
				// canShowPage is true.
				mWebView.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void Logout(String gameObject) {
		Activity activity = UnityPlayer.currentActivity;
		// CookieSyncManager needs createInstance before getInstance can be used; every cookie
		// stored by the app's WebViews is then removed.
		CookieSyncManager.createInstance(activity);
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Margins are in pixels: SetMargins(0, 100, 0, 0) leaves a 100-pixel strip above the view. The
	 * params are built on the caller's thread and applied on the UI thread.
	 */
	public void SetMargins(int left, int top, int right, int bottom) {
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
		params.setMargins(left, top, right, bottom);
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mWebView.setLayoutParams(params);
			}
		});
	}

	/**
	 * Showing focuses the layout and then the view; hiding uses GONE, which drops the view from
	 * layout, unlike the INVISIBLE used during loads.
	 */
	public void SetVisibility(final boolean visibility) {
		Log.i("Unity", "SetVisibility visibility=" + visibility);
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (visibility) {
					mWebView.setVisibility(View.VISIBLE);
					layout.requestFocus();
					mWebView.requestFocus();
				} else {
					mWebView.setVisibility(View.GONE);
				}
			}
		});
	}

	private class OAuthWebViewClient extends WebViewClient
	{
		private String gameObject;

		/**
		 * Set to false by an error and never set back to true, so after an error this client no
		 * longer shows pages and only SetVisibility(true) makes the view visible.
		 */
		public boolean canShowPage = true;

		public OAuthWebViewClient(String gameObject) {
			this.gameObject = gameObject;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i("Unity", "onPageFinished: url=" + maskToken(url) + ";canShowPage=" + canShowPage);

			super.onPageFinished(view, url);
			if (canShowPage)
				view.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i("Unity", "onPageStarted: url=" + maskToken(url));
			super.onPageStarted(view, url, favicon);
			// Fields missing from the URL stay empty, and the message has the form
			// token;userId;expiresIn;time, with the time in UTC as yyyy-MM-dd HH:mm:ss.
			if (url.indexOf("access_token") > 0) {
				List params = getParams(url);

				if (params == null)
					return;

				String token = "";
				String userId = "";
				String expire = "";

				for (Iterator iter = params.iterator(); iter.hasNext(); ) {
					NameValuePair p = (NameValuePair)iter.next();

					String name = p.getName();
					String value = p.getValue();
					if (name.equals("access_token")) {
						token = value;
					} else if (name.equals("user_id")) {
						userId = value;
					} else if (name.equals("expires_in")) {
						expire = value;
					}
				}

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				String currDate = dateFormat.format(new Date());

				Log.i("Unity", "onPageStarted: OnLoginSucceeded");

				UnityPlayer.UnitySendMessage(this.gameObject, "OnLoginSucceeded", token + ";" + userId + ";" + expire + ";" + currDate);
			} else if (url.indexOf("error") > 0) {
				// Cleared before parsing, so the page stays hidden even when no error_description
				// is present; only the first error_description is reported.
				canShowPage = false;
				List params = getParams(url);

				if (params == null)
					return;

				for (Iterator iter = params.iterator(); iter.hasNext(); ) {
					NameValuePair p = (NameValuePair)iter.next();

					if (p.getName().equals("error_description")) {
						Log.i("Unity", "onPageStarted: p.getValue()=" + p.getValue());
						UnityPlayer.UnitySendMessage(this.gameObject, "OnLoginFail", p.getValue());
						mWebView.setVisibility(View.INVISIBLE);
						break;
					}
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			canShowPage = false;
			Log.i("Unity", "onReceivedError: errorCode=" + errorCode + ";description=" + description + ";failingUrl=" + maskToken(failingUrl));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("Unity", "shouldOverrideUrlLoading: url=" + maskToken(url));

			// Web, file and javascript URLs stay in the WebView. Other schemes go to the system;
			// with no app to handle one, the link is dropped and the page stays.
			if(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("javascript:"))
				return false;

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			
			Context context = view.getContext();
			Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
			if (intent != null) {
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}

			return true;
		}


	}
}
