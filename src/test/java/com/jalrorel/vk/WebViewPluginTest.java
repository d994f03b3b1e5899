/*
 * Checks WebViewPlugin's login view: when it shows or hides, how redirect fragments become
 * messages to the game object "Login", which URLs open other apps, and margins, destroy, logout
 * and parsing. Setup loads the login page in a fresh DuelApplication and keeps the WebViewClient
 * the plug-in installed, so tests drive page events by calling that client directly.
 */
package com.jalrorel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrorel.game.DuelApplication;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
	private static final String LOGIN = "https://oauth.example.com/authorize?client_id=1&response_type=token";
	/**
	 * The redirect page, whose URL fragment carries the login result.
	 */
	private static final String BLANK = "https://oauth.example.com/blank.html";

	private Activity activity;
	private WebViewPlugin plugin = new WebViewPlugin();
	private WebView view;
	private WebViewClient client;

	@Before
	public void startGameAndLoadLogin() throws Exception {
		// Each test starts the game anew; the shared layout belongs to the game before.
		Field layout = WebViewPlugin.class.getDeclaredField("layout");
		layout.setAccessible(true);
		// Clearing the static layout stops Init from reusing one attached to the previous
		// activity.
		layout.set(null, null);
		activity = Robolectric.buildActivity(DuelApplication.class).setup().get();
		plugin.Init("Login");
		plugin.LoadURL(LOGIN);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The plug-in's layout is the first child of the content view, and it holds the WebView as
		// its first child.
		view = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		client = shadowOf(view).getWebViewClient();
	}

	/** What the game received, as the host stand-in logs it. */
	private List<String> sent() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.startsWith("Login."))
				messages.add(item.msg);
		return messages;
	}

	@Test
	public void loginPageShowsWhenLoaded() {
		assertEquals(LOGIN, shadowOf(view).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, view.getVisibility());
		client.onPageStarted(view, LOGIN, null);
		client.onPageFinished(view, LOGIN);
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void loginPageStaysHiddenAfterError() {
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", LOGIN);
		client.onPageFinished(view, LOGIN);
		assertEquals(View.INVISIBLE, view.getVisibility());
	}

	@Test
	public void redirectSendsTokenOrFailure() {
		client.onPageStarted(view, BLANK + "#access_token=abc&expires_in=86400&user_id=42", null);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String now = utc.format(System.currentTimeMillis());
		// The success message joins the token, user id, expiry and current UTC time to the second
		// with semicolons: abc;42;86400;<now>.
		assertEquals(List.of("Login.OnLoginSucceeded(abc;42;86400;" + now + ")"), sent());

		plugin.SetVisibility(true);
		client.onPageStarted(view, BLANK + "#error=access_denied", null);
		// An error without error_description sends nothing.
		assertEquals(1, sent().size());
		client.onPageStarted(view, BLANK + "#error=access_denied&error_description=User+denied", null);
		// The '+' in the description arrives decoded as a space.
		assertEquals("Login.OnLoginFail(User denied)", sent().get(1));
		// A failed redirect hides the view even after SetVisibility(true).
		assertEquals(View.INVISIBLE, view.getVisibility());
	}

	@Test
	public void otherSchemesOpenInTheSystem() {
		assertFalse(client.shouldOverrideUrlLoading(view, BLANK));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Any other scheme goes to the system as ACTION_VIEW, and the WebView does not load it.
		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=game"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=game", opened.getDataString());

		// With no app for the scheme, the login page stays and the game goes on.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=game"));
	}

	@Test
	public void visibilityMarginsAndDestroy() {
		plugin.SetVisibility(true);
		assertEquals(View.VISIBLE, view.getVisibility());
		plugin.SetVisibility(false);
		// Hiding uses GONE rather than INVISIBLE, so the view also gives up its layout space.
		assertEquals(View.GONE, view.getVisibility());

		plugin.SetMargins(10, 20, 30, 40);
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		// The arguments map to the left, top, right and bottom margins, in that order.
		assertEquals(List.of(10, 20, 30, 40), List.of(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));

		plugin.Destroy();
		assertNull(view.getParent());
	}

	@Test
	public void logoutClearsCookies() {
		CookieManager.getInstance().setCookie(BLANK, "sid=1");
		plugin.Logout("Login");
		assertNull(CookieManager.getInstance().getCookie(BLANK));
	}

	@Test
	public void getParamsReadsFragmentElseNull() {
		List<?> params = WebViewPlugin.getParams(BLANK + "#access_token=ab&user_id=7");
		// Pairs keep the fragment's order, so index 1 is the second pair, user_id=7.
		assertEquals("user_id", ((NameValuePair) params.get(1)).getName());
		assertEquals("7", ((NameValuePair) params.get(1)).getValue());
		// A URL that does not parse, here one containing a space, gives null instead of a list.
		assertNull(WebViewPlugin.getParams("https://oauth.example.com/a b"));
	}
}
