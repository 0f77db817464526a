/*
 * Shows one web page in a WebView with an overlay that is either a transparent progress panel or a
 * white network-error panel with tap-to-retry text. launch puts the URL and title into the intent
 * that onCreate reads, and onCreate blanks the view and starts the load. The WebViewClient drives
 * the overlay. Page start shows progress, and a received error sets isReceivedError and shows the
 * error panel. Page finish hides the overlay only if no error was flagged since the last load or
 * retry.
 */
package com.lantalin.secure.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lantalin.secure.R;
import com.lantalin.secure.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends ActionBarActivity {

	/**
	 * Intent extra keys shared by launch and onCreate.
	 */
	private static final String URL = "url";
	private static final String TITLE = "title";
	private WebView webView;
	private View loadLayoutView, progressView;
	private TextView errorView;
	private boolean isLoading;// 是否在加载
	/**
	 * Set by onWebPageError and cleared by onWebPageLoading and onWebPageRetry; onPageFinished
	 * reads it to decide whether the load succeeded.
	 */
	private boolean isReceivedError;

	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			isLoading = true;
			setLoadingStatus();
			Logger.d("WebViewClient onPageStarted:" + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			isLoading = false;
			onWebPageFinish(!isReceivedError);
			Logger.d("WebViewClient onPageFinished:" + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			isLoading = false;
			onWebPageError();
		}

		// Each in-page navigation blanks the current body, then loads the target in this same
		// WebView with the extra header xdm: android; returning true stops the WebView from also
		// loading the URL itself without that header.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Map<String, String> header = new HashMap<String, String>(1);

			webView.loadUrl("javascript:document.body.innerHTML=\"\";");
			header.put("xdm", "android");
			view.loadUrl(url, header);
			Logger.d("WebViewClient shouldOverrideUrlLoading:" + url);

			return true;
		}
	};
	private Runnable onWebErrorRunnable = new Runnable() {

		@Override
		public void run() {
			onWebPageError();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_web);
		String url = getIntent().getStringExtra(URL);
		String title = getIntent().getStringExtra(TITLE);
		webView = (WebView) findViewById(R.id.webview);
		loadLayoutView = findViewById(R.id.load_layout);
		progressView = findViewById(R.id.progressbar);
		errorView = (TextView) findViewById(R.id.error_view);
		errorView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onWebPageRetry();
			}
		});
		// JavaScript must be on because blanking the page and retrying are both done through
		// javascript: URLs.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebViewClient(mWebViewClient);
		// Clears the error flag and shows the progress overlay before the first load begins.
		onWebPageLoading();
		webView.loadUrl(url);
		setTitle(title);
	}

	protected void onWebPageRetry() {
		isReceivedError = false;
		// Reloads the current document from script rather than calling loadUrl with the original
		// URL; clearing the flag first lets the next onPageFinished hide the overlay.
		webView.loadUrl("javascript:window.location.reload(true);");
		setLoadingStatus();
	}

	protected void onWebPageLoading() {
		isReceivedError = false;
		webView.loadUrl("javascript:document.body.innerHTML=\"\";");
		setLoadingStatus();
	}

	protected void onWebPageFinish(boolean loadOk) {
		// Dropping any pending runnable keeps at most one delayed error pass queued.
		webView.removeCallbacks(onWebErrorRunnable);
		if (loadOk) {
			loadLayoutView.setVisibility(View.GONE);
		} else {
			// After a failed load finishes, the error handling runs again 30 ms later, blanking
			// whatever the WebView rendered and showing the error panel again.
			webView.postDelayed(onWebErrorRunnable, 30);
		}
	}

	protected void onWebPageError() {
		isReceivedError = true;
		webView.loadUrl("javascript:document.body.innerHTML=\"\";");
		setNetErrorStatus();
	}

	private void setLoadingStatus() {
		loadLayoutView.setVisibility(View.VISIBLE);
		loadLayoutView.setBackgroundColor(Color.TRANSPARENT);
		errorView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
	}

	private void setNetErrorStatus() {
		loadLayoutView.setVisibility(View.VISIBLE);
		loadLayoutView.setBackgroundColor(Color.WHITE);
		errorView.setText(R.string.network_unavailable);
		errorView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
	}

	public static void launch(Context context, String url, String title) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra(URL, url);
		intent.putExtra(TITLE, title);
		context.startActivity(intent);
	}

}
