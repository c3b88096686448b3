package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.view.FixedWebView;
import com.jalrafen.billing.Product;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtmlViewerActivity extends BaseActivity {

	///////////////////////////////////////////////////////////////////////////
	// Local Broadcast Receiver stuff
	///////////////////////////////////////////////////////////////////////////
	private class LocalBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Purchase and restore broadcasts are handled alike: the dialog appears only when the
			// product's purchase SKU equals, ignoring case, the SKU this screen requested, and its
			// OK button closes the activity.
			switch (intent.getAction()) {
			case "BillingProductPurchasedNotification":
			case "BillingProductRestoredNotification":

				Product product = intent.getParcelableExtra("BillingProductField");

				if (product != null && product.getPurchaseSku().equalsIgnoreCase(_inAppProductPurchaseRequestSKU)) {
					new AlertDialog.Builder(HtmlViewerActivity.this)
						.setTitle(String.format(getString(R.string.purchased_item), product.getName()))
						.setMessage(getString(R.string.thank_you))
						.setPositiveButton(getString(R.string.ok), (dlg, whichButton) -> finish()).show();

				}

				break;
			}
		}
	}

	private final Logger _logger = LoggerFactory.getLogger(HtmlViewerActivity.class);

	private FixedWebView _webView;
	private LocalBroadcastReceiver _localBroadcastReceiver;
	/**
	 * Store SKU of the last purchase this screen started; set to empty when the requested item was
	 * already owned.
	 */
	private String _inAppProductPurchaseRequestSKU;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup is skipped when the base class has already decided to finish.
		if (!isFinishing()) {

			setGAScreenName("Internal Web Browser");

			setContentView(R.layout.activity_html_viewer);
			setDisplayHomeAsUpEnabled(true);

			_webView = findViewById(R.id.html_viewer_web_view);

			_webView.setBackgroundColor(Color.WHITE);

			// Sends this fixed user agent string with every request instead of the WebView
			// default.
			_webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.3.4; en-us; Kindle Fire Build/GINGERBREAD) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

			_webView.setWebChromeClient(new FSWebChromeClient(this) {

				@Override
				public void onProgressChanged(WebView view, int progress) {
					ProgressBar progressBar = HtmlViewerActivity.this.findViewById(R.id.html_viewer_progress_bar);
					if (progressBar != null) {
						// Below 100 the bar shows the percentage; at 100 it is hidden and reset to
						// 0 so the next load starts from an empty bar.
						if (progress < 100) {
							progressBar.setVisibility(View.VISIBLE);
							progressBar.setProgress(progress);
						} else {
							progressBar.setVisibility(View.GONE);
							progressBar.setProgress(0);
						}
					}
				}

				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
					Log.d("alert", message);

					// The alert text becomes a long toast and confirm() is called at once so the
					// page's script continues; returning true stops the WebView from showing its
					// own dialog.
					Toast.makeText(HtmlViewerActivity.this, message, Toast.LENGTH_LONG).show();
					result.confirm();
					
					return true;
				}

			});

			_webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Only the inappbuy scheme is compared ignoring case; the other prefix checks
					// are case-sensitive.
					if (url.toLowerCase().startsWith("inappbuy://")) {

						// handle special in-app buy links
						handleInAppBuyRequest(url);
					}
					else if (url.startsWith("rtsp") || url.startsWith("http://player.vimeo")) {

						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);

					}
					else if (handlesResourceType(url)) {

						downloadResource(url);

					}
					else if (MailTo.isMailTo(url)) {

						Intent intent = new Intent(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse(url));

						startActivity(Intent.createChooser(intent, getString(R.string.send_email_activity_chooser_title)));

					} else if (url.startsWith("file:///android_asset/webkit/")){

						// IGNORE
					}
					else {

						// open link on web viewer
						view.loadUrl(url);

					}
					// Returning true for every URL means the WebView never navigates on its own,
					// which is why the last branch calls loadUrl itself.
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					View backButton = HtmlViewerActivity.this.findViewById(R.id.html_viewer_nav_back_button);
					View forwardButton = HtmlViewerActivity.this.findViewById(R.id.html_viewer_forward_button);

					// Both buttons must be found before either is touched; after each page they
					// follow the WebView's back and forward history.
					if (backButton != null && forwardButton != null) {
						backButton.setEnabled(_webView.canGoBack());
						forwardButton.setEnabled(_webView.canGoForward());
					}
				}
			});

			_webView.getSettings().setAllowContentAccess(true);
			_webView.getSettings().setAllowFileAccess(true);

			_webView.getSettings().setUseWideViewPort(true);
			_webView.getSettings().setBuiltInZoomControls(true);
			_webView.getSettings().setSupportZoom(true);
			_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			_webView.getSettings().setJavaScriptEnabled(true);
			_webView.getSettings().setPluginState(WebSettings.PluginState.ON);

			_webView.getSettings().setDisplayZoomControls(false);

			// With the wide viewport enabled, the smallest initial scale makes pages start zoomed
			// out.
			_webView.setInitialScale(1);
			_webView.clearHistory();

			// One receiver instance is registered for both actions, so the single
			// unregisterReceiver call in onDestroy removes both.
			_localBroadcastReceiver = new LocalBroadcastReceiver();
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
			broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductPurchasedNotification"));
			broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductRestoredNotification"));

		}

	}

	@Override
	protected void onDestroy() {
		// The receiver is null when onCreate skipped setup, and it is nulled after unregistering,
		// so it is unregistered at most once.
		if (_localBroadcastReceiver != null) {
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
			broadcastManager.unregisterReceiver(_localBroadcastReceiver);
			_localBroadcastReceiver = null;
		}

		if (_webView != null) {
			// Releases the WebView's internal resources; it must not be used after this.
			_webView.destroy();
		}
		super.onDestroy();
	}

	private void handleInAppBuyRequest(String url) {

		String originalSKU = url.substring(url.lastIndexOf('/') + 1);
		BillingManager billingManager = BillingManager.manager();

		String storeSku = billingManager.getStoreId(originalSKU);

		if (!billingManager.isOwned(storeSku)) {

			// Remembered so LocalBroadcastReceiver can match the later purchase or restore
			// broadcast to this request.
			_inAppProductPurchaseRequestSKU = storeSku;
			billingManager.requestPurchase(storeSku, this);

		}
		else {

			// Cleared so that a later broadcast answering an earlier request no longer matches the
			// stored SKU.
			_inAppProductPurchaseRequestSKU = "";

			// We already own the item. Notify user.
			Product item = billingManager.getItem(storeSku);

			// No dialog appears when the item can't be found or is neither owned nor free.
			if (item != null && (item.isOwned() || item.isFree())) {

				new AlertDialog.Builder(this)
					.setTitle(getString(R.string.item_already_owned))
					.setMessage(String.format(getString(R.string.you_own_this_item), item.getName()))
					.setPositiveButton(getString(R.string.ok), (dlg, whichButton) -> finish())
					.show();

			}

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Forwards the pause so the WebView suspends its processing while the activity is in the
		// background; onResume undoes it.
		_webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		_webView.onResume();
	}

	protected void loadUrl(String url) {
		loadUrl(url, false);
	}

	/**
	 * When reticulate is true, the URL is UTF-8 encoded and passed as the url query parameter of a
	 * fixed external address; if encoding fails, the original URL is loaded. Every call also sends
	 * an analytics event with the final URL.
	 */
	protected void loadUrl(String url, boolean reticulate) {
		if (reticulate) {

			try {
				url = "http://www.readability.com/m?url=" + URLEncoder.encode(url, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				_logger.error("Unable to create readability url.", e);
			}
		}

		_webView.loadUrl(url);

		// track web usage...
		AnalyticsTracker.Tracker().sendEventWithCategory("internal web browser", "browse", url, 0L);
	}

	protected void loadLocalContent(String contentFileName) {
		_webView.loadUrl("file:///android_asset/" + contentFileName);
	}

	protected void loadDataWithBaseURL(String baseUrl, String data) {
		// The HTML string is loaded as UTF-8 text/html; baseUrl resolves its relative links and no
		// history URL is set.
		_webView.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
	}

	protected void showNavigationButtons(boolean visible) {
		View navBar = findViewById(R.id.html_viewer_nav_bar);
		if (navBar != null) {
			navBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void goBackward(View view) {
		if (_webView != null) {
			_webView.goBack();
		}
	}

	public void goForward(View view) {
		if (_webView != null) {
			_webView.goForward();
		}
	}

	private boolean isPlaylist(String url) {
		// Suffix test without a dot, ignoring case, so any URL ending in plf or pl2 counts.
		return (url.toLowerCase().endsWith("plf") || url.toLowerCase().endsWith("pl2"));
	}

	private boolean isEBook(String url) {

		// The accepted extension depends on DeviceUtils.isKindleDevice(): prc where it returns
		// true, epub otherwise, so a device accepts only one of the two.
		String extension = DeviceUtils.isKindleDevice() ? "prc" : "epub";
		return url.toLowerCase().endsWith(extension);

	}

	private boolean handlesResourceType(String url) {
		return isPlaylist(url) || isEBook(url);
	}

	private void downloadResource(final String url) {

		try {

			// Parsing first means a malformed URL shows the error dialog before any progress
			// dialog or thread is created.
			final URL _url = new URL(url);
			// Created on the calling UI thread, so handler.post runs the result handling back on
			// that thread.
			final Handler handler = new Handler();

			ProgressDialog downloadDialog = new ProgressDialog(HtmlViewerActivity.this);
			downloadDialog.setMessage(getString(R.string.downloading_file_format_string, (isPlaylist(url) ? "playlist" : "eBook")));
			// Not cancelable, so the user waits until the posted block dismisses it after the
			// download ends.
			downloadDialog.setCancelable(false);
			downloadDialog.show();

			Thread t = new Thread(() -> {

				// download the file
				final ByteArrayOutputStream baos = readResourceFile(_url);

				// The whole file is read into memory on the worker thread before this block is
				// posted; a null result means the read failed.
				handler.post(() -> {

					downloadDialog.dismiss();

					String errorMessage = null;

					if (baos != null) {

						if (isPlaylist(url)) {

							// The downloaded bytes are decoded with the platform default charset
							// and passed to UserContentManager as playlist text.
							Managers.get(UserContentManager.class).importPlaylist(HtmlViewerActivity.this, baos.toString(), null);

						}
						else {

							String fileName = FilenameUtils.getName(url);
							BufferedOutputStream bos = null;

							try {

								// eBooks are saved under the ebooks folder of the StorageManager
								// path, named after the URL's file name, replacing any file of
								// that name.
								File ebookDir = new File(Managers.get(StorageManager.class).getAbsolutePath("/ebooks/"));
								ebookDir.mkdirs();

								final File localFile = new File(ebookDir, fileName);
								bos = new BufferedOutputStream(new FileOutputStream(localFile));
								bos.write(baos.toByteArray());
								bos.close();

								String filePath = localFile.getAbsolutePath();

								Intent intent = new Intent(Intent.ACTION_VIEW);
								// The MIME type comes from the saved path's extension: epub gets
								// application/epub+zip, anything else the mobipocket type.
								intent.setDataAndType(Uri.fromFile(new File(filePath)), filePath.toLowerCase().endsWith("epub") ? "application/epub+zip" : "application/x-mobipocket-ebook");

								startActivity(Intent.createChooser(intent, getString(R.string.choose_ebook_reader_chooser_title)));

							}
							catch (Exception ex) {

								_logger.error("Unable to save temp playlist.", ex);

							}
							finally {

								if (bos != null) {

									try {

										bos.close();

									}
									catch (IOException e) {

										errorMessage = getString(R.string.unable_to_process_file_error_msg);
									}

								}

							}
						}

					}
					else {

						// Reached when readResourceFile returned null, that is, after an
						// IOException.
						errorMessage = getString(R.string.file_missing_error_msg);

					}

					// display error popup
					if (errorMessage != null && errorMessage.length() > 0) {
						// Shown only when a branch above set a non-empty message.
						new AlertDialog.Builder(HtmlViewerActivity.this).setMessage(errorMessage).setPositiveButton(getString(R.string.ok), null).show();
					}

				});

			});

			t.start();
		}
		catch (MalformedURLException mue) {

			new AlertDialog.Builder(this).setMessage(getString(R.string.invalid_url_msg)).setPositiveButton(getString(R.string.ok), null).show();

		}

	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1; a 2500-byte body takes writes
	 * of 1024, 1024 and 452 bytes. Any IOException is logged and turns the result into null.
	 */
	private ByteArrayOutputStream readResourceFile(URL url) {

		ByteArrayOutputStream baos = null;

		int nBytesRead = 0;
		byte[] buffer = new byte[1024];

		try {

			InputStream inputStream = url.openStream();
			baos = new ByteArrayOutputStream();

			do {

				nBytesRead = inputStream.read(buffer);

				if (nBytesRead != -1) {
					baos.write(buffer, 0, nBytesRead);
				}

			} while (nBytesRead != -1);

		}
		catch (IOException ie) {

			_logger.error("Unable to read url", ie);
			baos = null;

		}

		return baos;

	}

}
