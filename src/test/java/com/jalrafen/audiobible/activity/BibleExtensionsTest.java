/*
 * Follows a Bible-extension package from the content service into the player menu and on to a web
 * page. The package is served as XML with two extensions tagged Creation. The test waits for the
 * menu's related-content heading and then checks that the package was downloaded. It walks
 * categories, list and item, with each screen opened by FeedScreens from the intent its
 * predecessor started. The weblink item must load its ContentLink in WebActivity's WebView.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.fragment.PlayerMenuTest;
import com.jalrafen.standin.AppContentStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;
import java.util.List;

/** A Bible-extension package from the app-content service shows under the player menu's Related content; an item opens. */
@RunWith(RobolectricTestRunner.class)
public class BibleExtensionsTest {
    @Test
    public void extensionInCategoryOpens() throws Exception {
        AppContentStandIn content = AppContentStandIn.start();
        // Both extensions carry the tag Creation, which becomes the category the screen lists
        // beside All.
        content.add(new JSONObject().put("id", "creation-notes").put("type", "application/fs.bibleext").put("version", "1"),
                "<ExtensionPackage><ID>creation-notes</ID><Version>1</Version><Name>Creation notes</Name><Sku></Sku>"
                        + "<Description>Notes on Genesis</Description><Type>notes</Type>"
                        + extension("n1", "weblink", "The first day", "https://feeds.example/notes/day1.html", "Genesis 1:3")
                        + extension("n2", "audiolink", "The second day", "https://feeds.example/notes/day2.mp3", "Genesis 1")
                        + "</ExtensionPackage>");
        ShadowStatFs.registerStats("/", 100000, 50000, 50000); // the device has room for the download
        MainActivity main = TestApp.startMain();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission requests of the start
        }
        // config.xml's show_bible_ext_in_player_menu (setting showrelatedbibleextensionsinmenu) is on in this build
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Polls until the open drawer shows the related-content heading. The heading's text is
        // read from resources, so the check follows the build's strings.
        FeedScreens.until("the menu's related content", () -> TestApp.visibleTexts(TestApp.layout(main)).contains(main.getString(R.string.related_content_string)));
        assertEquals(Arrays.asList("creation-notes"), content.downloaded());

        // Clicking the All row gives back the intent it started, from which the categories screen
        // is built.
        Intent categories = PlayerMenuTest.clickMenuRow(main, main.getString(R.string.all));
        BibleExtensionCategoriesActivity categoryScreen = Robolectric.buildActivity(BibleExtensionCategoriesActivity.class, categories).setup().get();
        List<String> shown = TestApp.visibleTexts(TestApp.layout(categoryScreen));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(main.getString(R.string.all), "Creation")));
        // Opens the first list item containing Creation, the tag both extensions share.
        shadowOf((ListView) categoryScreen.findViewById(R.id.extension_list_view)).clickFirstItemContainingText("Creation");

        BibleExtensionsListActivity list = FeedScreens.opened(categoryScreen, BibleExtensionsListActivity.class);
        shown = TestApp.visibleTexts(TestApp.layout(list));
        // Both extensions are listed with their titles and with their BibleLinks values as given
        // in the XML.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("The first day", "The second day", "Genesis 1:3", "Genesis 1")));
        // Only the weblink item is opened; its ContentLink is then checked as the WebView's last
        // loaded address.
        FeedScreens.click(TestApp.layout(list), "The first day");
        WebActivity web = FeedScreens.opened(list, WebActivity.class);
        assertEquals("https://feeds.example/notes/day1.html", shadowOf((WebView) web.findViewById(R.id.html_viewer_web_view)).getLastLoadedUrl());
    }

    /**
     * Builds one Extension element. Description is "On" followed by the verses, Sku is free and
     * Tags is always "Creation;". For example, n1 links Genesis 1:3 to day1.html.
     */
    private static String extension(String id, String type, String title, String link, String verses) {
        return "<Extension><ID>" + id + "</ID><Type>" + type + "</Type><Title>" + title + "</Title><Description>On " + verses
                + "</Description><Sku>free</Sku><BibleLinks>" + verses + "</BibleLinks><ContentLink>" + link + "</ContentLink>"
                + "<Tags>Creation;</Tags></Extension>";
    }
}
