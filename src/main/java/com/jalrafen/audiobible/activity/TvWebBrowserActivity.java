package com.jalrafen.audiobible.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * TV web page viewer for the "url" extra. Links open in the same view, and the back key steps
 * back through the visited pages before it closes the screen.
 */
public class TvWebBrowserActivity extends TvActivity
{
    private WebView _webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _webView = new WebView(this);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view rather than handing it to
        // another app.
        _webView.setWebViewClient(new WebViewClient());
        setContentView(_webView);

        String url = getIntent().getStringExtra("url");
        if (url != null)
        {
            setGAScreenName("Web: " + url);
            _webView.loadUrl(url);
        }
        else
        {
            // Without a url there is nothing to show, so the screen closes.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the page history. Once no history is left, the default handling closes
        // the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && _webView != null && _webView.canGoBack())
        {
            _webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        // _webView is destroyed before super.onDestroy() to release the view's resources.
        if (_webView != null)
            _webView.destroy();

        super.onDestroy();
    }
}
