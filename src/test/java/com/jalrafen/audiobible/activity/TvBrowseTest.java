package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.tvmediasession.TvMediaSessionManager;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** J37: the app on a television opens its home screen, whose tabs show their pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvBrowseTest {
    /** Starts the app as the TV launcher does (language chosen before): InitActivity opens TvMainActivity. */
    static TvMainActivity startTv() throws InterruptedException {
        UiModeManager ui = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        UserSettings.setString("preferredLanguage", "en");
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        Intent next = TestApp.waitForStart(init);
        while (!TvMainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = TestApp.waitForStart(init);
        }
        TestApp.bindRealServices();
        TvMainActivity main = Robolectric.buildActivity(TvMainActivity.class, next).setup().get();
        TestApp.layout(main);
        return main;
    }

    /** Clicks the shown view with this text, or the nearest clickable view holding it. */
    static void click(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no " + text + " in " + TestApp.visibleTexts(root), view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void startsOnTvAndBrowsesTabs() throws Exception {
        TvMainActivity main = startTv();
        View screen = main.getWindow().getDecorView();
        assertNotNull(Managers.get(TvMediaSessionManager.class));
        ViewPager pager = main.findViewById(R.id.tv_main_view_pager);
        System.out.println("TV shows: " + TestApp.visibleTexts(screen));
        assertEquals(0, pager.getCurrentItem());

        click(screen, main.getString(R.string.bible));
        TestApp.layout(main);
        assertEquals(1, pager.getCurrentItem());
        System.out.println("Bible tab shows: " + TestApp.visibleTexts(pager));
        assertTrue(TestApp.visibleTexts(pager).contains("Genesis 1 : 1"));

        click(screen, main.getString(R.string.account_title));
        TestApp.layout(main);
        assertEquals(2, pager.getCurrentItem());
        System.out.println("Account tab shows: " + TestApp.visibleTexts(pager));
    }
}
