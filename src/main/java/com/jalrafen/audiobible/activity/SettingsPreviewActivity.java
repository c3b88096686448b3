/*
 * Shows a sample page of the current Bible styled by the user's appearance settings. In
 * onPostCreate it finds the book view, applies font and colors for the saved appearance style,
 * then gives it the Bible's HTML path, style sheets and right-to-left flag along with sample HTML
 * built from the first chapter of the default book.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.view.BookView;

import java.util.List;

public class SettingsPreviewActivity extends BaseActivity {

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Initialize the book view with a page of content.
		//
		BookView bookView = (BookView)findViewById(R.id.settings_preview_book_view);
		// If the layout has no view with this id, nothing is styled or rendered.
		if (bookView != null)
		{
			Bible bible = Managers.get(Library.class).getCurrentBible();
			customizeBookView(
				bookView, 
				UserSettings.getObject("appearance", AppearanceStyle.class));
			bookView.setHTMLPath(bible.getHtmlPath());
			bookView.setStyleSheets(bible.getStyleSheets());
			bookView.setHTML(generateSampleHTML(), false, bible.isRTL());
		}
	}

	/**
	 * The font is set first for every style; LIGHT and DARK then use the view's preset modes,
	 * while any other style applies each stored color and the verse indicator style one by one. A
	 * null style throws NullPointerException at the switch.
	 */
	protected void customizeBookView(BookView bookView, AppearanceStyle appearanceStyle) {
		bookView.setFont(UserSettings.getString("font"), UserSettings.getInt("fontSize"));
		switch (appearanceStyle) {
			case LIGHT:
				bookView.applyLightMode();
				break;
				
			case DARK:
				bookView.applyDarkMode();
				break;
				
			default:
				bookView.setFont(UserSettings.getString("font"), UserSettings.getInt("fontSize"));
				bookView.setTextColor(UserSettings.getInt("textColor"));
				bookView.setBackgroundColor(UserSettings.getInt("textBackgroundColor"));
				bookView.setSelectedVerseTextColor(UserSettings.getInt("currentVerseTextColor"));
				bookView.setSelectedVerseIndicatorColor(UserSettings.getInt("currentVerseIndicatorColor"));
				bookView.setSelectedVerseIndicatorStyle(UserSettings.getInt("currentVerseIndicatorStyle"));
				break;
		}
	}
	
	/**
	 * Generates a page of sample content to be displayed in the page for previewing a settings
	 * selection.
	 * 
	 * @return			a page of sample HTML content.
	 */
	private String generateSampleHTML() {
		final int sampleVersesCount = 15;
		StringBuilder html = new StringBuilder();
		
		// Get a sample chapter.
		//
		int book = AppSettings.getInt("defaultBook", 0);
		Bible bible = Managers.get(Library.class).getCurrentBible();
		// Chapter index 0 of the book saved as defaultBook, or book 0 when that setting is unset.
		List<Verse> verses = bible.getChapter(new BiblePosition(book, 0, 0)).getVerses();
		
		for (int i = 0; i < sampleVersesCount; ++i) {
			// Verse i is added only when at least one verse follows it: a 10-verse chapter yields
			// verses 0 to 8, while a 20-verse chapter yields verses 0 to 14.
			if (verses.size() - 1 > i)
				html.append(verses.get(i).getHTML());
		}
		
		return html.toString();
	}
	
}
