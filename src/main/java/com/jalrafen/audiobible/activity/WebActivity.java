/*
 * Shows web content from the extras of its launching intent: a URL (which takes priority), or an
 * HTML string with an optional base path. A URL that contains the external-browser marker goes to
 * the system browser with ACTION_VIEW, and this activity then finishes. Other URLs load in place,
 * optionally without the navigation buttons or through the readability mode. If neither extra is
 * set, nothing is loaded.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class WebActivity extends HtmlViewerActivity
{
    /**
     * Keys for the intent extras read in onCreate.
     */
    public static final String TITLE = "title";
    public static final String URL = "url";
    public static final String USE_READABILITY = "useReadability";
    public static final String HTML = "html";
    public static final String HTML_BASE_PATH = "html_base_path";
    public static final String HIDE_NAV_BAR = "hideNavBar";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String url = intent.getStringExtra(URL);
        String html = intent.getStringExtra(HTML);
        String htmlBasePath = intent.getStringExtra(HTML_BASE_PATH);

        if (url != null)
        {
            if (shouldLaunchExternalBrowser(url))
            {
                Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(webIntent);
                finish();
            }
            else
            {
                boolean hideNavBar = intent.getBooleanExtra(HIDE_NAV_BAR, false);
                if (hideNavBar)
                {
                    showNavigationButtons(false);
                }
                boolean useReadability = intent.getBooleanExtra(USE_READABILITY, false);
                loadUrl(url, useReadability);
                setTitle(intent.getStringExtra(TITLE));
            }
        }
        else if (html != null)
        {
            loadDataWithBaseURL(htmlBasePath, html);
            setTitle(intent.getStringExtra(TITLE));
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private Boolean shouldLaunchExternalBrowser(String url)
    {
        // The check ignores case, so any URL whose query contains fswt=external in any casing
        // opens outside the app.
        return url.toLowerCase().contains("fswt=external");
    }
}
