/*
 * Runs a paged onboarding guide whose pages come from a raw JSON resource. onCreate reads a
 * setting that picks one of two navigation bars and hides the other. loadGuide then parses the
 * JSON into GuidePage records, which GuidePagerAdapter turns into GuidePageFragment instances
 * carrying a Bundle of arguments. Pager page changes and the skip, next and back handlers all move
 * the pager, and each change ends in updateButtonStates, which relabels the navigation for the
 * current position. loadGuide must run before the adapter is built: _pages stays null when the
 * resource is missing, empty or unreadable, and the pager is then left without an adapter.
 */
package com.jalrafen.audiobible.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.fragment.GuidePageFragment;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private final Logger _logger = LoggerFactory.getLogger(GuideActivity.class);

    private ViewPager _pager;
    private Button _skipButton;
    private Button _actionButton;
    private ImageButton _nextImageButton;
    private ImageButton _backImageButton;
    /**
     * Parsed pages in JSON order; null until loadGuide finds at least one page, and the pager gets
     * no adapter while it is null.
     */
    private ArrayList<GuidePage> _pages;
    /**
     * Chooses between the image-button and text-button navigation bars; only the chosen bar stays
     * visible and gets updated.
     */
    private boolean _useImageButtons;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setGAScreenName("Guide");
        setContentView(R.layout.activity_guide);

        _useImageButtons = AppSettings.getBoolean("guideUsesImageButtons;");
        _pager = (ViewPager)findViewById(R.id.guide_view_pager);
        _skipButton = (Button)findViewById(R.id.guide_skip_button);
        _actionButton = (Button)findViewById(R.id.guide_action_button);
        _backImageButton = (ImageButton)findViewById(R.id.guide_back_image_button);
        _nextImageButton = (ImageButton)findViewById(R.id.guide_next_image_button);

        // Both bars are in the layout, so the unused one is hidden with GONE and takes no space.
        if (_useImageButtons) {
            findViewById(R.id.guide_nav_text_buttons).setVisibility(View.GONE);
        } else {
            findViewById(R.id.guide_nav_image_buttons).setVisibility(View.GONE);
        }

        // With no pages the adapter is never set, and updateButtonStates(0) then does nothing
        // because each updater returns early on a null adapter.
        if (_pager != null) {
            loadGuide();
            if (_pages != null) {
                _pager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager(), _pages));
                _pager.addOnPageChangeListener(this);
            }
            // The page listener only fires on later page changes, so the first page's buttons are
            // set here directly.
            updateButtonStates(0);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateButtonStates(position);
    }

    private void updateButtonStates(int position) {
        if (_useImageButtons) {
            updateImageButtonStates(position);
        } else {
            updateTextButtonStates(position);
        }
    }

    private void updateTextButtonStates(int position) {
        PagerAdapter adapter = _pager.getAdapter();
        if (adapter != null) {
            // The last page turns the action button into Done and hides Skip; with 3 pages,
            // position 2 shows Done while positions 0 and 1 show Skip and Next. Content
            // descriptions are set alongside the text so screen readers announce the same label.
            if (position == adapter.getCount() - 1) {
                _skipButton.setVisibility(View.GONE);
                _actionButton.setText(R.string.done);
                _actionButton.setContentDescription(getString(R.string.done));
            } else {
                _skipButton.setVisibility(View.VISIBLE);
                _skipButton.setText(R.string.skip);
                _skipButton.setContentDescription(getString(R.string.skip));
                _actionButton.setText(R.string.next);
                _actionButton.setContentDescription(getString(R.string.next));
            }
        }
    }

    private void updateImageButtonStates(int position) {
        PagerAdapter adapter = _pager.getAdapter();
        if (adapter != null) {
            // On the last page only the next button changes, to the done image; the back button's
            // state is set only on the other pages.
            if (position == adapter.getCount() - 1) {
                _nextImageButton.setImageResource(R.drawable.guide_done);
                _nextImageButton.setContentDescription(getString(R.string.done));
            } else {
                _nextImageButton.setImageResource(R.drawable.guide_next);
                _nextImageButton.setContentDescription(getString(R.string.next));

                // INVISIBLE rather than GONE keeps the back button's space in the layout on the
                // first page, and disabling it stops taps on the hidden view.
                if (position == 0) {
                    _backImageButton.setVisibility(View.INVISIBLE);
                    _backImageButton.setEnabled(false);
                }
                else {
                    _backImageButton.setVisibility(View.VISIBLE);
                    _backImageButton.setEnabled(true);
                    _backImageButton.setContentDescription(getString(R.string.tree_back_button_content_description));
                }
            }
        }

    }

    /**
     * Skip jumps straight to the last page; pressed while already there, it closes the guide just
     * as Done does.
     */
    public void onSkipButtonPressed(View sender) {
        PagerAdapter adapter = _pager.getAdapter();
        if (adapter != null) {
            if (_pager.getCurrentItem() == adapter.getCount() - 1) {
                finish();
            } else {
                _pager.setCurrentItem(adapter.getCount() - 1);
            }
        }
    }

    public void onActionButtonPressed(View sender) {
        PagerAdapter adapter = _pager.getAdapter();
        if (adapter != null) {
            // Advances one page, or finishes the activity on the last page; with 4 pages, item 3
            // finishes and item 1 moves to 2.
            if (_pager.getCurrentItem() == adapter.getCount() - 1) {
                finish();
            } else {
                _pager.setCurrentItem(_pager.getCurrentItem() + 1);
            }
        }
    }

    public void onBackButtonPressed(View sender) {
        _pager.setCurrentItem(_pager.getCurrentItem() - 1);
    }

    /**
     * Reads the whole raw resource into a string and expects a top-level object holding a pages
     * array. Missing keys take the opt defaults: an empty string for text fields, false for
     * requireaccount, true for autoPlay and 0 for startPosition. Any exception is logged and
     * swallowed; because _pages is created before the loop, a failure partway through leaves the
     * pages parsed so far in place.
     */
    private void loadGuide() {
        try {
            InputStream jsonStream = getResources().openRawResource(R.raw.guide);
            String json = FileUtils.read(jsonStream);
            JSONObject userObj = new JSONObject(json);
            JSONArray pages = userObj.optJSONArray("pages");

            if (pages == null || pages.length() == 0) {
                _logger.error("pages missing.");
            } else {
                _pages = new ArrayList<>();

                for (int i = 0; i < pages.length(); i++) {
                    JSONObject page = pages.optJSONObject(i);
                    GuidePage gp = new GuidePage();
                    gp.title = page.optString("title");
                    gp.text = page.optString("text");
                    gp.largeTopText = page.optString("largeTopText");
                    gp.smallTopText = page.optString("smallTopText");
                    gp.html = page.optString("html");
                    gp.image = page.optString("image");
                    gp.video = page.optString("video");
                    gp.action = page.optString("action");
                    gp.sku = page.optString("sku");
                    gp.link = page.optString("link");
                    // The JSON key requireaccount fills requireLogin, which the adapter passes on
                    // under require_login.
                    gp.requireLogin = page.optBoolean("requireaccount");
                    gp.autoPlay = page.optBoolean("autoPlay", true);
                    gp.videoStartPosition = page.optInt("startPosition", 0);
                    _pages.add(gp);
                }
            }
        } catch (Exception ex) {
            _logger.error("Failed to read guide.json", ex);
        }
    }

    /**
     * Parses a comma-separated red,green,blue triple, so "255,128,0" gives Color.rgb(255, 128, 0).
     * A value that does not split into exactly three parts, such as "red", or that has a
     * non-integer part, such as "1,x,3", is logged and yields white.
     */
    private int stringToColor(String value) {
        String[] rgb = value.split(",");

        if (rgb.length == 3) {
            try {
                return Color.rgb(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
            } catch (NumberFormatException ex) {
                _logger.error("Invalid value passed to stringToColor: " + value, ex);
            }
        } else {
            _logger.error("Invalid value passed to stringToColor: " + value);
        }

        return Color.WHITE;
    }

    /**
     * Holder for one page's JSON values; loadGuide sets every boxed Boolean and Integer from
     * optBoolean or optInt, so the unboxing in getItem receives non-null values.
     */
    private static class GuidePage {
        public String title;
        public String text;
        public String largeTopText;
        public String smallTopText;
        public String html;
        public String image;
        public String video;
        public String action;
        public String sku;
        public String link;
        public Boolean requireLogin;
        public Boolean autoPlay;
        public Integer videoStartPosition;
    }

    /**
     * Looks up the fragment that FragmentPagerAdapter attached for a position, using the tag it
     * builds from the pager's view id and the item id, which by default is the position;
     * findFragmentByTag gives null if that page has not been created.
     */
    private Fragment getFragment(int position) {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + _pager.getId() + ":" + position);

        return fragment;
    }

    private static class GuidePagerAdapter extends FragmentPagerAdapter {

        private final List<GuidePage> _pages;

        public GuidePagerAdapter(FragmentManager fm, List<GuidePage> pages) {
            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed
            // state, while neighbouring pages are held at started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this._pages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            // Called by the pager when it needs a new fragment for a position. The page values
            // travel as fragment arguments under these bundle keys, which differ from the JSON
            // keys (largeTopText becomes large_top_text, image becomes imageName), so anything
            // reading the arguments has to use these keys.
            GuidePage page = _pages.get(position);

            Bundle args = new Bundle();
            args.putString("title", page.title);
            args.putString("text", page.text);
            args.putString("large_top_text", page.largeTopText);
            args.putString("small_top_text", page.smallTopText);
            args.putString("html", page.html);
            args.putString("imageName", page.image);
            args.putString("videoName", page.video);
            args.putString("action", page.action);
            args.putString("sku", page.sku);
            args.putString("link", page.link);
            args.putBoolean("require_login", page.requireLogin);
            args.putBoolean("auto_play_media", page.autoPlay);
            args.putInt("video_start_poistion", page.videoStartPosition);

            GuidePageFragment fragment = new GuidePageFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return _pages.size();
        }
    }
}
