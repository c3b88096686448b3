package com.jalrafen.audiobible.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebView whose text style, colors and columns are pushed into the loaded page through JavaScript
 * calls; settings made before the page script reports itself loaded are only stored and are
 * applied when the page is next built by setHTML.
 */
public class StyleableWebView extends FixedWebView {

    /**
     * setWebViewClient only accepts this type, so any custom client must extend it.
     */
    public static class StyleableWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
        }

    }
    /**
     * Scroll events reach the listener only between onUserScrollStarted and onUserScrollFinished,
     * so scrolls caused by the page itself are not reported.
     */
    private final Logger _logger = LoggerFactory.getLogger(StyleableWebView.class);

    private static final String CSS_LINK = "<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\" />\n";

    private OnScrollListener _scrollListener;
    /**
     * Starts true so scrolls before any user gesture are not reported.
     */
    private boolean _ignoreScrollChange = true;

    private boolean _jsLoaded;
    private boolean _multicolumn;
    private String _font;
    private int _fontSize;
    private int _textColor;
    private int _backgroundColor;

    private WebViewClient _webViewClient;

    private void setJavaScriptLoaded(boolean loaded)
    {
        _jsLoaded = loaded;
    }

    private boolean isJavaScriptLoaded()
    {
        return _jsLoaded;
    }

    public StyleableWebView(Context context)
    {
        this(context, null);
    }

    public StyleableWebView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    public StyleableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        // Suppressed unless a user scroll is in progress.
        if (!_ignoreScrollChange && _scrollListener != null)
        {
            _scrollListener.onScroll(l, t, oldl, oldt);
        }
    }

    @Override
    protected void onUserScrollStarted()
    {
        super.onUserScrollStarted();
        _ignoreScrollChange = false;
    }

    @Override
    protected void onUserScrollFinished()
    {
        super.onUserScrollFinished();
        _ignoreScrollChange = true;

        if (_scrollListener != null)
        {
            _scrollListener.onScrollFinished();
        }
    }

    @Override
    protected void onSwipeDown()
    {
        super.onSwipeDown();

        if (_scrollListener != null)
        {
            _scrollListener.onSwipeDown();
        }
    }

    @Override
    protected void onSwipeUp()
    {
        super.onSwipeUp();

        if (_scrollListener != null)
        {
            _scrollListener.onSwipeUp();
        }
    }

    private void setup()
    {
        // Skipped in the layout editor, where WebView settings and JavaScript are not available.
        if (isInEditMode()) return;

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setAllowContentAccess(true);
        // File access stays on for asset and resource URLs, but file pages may not read other
        // files or other origins.
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);

        // These setters run before any page is loaded, so they only record the defaults that
        // setHTML writes into the template.
        setBackgroundColor(0xffffffff);
        setTextColor(0xff000000);
        setFont("sans-serif", 16);

        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new StyleableWebViewClient());

        // The page script calls app.onJavascriptLoaded() once ready; until then every
        // executeJavascript call is dropped.
        addJavascriptInterface(new OnJavascriptLoadedListener(this), "app");
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Throws for any other client, including a plain WebViewClient.
        if (!(client instanceof StyleableWebViewClient))
        {
            throw new IllegalArgumentException("client must extend StyleableWebViewClient");
        }
        super.setWebViewClient(client);

        // Kept so the page-finished callback can be sent again once the page script is ready.
        _webViewClient = client;
    }

    /**
     * Listener to get informed of a Javascript load event.
     */
    public static class OnJavascriptLoadedListener
    {
        StyleableWebView _webView;

        OnJavascriptLoadedListener(StyleableWebView webView)
        {
            _webView = webView;
        }

        @JavascriptInterface
        public void onJavascriptLoaded()
        {
            // JavascriptInterface methods run on a WebView background thread, so the work is
            // posted to the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                _webView.setJavaScriptLoaded(true);
                // The flag is set first, otherwise executeJavascript would drop this call.
                _webView.executeJavascript("handleResize()");
                // Passes an empty URL; clients should not rely on it in this second
                // onPageFinished.
                if (_webView._webViewClient !=  null) _webView._webViewClient.onPageFinished( _webView, "");
            });
        }
    }

    /**
     * Sets the listener to be notified of WebView scroll events.
     * @param listener The listener object.
     */
    public void setOnScrollListener(OnScrollListener listener)
    {
        _scrollListener = listener;
    }

    /**
     * Enables or disables multi column text
     * @param isMulticolumn Whether to enable or disable multi column text
     */
    public void setMulticolumn(boolean isMulticolumn)
    {
        _multicolumn = isMulticolumn;
        applyColumns();
    }

    public boolean getMulticolumn()
    {
        return _multicolumn;
    }

    /**
     * Sets the font to use in the StyleableWebView.
     * @param fontFace The name of the font to use.
     * @param fontSize The size of the font to use
     */
    public void setFont(String fontFace, int fontSize)
    {
        _font = fontFace;
        _fontSize = fontSize;
        applyFont();
    }

    public String getFont() { return _font; }
    public int getFontSize() { return _fontSize; }

    /**
     * Sets the text color of the body element
     * @param textColor The text color to set the element to
     */
    public void setTextColor(int textColor)
    {
        _textColor = textColor;
        applyTextColor();
    }

    public int getTextColor()
    {
        return _textColor;
    }

    /**
     * Sets an element's text color
     * @param textColor The color to set the element to
     * @param elementSelector The selector for the element
     */
    public void setTextColor(int textColor, String elementSelector)
    {
        applyTextColor(textColor, elementSelector);
    }

    /**
     * Sets an element's bold text.
     * @param isBold Whether to set or clear, if bold text
     * @param elementSelector The element to modify
     */
    public void setBold(boolean isBold, String elementSelector)
    {
        applyBold(isBold, elementSelector);
    }

    /**
     * Sets the view's background color and records it for the page that setHTML builds.
     * @param backgroundColor The background color
     */
    @Override
    public void setBackgroundColor(int backgroundColor)
    {
        super.setBackgroundColor(backgroundColor);
        _backgroundColor = backgroundColor;
    }

    /**
     * Sets an element's background color
     * @param backgroundColor The color to set the background to
     * @param elementSelector The element to modify
     */
    public void setBackgroundColor(int backgroundColor, String elementSelector)
    {
        applyBackgroundColor(backgroundColor, elementSelector);
    }

    /**
     * Sets an element's underline color.
     * @param underlineColor The color to set the underline to. If Color.TRANSPARENT then removes any underline.
     * @param elementSelector The element to modify
     */
    public void setUnderlineColor(int underlineColor, String elementSelector)
    {
        applyUnderlineColor(underlineColor, elementSelector);
    }

    /**
     * Cause the web view to scroll to a particular element
     * @param scrollPos The position to scroll to
     * @param elementId The element id to make visible
     */
    public void scroll(String scrollPos, String elementId, boolean smooth)
    {
        performScroll(scrollPos, elementId, smooth);
    }

    /**
     * Sets the HTML to display in the StyleableWebView.
     * @param html The HTML content to display
     * @param customStyles List of stylesheet paths containing additional styles to be applied to the content
     * @param bundleBasePath Path to use as the root of the bundle
     * @param isRtl Whether the content is Right-to-Left
     */
    public void setHTML(String html, List<String> customStyles, String bundleBasePath, boolean isRtl)
    {
        if (html == null) {
            _logger.error("html source is null");
            return;
        }

        try
        {
            // The wrapper template holds $...$ placeholders that are replaced below.
            String page = FileUtils.read("/android_asset/html/page_android.html");
            final StringBuilder styles = new StringBuilder();

            if (customStyles != null)
            {
                for (String style : customStyles)
                {
                    styles.append(String.format(CSS_LINK, style.replace("/android_asset/", "file:///android_asset/")));
                }
            }

            // Only the body's inner content is kept when the source has a body tag; otherwise the
            // whole source is inserted as is. DOTALL lets the body span several lines.
            Pattern p = Pattern.compile("<body>(.*?)</body>", Pattern.DOTALL | Pattern.MULTILINE);
            Matcher m = p.matcher(html);

            if (m.find())
            {
                html = m.group(1);
            }
            if (html == null) html = "";

            // $FONT_FAMILY$ is replaced before $FONT$ and $FONT_SIZE$ before $FONT$ only matters
            // if one placeholder contains another; each replace changes every occurrence.
            page = page
                    .replace("$BUNDLE_PATH$", "file:///android_asset/html")
                    .replace("$FONTS_PATH$", "file:///android_res/font")
                    .replace("$CUSTOM_CSS$", styles)
                    .replace("$CONTENT$", html)
                    .replace("$BODY_CLASS$", _multicolumn ? "columns" : "'")
                    .replace("$BACKGROUND_COLOR$", getJsColor(_backgroundColor))
                    .replace("$FONT_FAMILY$", _font)
                    .replace("$FONT_SIZE$", Integer.toString(_fontSize))
                    .replace("$FONT$", "roboto")
                    .replace("$TEXT_COLOR$", getJsColor(_textColor).replace("\"", ""))
                    .replace("$TEXT_DIRECTION$", isRtl ? "rtl" : "ltr")
                    .replace("$TEXT_ALIGN$", isRtl ? "right" : "left");

            // Cleared before loading so style calls made while the new page loads are dropped, not
            // sent to the old page.
            setJavaScriptLoaded(false);
            // Clears the previous page before the new content is loaded.
            loadUrl("about:blank");
            loadDataWithBaseURL("file://" + bundleBasePath + "/", page, "text/html", "UTF-8", null);
        } catch (IOException e)
        {
            _logger.error("Failed to load wrapper 'page.html'", e);
        }
    }

    /**
     * Performs a scroll of the web view to make a particular container visible
     * @param elementId The container element scroll into view
     */
    public void performScroll(String scrollPos, String elementId, boolean smooth)
    {
        // Arguments are inserted in double quotes without escaping, so ids and positions must not
        // contain quotes or backslashes.
        executeJavascript("makeElementVisible(\"" + elementId + "\",\"" + scrollPos + "\"," + smooth + ")");
    }



    /**
     * Applies the multi column setting
     */
    private void applyColumns()
    {
        executeJavascript("enableColumns(" + _multicolumn + ")");
    }

    /**
     * Applies the text style (font, font size)
     */
    private void applyFont()
    {
        executeJavascript("setFontAndFamily(\"roboto\", \"" + _font + "\", " + _fontSize + ")");
    }

    /**
     * Applies the text color to the body element
     */
    private void applyTextColor()
    {
        applyTextColor(_textColor, "body");
    }

    /**
     * Applies the text color to the specified element
     * @param textColor The text color
     * @param elementSelector Selector for the element
     */
    private void applyTextColor(int textColor, String elementSelector)
    {
        // Colors with alpha 0 are sent as null, which the page uses to clear the style.
        executeJavascript("setElementTextColor(\"" + elementSelector + "\"," + getJsColor(textColor) + ")");
    }

    /**
     * Applies the bold state to an element.
     * @param isBold True to set bold, false to clear bold
     * @param elementSelector Selector for the element
     */
    private void applyBold(boolean isBold, String elementSelector)
    {
        executeJavascript("setElementBold(\"" + elementSelector + "\"," + Boolean.toString(isBold) + ")");
    }

    /**
     * Applies the background color to an element.
     * @param backgroundColor The background color, or Color.TRANSPARENT to clear any background color.
     * @param elementSelector Selector for the element
     */
    private void applyBackgroundColor(int backgroundColor, String elementSelector)
    {
        executeJavascript("setElementBackgroundColor(\"" + elementSelector + "\"," + getJsColor(backgroundColor) + ")");
    }

    /**
     * Applies the underline color to an element.
     * @param underlineColor The underline color, or Color.TRANSPARENT to clear any underline.
     * @param elementSelector Selector for the element
     */
    private void applyUnderlineColor(int underlineColor, String elementSelector)
    {
        executeJavascript("setElementUnderlineColor(\"" + elementSelector + "\"," + getJsColor(underlineColor) + ")");
    }

    /**
     * Executes JavaScript in the context of the web view.
     * @param statement The statement to be executed.
     */
    private void executeJavascript(String statement)
    {
        // Calls before the page script reports ready are dropped, not queued.
        if (isJavaScriptLoaded())
        {
            loadUrl("javascript:" + statement);
        }
    }

    /**
     * Converts a color to a Javascript-interpretable color string.
     * @param color The color to convert.
     * @return A color string suitable for use with Javascript.
     */
    private String getJsColor(int color)
    {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);

        String jsColor = "null";

        if (alpha != 0)
        {
            jsColor = String.format(Locale.US, "\"rgba(%d,%d,%d,%.3f)\"", red, green, blue, alpha / 255f);
        }

        return jsColor;
    }

    public interface OnScrollListener
    {
        /**
         * Method invoked when the web view has been scrolled.
         */
        void onScroll(int l, int t, int oldl, int oldt);

        /**
         * Method invoked when the user is finished scrolling the web view.
         */
        void onScrollFinished();

        /**
         * Method invoked in response to user swipes
         */
        void onSwipeUp();
        void onSwipeDown();
    }
}
