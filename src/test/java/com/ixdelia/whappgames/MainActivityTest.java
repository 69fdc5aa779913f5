/*
 * Checks MainActivity under Robolectric by building a fresh activity through start() and then
 * playing both web engine and user: calling the WebView client's callbacks, tapping links,
 * clicking dialog buttons and pressing back. The WebView comes from MainActivity's static webView
 * field, and adCounter is zeroed before every start. Default SharedPreferences, where RATE_DIALOG
 * lives, persist across starts within a test, so several tests set or clear it first. The tap and
 * click helpers idle the main looper so the app's posted work has run before anything is asserted.
 */
package com.ixdelia.whappgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String SITE = "http://localhost:8080/";
	/**
	 * Appended to in-site links; if a link already has a query, '?' becomes '&' and the fragment
	 * stays last, so SITE + "d?x=1#top" loads SITE +
	 * "d?x=1&is_webview=1&app_id=com.ixdelia.whappgames#top".
	 */
	private static final String QUERY = "?is_webview=1&app_id=com.ixdelia.whappgames";

	private final SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void startOnlineShowsSplashAndLoadsTheSite() throws Exception {
		MainActivity activity = start();
		assertEquals(SITE + QUERY, shadowOf(webView()).getLastLoadedUrl());

		// Before the first page finishes, progress goes to the splash layout's progressBar1.
		shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 40);
		assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());
	}

	@Test
	public void startOfflineAsksToRetryOrFinishes() throws Exception {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity activity = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.no_connection_title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.no_connection_message), shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity = start();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		activity = start();
		// Cancel delivers its listener through a message, so the looper must run before
		// isFinishing is read.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstPageShowsMainLayoutBannerAndProgress() throws Exception {
		MainActivity activity = startAndFinishFirstPage();
		// The same WebView created at start is moved into the main layout's placeholder.
		assertSame(webView(), ((FrameLayout) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

		ProgressBar bar = activity.findViewById(R.id.progressBar2);
		assertEquals(View.GONE, bar.getVisibility());
		shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 60);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(60, bar.getProgress());
		shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 100);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// At 100 the bar stays visible until posted work within one second hides it.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void inSiteLinksLoadTaggedAndShowTheInterstitialOnOddTaps() throws Exception {
		// RATE_DIALOG false keeps the rate dialog away, so the shown-dialog counts below count
		// interstitials only.
		preferences.edit().putBoolean("RATE_DIALOG", false).commit();
		MainActivity activity = startAndFinishFirstPage();

		// Tap 1 is odd: the stub interstitial shows as a dialog whose message is the unit id.
		tap(SITE + "a");
		assertEquals(SITE + "a" + QUERY, shadowOf(webView()).getLastLoadedUrl());
		AlertDialog interstitial = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.id_intersticial), shadowOf(interstitial).getMessage());

		// Tap 2 is even and shows nothing; a link already carrying is_webview=1 loads unchanged.
		tap(SITE + "b?is_webview=1");
		assertEquals(SITE + "b?is_webview=1", shadowOf(webView()).getLastLoadedUrl());
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// Tap 3 is odd and brings a second interstitial; the shown list still holds the first.
		tap(SITE + "c");
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		tap(SITE + "d?x=1#top");
		assertEquals(SITE + "d?x=1" + QUERY.replace('?', '&') + "#top", shadowOf(webView()).getLastLoadedUrl());
	}

	@Test
	public void otherLinksOpenOutside() throws Exception {
		MainActivity activity = start();
		// Inside an outside link the app strips both the ? and & forms of QUERY from in-site URLs
		// before viewing it.
		tap("whatsapp://send?text=" + SITE + "a" + QUERY + " " + SITE + "b?x=1" + QUERY.replace('?', '&'));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("whatsapp://send?text=" + SITE + "a " + SITE + "b?x=1", intent.getDataString());

		// An outside https link opens unchanged, and the WebView stays on the first page.
		tap("https://example.com/x" + QUERY);
		assertEquals("https://example.com/x" + QUERY, shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(SITE + QUERY, shadowOf(webView()).getLastLoadedUrl());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap("foo://bar");
	}

	@Test
	public void rateDialogSavesTheAnswerAndOpensTheStoreElseTheWebStoreElseTheToast() throws Exception {
		MainActivity activity = startAndTapThrice();
		assertEquals(activity.getString(R.string.title_qualify_app), shadowOf(rateDialog()).getTitle());
		// Neutral leaves RATE_DIALOG unset, so the dialog comes again after the next three taps.
		click(rateDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertFalse(preferences.contains("RATE_DIALOG"));
		startAndTapThrice();
		click(rateDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(preferences.getBoolean("RATE_DIALOG", true));
		AlertDialog declined = rateDialog();
		// After a decline, three taps show no new dialog, and the latest is still the declined
		// one.
		startAndTapThrice();
		assertSame(declined, rateDialog());

		activity = rate();
		assertFalse(preferences.getBoolean("RATE_DIALOG", true));
		assertEquals("market://details?id=com.ixdelia.whappgames",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// Neither store URL resolves now, so Rate ends in the no_market toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals(rate().getString(R.string.no_market), ShadowToast.getTextOfLatestToast());

		String webStore = "https://play.google.com/store/apps/details?id=com.ixdelia.whappgames";
		// Only the web store URL resolves, so the market intent fails and the app falls back to
		// it.
		shadowOf(activity.getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webStore)), new ResolveInfo());
		assertEquals(webStore, shadowOf(rate()).getNextStartedActivity().getDataString());
	}

	@Test
	public void backGoesBackInTheWebViewOnceThePageHasLoaded() throws Exception {
		MainActivity activity = start();
		shadowOf(webView()).pushEntryToHistory(SITE + "a");
		shadowOf(webView()).pushEntryToHistory(SITE + "b");
		// The page has not finished, so back finishes even with history.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		activity = startAndFinishFirstPage();
		shadowOf(webView()).pushEntryToHistory(SITE + "a");
		shadowOf(webView()).pushEntryToHistory(SITE + "b");
		activity.onBackPressed();
		// The first page was never pushed to history, so after one step back nothing is left and
		// the next back finishes.
		assertEquals(SITE + "a", webView().getUrl());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** Starts the app as in a new process: the static tap count is 0. */
	private static MainActivity start() throws Exception {
		Field adCounter = MainActivity.class.getDeclaredField("adCounter");
		adCounter.setAccessible(true);
		// Static fields outlive each activity within the JVM; a null receiver sets the static
		// counter.
		adCounter.setInt(null, 0);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Plays the web engine: the first page finishes. */
	private static MainActivity startAndFinishFirstPage() throws Exception {
		MainActivity activity = start();
		// Reports the URL the activity itself loaded, as the engine would.
		shadowOf(webView()).getWebViewClient().onPageFinished(webView(), shadowOf(webView()).getLastLoadedUrl());
		return activity;
	}

	private static MainActivity startAndTapThrice() throws Exception {
		MainActivity activity = start();
		// Taps 1 to 3; the third brings the rate dialog unless RATE_DIALOG is false.
		for (String page : new String[] {"a", "b", "c"}) {
			tap(SITE + page);
		}
		return activity;
	}

	private static void tap(String url) throws Exception {
		// The client's return value is ignored, since the tests check what the app loads or
		// starts; idling runs posted work such as dialogs.
		shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
		ShadowLooper.idleMainLooper();
	}

	/** Answers Rate in a new rate dialog. */
	private MainActivity rate() throws Exception {
		// Clearing the preferences lets the rate dialog come back after an earlier answer.
		preferences.edit().clear().commit();
		MainActivity activity = startAndTapThrice();
		click(rateDialog(), AlertDialog.BUTTON_POSITIVE);
		return activity;
	}

	/** No interstitial shows before the first page, so the latest dialog is the rate dialog. */
	private static AlertDialog rateDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		// Dialog buttons run their listeners through a posted message, hence the idle.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static WebView webView() throws Exception {
		Field webView = MainActivity.class.getDeclaredField("webView");
		webView.setAccessible(true);
		return (WebView) webView.get(null);
	}
}
