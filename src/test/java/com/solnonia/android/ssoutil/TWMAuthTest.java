package com.solnonia.android.ssoutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import signin.SignInServer;

/** An app's Activity calls TWMAuth; the test plays the WebView and the user, against stubs/signin. */
@RunWith(RobolectricTestRunner.class)
public class TWMAuthTest {

	/**
	 * The key under which LoginData's extra info exposes the sign-in token; tests read it to end
	 * that token on the server directly.
	 */
	static final String TOKEN_KEY = "w96j0 284ek 284";
	Activity activity;

	/**
	 * Keeps only the last value each callback delivered; a field still null means that callback
	 * never ran, which is what waitFor polls on.
	 */
	static class Recorder implements TWMAuthListener {
		LoginData data;
		Integer errorType;
		Integer logout;
		public void onComplete(LoginData data) { this.data = data; }
		public void onError(int errorType, String error, Throwable throwable) { this.errorType = errorType; }
		public void onLogout(int error) { logout = error; }
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once per class, so tokens issued in earlier tests stay known to the server until
		// they are ended.
		SignInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		SignInServer.stop();
	}

	@Before
	public void setUp() {
		// A new Activity per test supplies the context and the preferences that prefs() reads.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void firstSignInStoresTokenAndFetchesLoginData() throws Exception {
		TWMAuth auth = new TWMAuth(1);
		Recorder r = new Recorder();
		String location = submit(shadowOf(loginPage(auth, r)).getLastLoadedUrl() + "&uid=alice&password=secret");
		signIn(auth, r, location);

		// The raw token is taken from the redirect to check that it reaches the listener but is
		// neither stored nor logged.
		String token = Util.parseUrl(location).getString("token");
		assertEquals("0", r.data.getRetCode());
		assertEquals("alice", r.data.getUid());
		assertEquals("Y", r.data.getIsAutoLogin());
		assertEquals(token, r.data.getExtraInfo(TOKEN_KEY));
		// TWMAuth writes four preference entries, and none of them holds the raw token as its
		// value.
		assertEquals(4, prefs().getAll().size());
		assertFalse(prefs().getAll().containsValue(token));
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(token));
		}
	}

	@Test
	public void storedTokenSignsInWithoutDialog() throws Exception {
		signIn(new TWMAuth(1), "alice", "secret");
		TWMAuth again = new TWMAuth(1);
		Recorder r = new Recorder();
		// The token stored by the first sign-in goes to get_login_data directly, so no WebView is
		// created, as the null field shows.
		again.getLoginData(activity, r, "wifi");
		waitFor(() -> r.data != null);
		assertEquals("alice", r.data.getUid());
		assertNull(webView(again));
	}

	@Test
	public void tokenEndedByServerIsClearedAndLoginPageShown() throws Exception {
		LoginData data = signIn(new TWMAuth(1), "alice", "secret");
		// Ends the token on the server without TWMAuth knowing; get_login_data then answers
		// ret_code 12 for it.
		submit("https://sso.example/auth/logout_client.jsp?token=" + data.getExtraInfo(TOKEN_KEY));
		TWMAuth again = new TWMAuth(1);
		again.getLoginData(activity, new Recorder(), "wifi");
		waitFor(() -> webView(again) != null);
		// The rejected token is wiped from the preferences before the login page is loaded again.
		assertTrue(prefs().getAll().isEmpty());
		assertTrue(shadowOf(webView(again)).getLastLoadedUrl().startsWith("https://sso.example/auth/member_login_client.jsp?"));
	}

	@Test
	public void cancelAndRefusalEndInOnCompleteWithRetCode() throws Exception {
		Recorder r = new Recorder();
		WebView wv = loginPage(new TWMAuth(1), r);
		String app = activity.getPackageName();
		// The third getLoginData argument becomes net_type, and TWMAuth(1) asks for keep_alive=1.
		assertEquals("https://sso.example/auth/member_login_client.jsp?app_id=" + app + "&from_ch=" + app
				+ "&keep_alive=1&net_type=wifi", shadowOf(wv).getLastLoadedUrl());
		// The test reports the page as finished itself, after which a dialog is showing.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// A cancel address is handled with no waiting: its ret_code goes to onComplete unchanged
		// and the dialog is dismissed.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "twmconn://cancel?ret_code=11");
		assertEquals("11", r.data.getRetCode());
		assertFalse(dialog.isShowing());

		// An empty password makes the server redirect with ret_code=3 and no token, which also
		// ends in onComplete rather than onError.
		assertEquals("3", signIn(new TWMAuth(1), "alice", "").getRetCode());
	}

	@Test
	public void pageErrorAndFailedRequestEndInOnError() throws Exception {
		Recorder r = new Recorder();
		WebView wv = loginPage(new TWMAuth(1), r);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the assertion follows an idle of the main looper,
		// during which the error reaches the listener.
		shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "host lookup", shadowOf(wv).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Integer.valueOf(TWMAuthListener.ERROR_TEXT_ONLY), r.errorType);

		Recorder failed = new Recorder();
		wv = loginPage(new TWMAuth(1), failed);
		String location = submit(shadowOf(wv).getLastLoadedUrl() + "&uid=alice&password=secret");
		// Stopping the server after the form was answered makes the following token exchange fail
		// to connect, so onError carries a throwable.
		SignInServer.stop();
		try {
			shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, location);
			waitFor(() -> failed.errorType != null);
			assertEquals(Integer.valueOf(TWMAuthListener.ERROR_TEXT_AND_THORWABLE), failed.errorType);
		} finally {
			// start() builds new server objects while the token map survives, so later tests keep
			// a working server.
			SignInServer.start();
		}
	}

	@Test
	public void logoutEndsTokenOnServer() throws Exception {
		TWMAuth auth = new TWMAuth(1);
		Recorder r = new Recorder();
		// With nothing stored, logout reports 0 once the main looper has run.
		auth.logout(activity, r);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Integer.valueOf(0), r.logout);

		signIn(auth, "alice", "secret");
		Recorder out = new Recorder();
		auth.logout(activity, out);
		// With a stored token, logout calls logout_client, which removes the token, and TWMAuth
		// clears all its preferences.
		waitFor(() -> out.logout != null);
		assertEquals(Integer.valueOf(0), out.logout);
		assertTrue(prefs().getAll().isEmpty());

		LoginData data = signIn(new TWMAuth(1), "alice", "secret");
		// This token is already ended, so logout_client answers ret_code 1, which reaches onLogout
		// unchanged.
		submit("https://sso.example/auth/logout_client.jsp?token=" + data.getExtraInfo(TOKEN_KEY));
		Recorder refused = new Recorder();
		new TWMAuth(1).logout(activity, refused);
		waitFor(() -> refused.logout != null);
		assertEquals(Integer.valueOf(1), refused.logout);
	}

	@Test
	public void stagingModeSignsInThroughStagingServer() throws Exception {
		TWMAuth auth = new TWMAuth(0, "svc");
		// Switches sign-in to the HTTP staging host and shows a warning toast.
		auth.setStagingMode(activity, "Staging");
		assertEquals("注意! 目前是使用測試環境", ShadowToast.getTextOfLatestToast());
		LoginData data = signIn(auth, "bob", "secret");
		assertTrue(shadowOf(webView(auth)).getLastLoadedUrl().startsWith("http://sso-staging.example/auth/"));
		assertEquals("0", data.getRetCode());
		// TWMAuth(0, ...) ends with is_auto_login N, unlike TWMAuth(1) in the other tests.
		assertEquals("N", data.getIsAutoLogin());
	}

	@Test
	public void whiteListedLinkOpensBrowserAndReloadsLogin() throws Exception {
		WebView wv = loginPage(new TWMAuth(1), new Recorder());
		String login = shadowOf(wv).getLastLoadedUrl();
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// An address on the sign-in host is loaded in the WebView itself.
		client.shouldOverrideUrlLoading(wv, "https://sso.example/auth/help.jsp");
		assertEquals("https://sso.example/auth/help.jsp", shadowOf(wv).getLastLoadedUrl());

		String link = "https://member.example/MemberCenter/forgetPassword_Mobile/begin.do?x=1";
		// A listed member-site link is claimed by returning true and opened by an ACTION_VIEW
		// Intent, and the WebView loads the login address again, replacing help.jsp as the last
		// one loaded.
		assertTrue(client.shouldOverrideUrlLoading(wv, link));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(link, intent.getDataString());
		assertEquals(login, shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void jsAlertShowsAlertDialog() throws Exception {
		WebView wv = loginPage(new TWMAuth(1), new Recorder());
		// The JsResult receiver does nothing, as only the dialog is checked.
		shadowOf(wv).getWebChromeClient().onJsAlert(wv, shadowOf(wv).getLastLoadedUrl(), "Wrong password",
				new JsResult(result -> { }));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Wrong password", shadowOf(alert).getMessage());
	}

	@Test
	public void orientationChangeResizesLoginDialog() throws Exception {
		TWMAuth auth = new TWMAuth(1);
		WebView wv = loginPage(auth, new Recorder());
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		// The view that gets sized sits two parents above the WebView.
		View content = (View) wv.getParent().getParent();
		assertEquals(288, content.getLayoutParams().width);
		assertEquals(376, content.getLayoutParams().height);

		// After Robolectric switches to landscape, NotifyOrientationChanged recomputes the size,
		// turning 288x376 into 423x256.
		RuntimeEnvironment.setQualifiers("+land");
		auth.NotifyOrientationChanged();
		assertEquals(423, content.getLayoutParams().width);
		assertEquals(256, content.getLayoutParams().height);
	}

	/** Plays the user: submits the login form with uid and password, then hands the redirect to the WebView. */
	private LoginData signIn(TWMAuth auth, String uid, String password) throws Exception {
		Recorder r = new Recorder();
		// uid and password are appended without URL encoding, so they must contain no reserved
		// characters.
		signIn(auth, r, submit(shadowOf(loginPage(auth, r)).getLastLoadedUrl() + "&uid=" + uid + "&password=" + password));
		return r.data;
	}

	/** Plays the app: asks for the login data with nothing stored; returns the WebView showing the login page. */
	private WebView loginPage(TWMAuth auth, TWMAuthListener listener) {
		// Expects nothing stored, so TWMAuth creates the WebView and loads the login page.
		auth.getLoginData(activity, listener, "wifi");
		return webView(auth);
	}

	private void signIn(TWMAuth auth, Recorder r, String location) throws Exception {
		// Delivers the server's redirect as if the page had navigated to it.
		shadowOf(webView(auth)).getWebViewClient().shouldOverrideUrlLoading(webView(auth), location);
		waitFor(() -> r.data != null);
	}

	/** GETs an address from the stand-in as a WebView would, without following a redirect. */
	private static String submit(String address) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setInstanceFollowRedirects(false);
		// Reading the status sends the request.
		connection.getResponseCode();
		return connection.getHeaderField("Location");
	}

	private SharedPreferences prefs() {
		// The file TWMAuth writes to, as the assertions on its entries rely on; mode 0 is
		// MODE_PRIVATE.
		return activity.getSharedPreferences("COM.TWM.ANDROID.SSOUTIL", 0);
	}

	private static WebView webView(TWMAuth auth) {
		try {
			// myWebView stays null until a login page is shown, which tests use to tell whether
			// one was.
			Field field = TWMAuth.class.getDeclaredField("myWebView");
			field.setAccessible(true);
			return (WebView) field.get(auth);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the background request's answer has been handled. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds, each running whatever the background
		// request posted to the main looper.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never became true.
		assertTrue(done.getAsBoolean());
	}
}
