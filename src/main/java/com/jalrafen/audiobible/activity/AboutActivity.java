package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.AboutItem;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    // Logger
    private final Logger _logger = LoggerFactory.getLogger(AboutActivity.class);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        // Must follow setContentView, because BaseActivity's setContentView is what installs the
        // layout's toolbar as the action bar that this call configures.
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.about);
        // Runs after setContentView because it looks up the list view inside the inflated layout.
        setup();

        // Only stored here; BaseActivity.onResume passes it to the tracker once the screen is
        // shown.
        setGAScreenName("About");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {

        // Every row that createAdapter adds is an AboutItemInfo, so the cast holds for those rows.
        AboutItemInfo info = (AboutItemInfo) adapterView.getItemAtPosition(position);
        if (info.fromBible) {
            showBibleAboutItem(info);
        } else {
            showAppAboutItem(info);
        }
    }

    private void showAppAboutItem(AboutItemInfo item) {

        // The keys are matched exactly and are case-sensitive; any action that is not a known key
        // is treated as a local file path.
        if (item.action.equals("version")) {

            new AlertDialog.Builder(this)
                    .setMessage(buildVersionInfoText())
                    .setPositiveButton(R.string.ok, null)
                    .show();

        } else if (item.action.equals("copyrights")) {

            Intent intent = new Intent(this, TextViewerActivity.class);
            intent.putExtra("title", item.title);
            intent.putExtra("text", buildCopyrightsText());
            startActivity(intent);

        } else {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("title", item.title);
            intent.putExtra("url", "file://" + item.action);
            intent.putExtra("hideNavBar", true);
            startActivity(intent);
        }
    }

    private void showBibleAboutItem(AboutItemInfo item) {

        // For Bible rows the action holds the about item's file name, not a command key.
        Intent intent = new Intent(this, RelatedMaterialActivity.class);
        intent.putExtra("title", item.title);
        intent.putExtra("file", item.action);
        startActivity(intent);
    }

    private void setup() {
        ListView listView = findViewById(R.id.about_list_view);
        // If the layout has no list view, the screen stays empty rather than failing.
        if (listView != null) {

            listView.setOnItemClickListener(this);
            listView.setAdapter(createAdapter());
        }
    }

    private ListAdapter createAdapter() {

        SectionedListAdapter adapter;
        Bible bible = Managers.get(Library.class).getCurrentBible();
        ArrayList<AboutItemInfo> appItems;
        List<AboutItem> bibleItems;

        adapter = new SectionedListAdapter(this);
        appItems = getStockAboutItems();
        // This may be null or empty; in either case only the app section is added.
        bibleItems = bible.getAboutItems();

        adapter.addSection(getString(R.string.app_name_full), appItems);
        if (bibleItems != null && bibleItems.size() > 0) {
            ArrayList<AboutItemInfo> items = new ArrayList<>();
            for (AboutItem item : bibleItems) {
                // Each item is marked fromBible true so onItemClick sends it to
                // RelatedMaterialActivity, with its file carried in action.
                items.add(new AboutItemInfo(item.getTitle(), item.getFile(), true));
            }
            adapter.addSection(bible.getName(), items);
        }

        return adapter;
    }

    private ArrayList<AboutItemInfo> getStockAboutItems() {

        ArrayList<AboutItemInfo> items = new ArrayList<>();

        // Rows follow the order of the setting. Unknown keys are skipped, and a key listed twice
        // yields two rows.
        String[] aboutItems = AppSettings.getStringArray("aboutItems");

        for (String s : aboutItems) {
            AboutItemInfo info = null;
            switch (s) {
                case "cast": info = new AboutItemInfo(getString(R.string.about_cast), "/android_asset/about/about.html", false);
                    break;
                case "version": info = new AboutItemInfo(getString(R.string.about_version), "version", false);
                    break;
                case "copyrights": info = new AboutItemInfo(getString(R.string.about_copyrights), "copyrights", false);
                    break;
                case "pope_foreword": info = new AboutItemInfo(getString(R.string.about_pope_foreword), "/android_asset/about/PapalForeword.html", false);
                    break;
            }

            if (info != null) {
                items.add(info);
            }
        }

        return items;
    }

    /**
     * Keeps line breaks when converting HTML to plain text: paragraph ends and br tags become a
     * ~~LF~~ placeholder before Html.fromHtml, and the placeholder is turned into "\n" afterwards.
     * For example, "<p>A</p><p>B</p>" becomes "A~~LF~~B~~LF~~" and then "A\nB\n". Only these exact
     * lowercase tags without attributes are rewritten, and list items gain a bullet prefix.
     */
    private String removeMarkup(String markup) {

        if (markup == null) return null;

        markup = markup.replace("<p>", "");
        markup = markup.replace("</p>", "~~LF~~");
        markup = markup.replace("<br>", "~~LF~~");
        markup = markup.replace("<br/>", "~~LF~~");
        markup = markup.replace("<li>", " \u2022 ");
        markup = markup.replace("</li>", "");
        markup = markup.trim();

        String text = null;
        // API 24 and later use the overload that takes flags; older releases only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(markup, Html.FROM_HTML_MODE_COMPACT).toString();
        } else {
            text = Html.fromHtml(markup).toString();
        }

        if (text != null) {
            text = text.replace("~~LF~~", "\n");
        }

        return text;
    }

    private String buildCopyrightsText() {

        Library library = Library.manager();
        StringBuilder builder = new StringBuilder();

        try {

            String copyrights = FileUtils.read("/android_asset/copyrights.txt");
            String ossCopyrights = FileUtils.read(getResources().openRawResource(R.raw.oss_copyrights));

            builder.append(getString(R.string.app_name_full));
            builder.append("\n");
            builder.append(BibleApplication.getVersion());
            builder.append("\n--------------------------------------------------\n");

            for (Bible bible : library.getBibles()) {

                String name = bible.getName();
                String description = bible.getDescription();
                int version = bible.getVersion();

                // For example, a Bible named "X" with version 3 gives the header line "X (3)".
                builder.append(String.format(Locale.getDefault(), "%s (%d)\n", name, version));
                builder.append(description);
                builder.append("\n");

                if (bible.getVersionInfo () != null) {

                    for (String info : bible.getVersionInfo()) {

                        builder.append(removeMarkup(info));
                        builder.append("\n");
                    }
                    builder.append("\n");
                }

                if (bible.getCopyrights() != null) {
                    for (String copyright : bible.getCopyrights()) {
                        builder.append(removeMarkup(copyright));
                        builder.append("\n");
                    }
                    builder.append("\n");
                }

                builder.append("\n--------------------------------------------------\n");
            }
            builder.append(copyrights);
            builder.append("\n--------------------------------------------------\n");
            builder.append(ossCopyrights);

        } catch (IOException e) {
            _logger.error("Failed to read copyrights.", e);
        }

        return builder.toString();
    }

    /**
     * Looks up versionName and versionCode for this activity's package. For example, "2.1" with
     * code 45 gives "<app name>\n2.1 (45) ". If the lookup fails, the placeholders remain and the
     * text reads "Unknown version (Unknown build) ".
     */
    private String buildVersionInfoText() {
        String version = "Unknown version";
        String build = "Unknown build";
        String appName = getString(R.string.app_name_full);

        try {
            ComponentName comp = new ComponentName(getApplicationContext(), this.getClass());
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            version = pinfo.versionName;
            build = "" + pinfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            _logger.error("Failed to get package info.", e);
        }

        return appName + "\n" + version + " (" + build + ") ";
    }

    /**
     * A list row model: action is either a command key or a path, and fromBible selects which
     * handler onItemClick uses.
     */
    private static class AboutItemInfo extends SectionedListAdapter.ItemInfo {

        public String action;
        public boolean fromBible;

        public AboutItemInfo(String name, String action, boolean fromBible) {
            super(name, null, 0, 0L);
            this.action = action;
            this.fromBible = fromBible;
        }
    }
}
