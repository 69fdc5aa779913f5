/*
 * Drives MainActivity under Robolectric as a scripted session and prints a report after launch and
 * after each step. The offline property starts it with no network, and steps holds comma-separated
 * actions, each being a link URL, back, or a dialog button label. serve() stands in for the web
 * engine, giving progress and page-finished callbacks once for each newly loaded URL. Every step
 * is followed by idling the looper, serving, then reporting.
 */
package com.ixdelia.whappgames;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The README's start: runs MainActivity through -Dsteps. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private Activity activity;
	private String served;
	/**
	 * Counts the toasts already reported; the shadow's count only grows, so a rise means new
	 * toasts, and of those only the latest is printed.
	 */
	private int toasts;

	@Test
	public void run() throws Exception {
		// Read before the activity is built, so its startup already finds no active network.
		if (Boolean.getBoolean("offline")) {
			shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		show("launch");
		if (serve()) {
			show("first page finished");
		}
		// An unset property splits into one empty step, which is skipped; for example
		// -Dsteps=back,Close gives two steps.
		for (String step : System.getProperty("steps", "").split(",")) {
			List<AlertDialog> dialogs = dialogs();
			// The top dialog is taken before the step acts, so labels match what the last report
			// printed.
			AlertDialog top = dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
			if (step.isEmpty()) {
				continue;
			} else if (step.contains(":")) {
				// Any step with a colon counts as a tapped link, even while a dialog shows.
				shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), step);
			} else if (step.equals("back") && top == null) {
				activity.onBackPressed();
			} else if (step.equals("back")) {
				top.cancel();
			} else if (top != null) {
				// Tries -3, -2 and -1 (neutral, negative, positive); every button whose text
				// equals the step is clicked, and an unmatched label does nothing.
				for (int which = -3; which <= -1; which++) {
					if (top.getButton(which).getText().toString().equals(step)) {
						top.getButton(which).performClick();
					}
				}
			}
			ShadowLooper.idleMainLooper();
			serve();
			show(step);
		}
	}

	/** The web engine: reports progress and "page finished" for a URL that the app has just loaded. */
	private boolean serve() throws Exception {
		WebView webView = webView();
		// Each loadUrl hands over a new String, so a page loaded again is served again.
		String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
		if (url == null || url == served) {
			return false;
		}
		served = url;
		for (int progress = 50; progress <= 100; progress += 50) {
			shadowOf(webView).getWebChromeClient().onProgressChanged(webView, progress);
			System.out.println("engine: progress " + progress + ", " + bar());
		}
		// History is pushed before onPageFinished so the WebView's URL and back stack already hold
		// the page when the app reacts.
		shadowOf(webView).pushEntryToHistory(url);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		return true;
	}

	private void show(String step) throws Exception {
		// One second of posted work runs first, such as the delayed hiding of the bar after
		// progress 100.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		boolean splash = activity.findViewById(R.id.progressBar1) != null;
		View banner = activity.findViewById(R.id.adView);
		System.out.println("== " + step + "\n" + (splash ? "splash" : "main") + " layout, " + bar()
				+ (banner == null ? "" : banner.isShown() ? ", banner visible" : ", banner hidden")
				+ ", finished: " + activity.isFinishing());
		if (webView() != null) {
			System.out.println("webview: " + webView().getUrl());
		}
		for (AlertDialog dialog : dialogs()) {
			String line = "dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
			for (int which = -1; which >= -3; which--) {
				Button button = dialog.getButton(which);
				line += button.getVisibility() == View.VISIBLE ? " [" + button.getText() + "]" : "";
			}
			System.out.println(line);
		}
		// Drains every intent started since the last report, so each prints once.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("opened: " + (intent.getComponent() != null
					? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData()));
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private String bar() {
		ProgressBar bar = activity.findViewById(R.id.progressBar1);
		// Falls back to the main layout's bar; the code expects one of the two to exist.
		bar = bar != null ? bar : activity.findViewById(R.id.progressBar2);
		return bar.getVisibility() == View.VISIBLE ? "bar " + bar.getProgress() : "bar hidden";
	}

	/** The dialogs that show, the top one last. */
	private static List<AlertDialog> dialogs() {
		List<AlertDialog> dialogs = new ArrayList<>();
		// Shown dialogs stay in this list after dismissal, so isShowing filters them, keeping the
		// order they were shown in.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialogs.add((AlertDialog) dialog);
			}
		}
		return dialogs;
	}

	private static WebView webView() throws Exception {
		Field webView = MainActivity.class.getDeclaredField("webView");
		webView.setAccessible(true);
		// The field is static, so it is read with a null receiver.
		return (WebView) webView.get(null);
	}
}
