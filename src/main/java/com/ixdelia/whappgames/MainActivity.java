/*
 * Shows a splash screen while a hidden WebView loads the configured site URL plus a query string
 * naming the app, then, when the first page finishes, switches to the main layout, moves the
 * WebView into its placeholder and starts banner and interstitial ads. Links on the configured
 * domain stay in the WebView and carry the query string; other links, including WhatsApp send
 * links, are handed to other apps. Each in-domain navigation counts toward interstitial display
 * and a rating prompt whose answer is saved in shared preferences. Without a network, a dialog
 * offers retry or exit.
 */
package com.ixdelia.whappgames;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity {

	/**
	 * These fields are static, so they outlive one activity instance; onCreate resets pageLoaded
	 * and rateDialogPending, but adCounter keeps counting for the whole process.
	 */
	private static WebView webView = null;
	private static boolean pageLoaded = false;
	private static int adCounter = 0;
	private static String queryString;
	/**
	 * Read from preferences in onCreate and set false once the prompt has been shown, so it
	 * appears at most once while the process lives.
	 */
	private static boolean rateDialogPending;
	private ProgressBar progressBar;
	private ProgressBar splashProgressBar;
	private SharedPreferences preferences;
	private AdView adView;
	private InterstitialAd interstitialAd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.splash_screen);
				
		this.preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Defaults to true, so the prompt stays eligible until the user picks rate or never.
		rateDialogPending = preferences.getBoolean("RATE_DIALOG", true);
		// Reset because the static may still be true from an earlier instance, and onBackPressed
		// relies on it.
		pageLoaded = false;
		
		// For example, "?is_webview=1&app_id=com.ixdelia.whappgames".
		queryString = "?is_webview=1&app_id=" + getPackageName();
		
		// With no network the splash layout stays up and only the dialog is shown.
		if (this.isNetworkAvailable()) {
			this.splashProgressBar = findViewById(R.id.progressBar1);
			this.setupWebView();		
		} else {
			this.showNoConnectionDialog();		
		}
	}

	/**
	 * Created after the first page finishes; handleAdsAndRating shows it later and reloads it.
	 */
	private void loadInterstitial() {
		this.interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(this.getResources().getString(R.string.id_intersticial));
		interstitialAd.loadAd(new AdRequest.Builder().build());	
	}
	
	private void handleAdsAndRating() {
		// Called for each in-domain link the user follows.
		adCounter++;
		
		// show interstitial ad every two clicks and load the next one
		if ((interstitialAd != null) && (interstitialAd.isLoaded()) && ((adCounter % 2) == 1)) {
			interstitialAd.show();
			interstitialAd.loadAd(new AdRequest.Builder().build());		
		}
				
		// ask for rating on the third click (unless the user declined it before)
		if (adCounter == 3 && rateDialogPending) {
			this.showRateDialog();
			rateDialogPending = false;
		}		
	}
	
	private void loadBannerAd() {
		// Kept hidden until an ad arrives, so an empty banner takes no space.
		adView = this.findViewById(R.id.adView);
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			}
		});
		adView.loadAd(new AdRequest.Builder().build());
	}
	
	/**
	 * Returns false when there is no active network or it is not connected.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = 
	    		(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    if (activeNetInfo == null) {
	        return false;
	    } else if (!activeNetInfo.isConnected()) {
	        return false;
	    }
	    return activeNetInfo.isAvailable();
	}

	private void showNoConnectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getResources().getString(R.string.no_connection_message));
        builder.setTitle(this.getResources().getString(R.string.no_connection_title));
        // Cancelling the dialog closes the activity; retry starts a fresh instance, which checks
        // the network again.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	 public void onCancel(DialogInterface dialog) {
	    		finish();
	         }
	     });  
        builder.setPositiveButton(this.getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
       	 	public void onClick(DialogInterface dialog, int which) {
       	 		startActivity(new Intent(MainActivity.this, MainActivity.class));
       	 		finish();
       	 	}
        });
        builder.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
       	 	public void onClick(DialogInterface dialog, int which) {
       	 		finish();
       	 	}
        });
        builder.create().show();
	}

	@Override
	public void onBackPressed() {
		// Before the first page finishes, back behaves as default; afterwards it walks back
		// through the WebView history.
		if (pageLoaded) {
			if ((webView != null) && (webView.canGoBack())) {
			    webView.goBack();
			    return;
			} else {
				super.onBackPressed();	
			}
		}
		super.onBackPressed();	
	}

	private void showRateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(this.getResources().getString(R.string.message_qualify_app));
        builder.setTitle(getResources().getString(R.string.title_qualify_app));  
        builder.setPositiveButton(this.getResources().getString(R.string.ok_qualify_app), new DialogInterface.OnClickListener() {
       	 	public void onClick(DialogInterface dialog, int which) {
       	 	   // Saving false stops the prompt on later launches; the negative button does the
       	 	   // same without opening the store.
       	 	   preferences.edit().putBoolean("RATE_DIALOG", false).commit();
       	 	   openPlayStore();
       	 	}
        });
        builder.setNegativeButton(this.getResources().getString(R.string.never_qualify_app), new DialogInterface.OnClickListener() {
       	 	public void onClick(DialogInterface dialog, int which) {
       	 	   preferences.edit().putBoolean("RATE_DIALOG", false).commit();
       	 	}
        });
        builder.setNeutralButton(this.getResources().getString(R.string.notnow_qualify_app), new DialogInterface.OnClickListener() {
       	 	public void onClick(DialogInterface dialog, int which) {
       	 	}
        });
        builder.create().show();
	}
	
	/**
	 * Tries the store app's market scheme, then the web store page, then shows a toast if neither
	 * can be opened.
	 */
	private void openPlayStore() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + getPackageName()));
		try {
		    startActivity(intent);
		} catch (ActivityNotFoundException e1) {
		    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
		    try {
		        startActivity(intent);
		    } catch (ActivityNotFoundException e2) {
		    	Toast.makeText(this, getResources().getString(R.string.no_market), Toast.LENGTH_SHORT).show();
		    }
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		// The WebView is built while the splash layout is shown, and the splash bar reports its
		// progress.
		webView = new WebView(this);
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.loadUrl(this.getResources().getString(R.string.url) + queryString);
    	
    	webView.setWebChromeClient(new WebChromeClient() {
    		public void onProgressChanged(WebView view, int progress) {
    			splashProgressBar.setProgress(progress);
    		}
    	});
    	
    	webView.setWebViewClient(new WebViewClient() {
    		// Belongs to this client, so the layout switch below happens only for the first
    		// finished page.
    		private boolean firstLoad = true;
  
    		// WhatsApp send links are checked first, so they return 2 even if they contain the
    		// domain; 0 is the configured domain, 1 is anything else.
    		private int getUrlType(String url) {
    			if (url.contains("whatsapp://send")) {
    				return 2;
    			}
    			
    			if (url.contains(MainActivity.this.getResources().getString(R.string.domain))) {
    				return 0;
    			}
    			
    			return 1;
    		}
    		
    		public void onPageFinished (WebView view, String url) {
    			MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    			
    			if (this.firstLoad) {
    				this.firstLoad = false;
    				pageLoaded = true;
	                // load main layout
	                MainActivity.this.setContentView(R.layout.activity_main);
	                
	                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	                MainActivity.this.progressBar = findViewById(R.id.progressBar2);

	                // draw ad
	                MainActivity.this.progressBar.setVisibility(View.GONE);
	                loadBannerAd();
	                loadInterstitial();
	               
	                // draw webview
	                FrameLayout layout = findViewById(R.id.webViewPlaceholder);
	            	
	            	// A view can have only one parent, so it is detached before being added to the
	            	// placeholder.
	            	if (webView.getParent() != null) {
	            		((ViewGroup) webView.getParent()).removeView(webView);
	            	}
	        
	                layout.addView(webView);
	                webView.requestFocus(View.FOCUS_DOWN);
	                // Replaces the splash progress client, since the splash bar is gone; the main
	                // bar is hidden one second after reaching 100 and shown again for any lower
	                // value.
	                webView.setWebChromeClient(new WebChromeClient() {
	            		public void onProgressChanged(WebView view, int progress) {
	            			
	            			MainActivity.this.progressBar.setProgress(progress);
	            				
	            			if (progress == 100) {
	            				new Handler().postDelayed(new Runnable() {
	
	            					@Override
	            		            public void run() {
            				        	MainActivity.this.progressBar.setVisibility(View.GONE);
	            					}
	            				}, 1000);
            				} else {
            					MainActivity.this.progressBar.setVisibility(View.VISIBLE);
            				}
            			}
            		});		                
	            }
    		}
    		
    		public boolean shouldOverrideUrlLoading (WebView view, String url){
    			int urlType = this.getUrlType(url);
    			
    			if (urlType == 0) {
    				// URLs already carrying is_webview=1 load unchanged; others get the query
    				// string inserted before any fragment.
    				if (url.contains("is_webview=1")) {
    					view.loadUrl(url);
    				} else {
    					int end = url.indexOf('#') < 0 ? url.length() : url.indexOf('#');
    					String tag = url.substring(0, end).contains("?") ? queryString.replace('?', '&') : queryString;
    					view.loadUrl(url.substring(0, end) + tag + url.substring(end));
    				}
    				
    				handleAdsAndRating();
    			} else {
    				if (urlType == 2) {
        				// Removes the app's query string in both its '?' and '&' forms, so it is
        				// not passed on to the external app.
        				url = url.replace(queryString, "").replace(queryString.replace('?', '&'), "");
        			}
    				
        		    try {
        		    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        		    } catch (ActivityNotFoundException e) {
        		    	// No app opens this link.
        		    }
    			}
    			
    			// Returning true stops the WebView from loading the URL itself; every navigation
    			// is handled above.
    			return true;
    		}
    	});
	}
}
