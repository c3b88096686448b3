/*
 * Shows a title and body text as an HTML page in a web view on a cast display. setText saves the
 * title, text and position. Once onCreate has found the web view, setText also builds the page and
 * loads it, with _htmlPath as the base URL. setHtmlPath and setStyleSheets re-render using the
 * saved values. Values set before onCreate are therefore kept and shown when onCreate calls
 * setText.
 */
package com.jalrafen.audiobible.cast;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.view.FixedWebView;
import com.google.android.gms.cast.CastPresentation;

import java.util.List;

/**
 * Presentation for displaying a title and text on the remote display.
 */
public class TextPresentation extends CastPresentation {

    /**
     * Null until onCreate runs, and while it is null setText only saves its arguments.
     */
    private FixedWebView _webView;

    private String _title;
    private String _text;
    private String _position;
    /**
     * Base URL given to loadDataWithBaseURL, so relative references in the text resolve against
     * it.
     */
    private String _htmlPath;

    /**
     * Each path becomes a stylesheet link placed between the two asset stylesheets, so
     * ss_android_stylesheet.css comes after them in the cascade.
     */
    private List<String> _styleSheets;

    /**
     * Initializes a new instance of the TextPresentation class.
     * @param context The context to use for resources.
     * @param display The display to be used for this presentation screen.
     */
    public TextPresentation(Context context, Display display) {
        super(context, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presentation_text);

        _webView = (FixedWebView) findViewById(R.id.presentation_book_view);
        _webView.setBackgroundColor(Color.TRANSPARENT);

        // Renders whatever title, text and position were saved before the view existed.
        setText(_title, _text, _position);
    }

    public void setHtmlPath(String htmlPath) {
        _htmlPath = htmlPath;
        setText(_title, _text, _position);
    }

    public void setStyleSheets(List<String> styleSheets) {
        _styleSheets = styleSheets;
        setText(_title, _text, _position);
    }

    public void setText(String title, String text, String position) {
        _title = title;
        _text = text;
        _position = position;

        // Before onCreate there is nothing to render into, so the saved values wait for onCreate.
        if (_webView == null) return;

        StringBuilder customCss = new StringBuilder();
        if (_styleSheets != null) {
            for (String cssPath : _styleSheets) {
                customCss.append(String.format("<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\" />", cssPath));
            }
        }

        String html =
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">" +
                    "<html style=\"height: 100%;\">" +
                        "<head>" +
                            "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/stylesheet.css\" />" +
                            "$CUSTOM_CSS$" +
                            "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/ss_android_stylesheet.css\" />" +
                        "</head>" +
                        "<body style=\"color: #FFFFFF; font-size: $FONT_SIZE$pt;\">" +
                            "<table>" +
                                "<tr>" +
                                    "<td valign=\"$ALIGNMENT$\">" +
                                        "<b>$TITLE$</b>" +
                                        "<br/><br/>" +
                                        "$CONTENTS$" +
                                    "</td>" +
                                "</tr>" +
                            "</table>" +
                        "</body>" +
                    "</html>";

        html = html.replace("$CUSTOM_CSS$", customCss);
        // The position becomes the cell's valign value, and a null or empty position falls back to
        // "top".
        html = html.replace("$ALIGNMENT$", !TextUtils.isEmpty(_position) ? _position : "top");
        // The title and text are inserted as they are, so any HTML markup in them is rendered as
        // markup.
        html = html.replace("$TITLE$", !TextUtils.isEmpty(_title) ? _title : "");
        html = html.replace("$CONTENTS$", !TextUtils.isEmpty(_text) ? _text : "");
        html = html.replace("$FONT_SIZE$", Integer.toString(getFontSize()));

        // Blanks the view before the new page is loaded.
        _webView.loadUrl("about:blank");

        _webView.loadDataWithBaseURL(
                _htmlPath,
                html,
                "text/html",
                "UTF-8",
                null);
    }

    /**
     * Divides a base of 28pt by the display's density factor. For example, XXHIGH gives 28/3 ≈
     * 9.33, which becomes 9, and HIGH gives 28/1.5 ≈ 18.67, which becomes 18. Any density not
     * listed keeps 28.
     */
    private int getFontSize() {
        double fontSize = 28;
        int density = DeviceUtils.getDisplayDensity();

        // Scale the base font size down by the display's density factor
        if (density == DisplayMetrics.DENSITY_XXXHIGH) {
            fontSize = fontSize / 4.0;
        } else if (density == DisplayMetrics.DENSITY_XXHIGH) {
            fontSize = fontSize / 3.0;
        } else if (density == DisplayMetrics.DENSITY_XHIGH) {
            fontSize = fontSize / 2.0;
        } else if (density == DisplayMetrics.DENSITY_HIGH) {
            fontSize = fontSize / 1.5;
        }

        // The cast drops the fraction, so XXXHIGH gives exactly 7 and XHIGH gives exactly 14.
        return (int) fontSize;
    }
}
