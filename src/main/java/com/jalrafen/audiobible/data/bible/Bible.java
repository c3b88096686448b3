/*
 * Loads one Bible in two stages: the constructor parses a small info JSON file of metadata, and
 * loadBible later parses a separate definition file into testaments, stylesheets, related material
 * and about items. unloadBible releases the testaments again. Navigation works on a single book
 * list flattened from the testaments in order. It converts between BiblePosition indices and Book,
 * Chapter and Verse objects, validates positions, builds titles and remaps chapter and verse
 * numbers through a book's mappings. getBooks reads _testaments, so navigation depends on
 * loadBible having completed. Loading the definition also resolves store ids through
 * BillingManager and, once per identifier, removes non-ogg audio files.
 */
package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds metadata filled at construction and content filled by loadBible; the license fields are
 * also changed from outside through setters.
 */
public class Bible {

    /**
     * Chooses which book name getPositionTitle uses: FULL uses getName, FULL_STANDARD uses
     * getStandardName, and any other value uses getShortName.
     */
    public enum PositionTitleFormat {
        FULL,
        FULL_STANDARD,
        SHORT
    }

    /**
     * Sets which side of each Mapping map matches against: DISPLAY_TO_FILE matches mapping.from
     * and writes mapping.to, and FILE_TO_DISPLAY does the reverse.
     */
    public enum MapDirection {
        FILE_TO_DISPLAY,
        DISPLAY_TO_FILE
    }

    /**
     * Sets how far validate checks. BOOK checks only the book index, CHAPTER also checks the
     * chapter index, and VERSE also checks the verse against the chapter's text verse count.
     */
    public enum ValidationDepth {
        BOOK,
        CHAPTER,
        VERSE
    }

    private final Logger _logger = LoggerFactory.getLogger(Bible.class);

    /**
     * Path of the full definition file, kept so loadBible can parse it on demand; getBiblePath
     * returns its parent directory.
     */
    private final String _bibleDef;
    private int _version;
    /**
     * Set by both loaders from the file they parse, so after loadBible these point at the
     * definition file's directory instead of the info file's.
     */
    private String _path;
    private String _htmlPath;
    private String _translation;
    private String _translationDisplayName;
    private String _translationDisplayAbbreviation;

    private String _audioTranslation;
    private String _bibleType;
    /**
     * Both default to true and are stored inverted from the info file's
     * force_single_column_display and prevent_playback_speed_change flags.
     */
    private Boolean _allowMulticolumn = true;
    private Boolean _allowAudioSpeedPlaybackChanges = true;

    private String _language;
    private String _language_iso_639_1;
    private boolean _isRTL;
    private String _identifier;
    private String _verseShareFooter;

    private String _searchIndex;
    private String _textId;
    private String _relatedMaterialId;

    private String _name;
    private String _logo;
    private String _banner;
    private String _description;
    private List<String> _copyright;
    private List<String> _versionInfo;

    private ArrayList<String> _styleSheets;

    private boolean _study;
    /**
     * Null until loadBible succeeds and again after unloadBible.
     */
    private ArrayList<Testament> _testaments;

    private List<String> _availableAudioQuality;
    private List<String> _availableAudioFormats;
    /**
     * Book indices into the flattened getBooks list; filled from AppSettings when the info file
     * has no free_books.
     */
    private List<Integer> _freeBooks;
    private ArrayList<RelatedMaterial> _relatedMaterials;
    private ArrayList<AboutItem> _aboutItems;

    private String _licenseID;
    /**
     * Both default to false; neither loader sets _hasLicense, so only setHasLicense changes it.
     */
    private Boolean _hasLicense = false;
    private Boolean _requiresLicense = false;

    /**
     * Parses only the info file, so a new instance has metadata but no testaments; throws
     * MissingPropertyException when version, id or name is absent.
     */
    Bible(String infoDef, String bibleDef) throws IOException, MissingPropertyException {
        _bibleDef = bibleDef;

        loadInfoDefinition(infoDef);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Data Access
    ///////////////////////////////////////////////////////////////////////////

    public void loadBible() throws IOException, MissingPropertyException {
        // Each call parses the definition file again and replaces the lists it holds, so it can
        // follow unloadBible.
        loadBibleDefinition(_bibleDef);
    }

    public void unloadBible() {
        // Drops only the testament tree and keeps metadata, related material and stylesheets;
        // getBooks and everything built on it need loadBible again first.
        _testaments = null;
    }

    public int getVersion() {
        return _version;
    }

    public String getBibleType() { return _bibleType; }

    public Boolean getAllowMulticolumn() {
        return _allowMulticolumn;
    }

    public Boolean getAllowAudioSpeedPlaybackChanges() {
        return _allowAudioSpeedPlaybackChanges;
    }

    public String getTranslation(){ return _translation; }

    public String getTranslationDisplayName(){ return _translationDisplayName; }
    public String getTranslationDisplayAbbreviation(){ return _translationDisplayAbbreviation; }

    public String getVerseShareFooter() {
        return _verseShareFooter;
    }

    public String getAudioTranslation(){
        // An absent or empty audio translation falls back to the text translation.
        if(_audioTranslation == null || _audioTranslation.isEmpty())
        {
            return getTranslation();
        }

        return _audioTranslation;
    }

    public String getLanguage() {
        return _language;
    }

    public String getLanguageIso6391() {
        return _language_iso_639_1;
    }

    public boolean isRTL() { return _isRTL; }

    public String getIdentifier() {
        return _identifier;
    }

    public String getBiblePath() {
        // Unlike getPath, this always derives from the definition file, whichever loader ran last.
        return FileUtils.getParentDir(_bibleDef);
    }

    public String getTextId() {
        return _textId;
    }

    public String getRelatedMaterialId() {
        return _relatedMaterialId;
    }

    public String getName() {
        return _name;
    }

    public String getLogo() {
        return _logo;
    }

    public String getBanner() { return _banner; }

    public String getDescription() {
        return _description;
    }

    public String getPath() {
        return _path;
    }

    public String getHtmlPath() {
        return _htmlPath;
    }

    public String getSearchIndex() {
        return _searchIndex;
    }

    public String getLicenseID() {
        return _licenseID;
    }

    public void setLicenseID(String licenseID) {
        _licenseID = licenseID;
    }

    public Boolean requiresLicense() { return _requiresLicense; }

    public void setRequiresLicense(Boolean requires) { _requiresLicense = requires; }

    public Boolean hasLicense() { return _hasLicense; }

    public void setHasLicense(Boolean hasLicense) { _hasLicense = hasLicense; }

    public List<String> getCopyrights() {
        if (_copyright != null) {
            return Collections.unmodifiableList(_copyright);
        } else {
            return null;
        }
    }

    public boolean isStudy() {
        return _study;
    }

    public List<String> getAvailableAudioQuality(){
        if (_availableAudioQuality != null) {
            return Collections.unmodifiableList(_availableAudioQuality);
        } else {
            // Returning an empty list lets loadBibleDefinition call contains without a null check.
            return Collections.emptyList();
        }
    }

    public List<String> getAvailableAudioFormats(){
        if (_availableAudioFormats != null) {
            return Collections.unmodifiableList(_availableAudioFormats);
        } else {
            return Collections.emptyList();
        }
    }

    public List<String> getVersionInfo() {
        if (_versionInfo != null) {
            return Collections.unmodifiableList(_versionInfo);
        } else {
            return null;
        }
    }

    public List<String> getStyleSheets() {
        if (_styleSheets != null) {
            return Collections.unmodifiableList(_styleSheets);
        }

        else {
            return null;
        }
    }

    /**
     * Null while unloaded.
     */
    public List<Testament> getTestaments() {
        if (_testaments != null) {
            return Collections.unmodifiableList(_testaments);
        } else {
            return null;
        }
    }

    public List<RelatedMaterial> getRelatedMaterials() {
        if (_relatedMaterials != null) {
            return Collections.unmodifiableList(_relatedMaterials);
        } else {
            return null;
        }
    }

    public List<AboutItem> getAboutItems() {
        if (_aboutItems != null) {
            return Collections.unmodifiableList(_aboutItems);
        } else {
            return null;
        }
    }

    public Testament getOldTestament() {
        // getTestament returns null when not loaded or when there are fewer testaments than the
        // index needs.
        return getTestament(0);
    }

    public Testament getNewTestament() {
        return getTestament(1);
    }

    /**
     * Builds a new list on every call by appending each testament's books in order. A book's index
     * here is BiblePosition.book; e.g. with 39 books in the first testament, the second
     * testament's first book is index 39.
     */
    public List<Book> getBooks() {
        ArrayList<Book> books = new ArrayList<>();

        for (Testament testament : _testaments) {
            books.addAll(testament.getBooks());
        }

        return books;
    }

    public Book getBook(String bookName) {
        // Case-insensitive match on the standard name; the first match wins, and null is returned
        // when none matches.
        for (Book book : getBooks()) {
            if (book.getStandardName().equalsIgnoreCase(bookName)) {
                return book;
            }
        }
        return null;
    }

    public Book getBook(BiblePosition dp) {
        // Validating at book depth keeps get from being called with an index outside the list.
        if (validate(dp, ValidationDepth.BOOK)) {
            return getBooks().get(dp.book);
        }

        return null;
    }

    public Book getNextBook(Book book) {
        // Because the list is flattened, the next book can lie in the next testament; null for the
        // last book or a book not in the list.
        List<Book> books = getBooks();
        int index = books.indexOf(book);

        if (index != -1 && index < books.size() - 1) {
            return books.get(index + 1);
        }

        return null;
    }

    public Book getPreviousBook(Book book) {
        List<Book> books = getBooks();
        int index = books.indexOf(book);
        // An index of -1 (not found) and 0 (first book) both give null.
        if (index > 0) {
            return books.get(index - 1);
        }

        return null;
    }

    public BiblePosition getBookPosition(String book) {
        List<Book> books = getBooks();

        // Gives chapter 0 and verse 0 of the matched book, or the no-argument BiblePosition when
        // no standard name matches.
        for (int i = 0; i < books.size(); ++i) {
            if (books.get(i).getStandardName().equalsIgnoreCase(book)) {
                return new BiblePosition(i, 0, 0);
            }
        }

        return new BiblePosition();
    }

    public Chapter getChapter(BiblePosition dp) {
        // Chapter-depth validation guarantees getBook(dp) is non-null and the chapter index is in
        // range.
        if (validate(dp, ValidationDepth.CHAPTER)) {
            return getBook(dp).getChapters().get(dp.chapter);
        }

        return null;
    }

    public Chapter getNextChapter(Chapter chapter) {
        Book book = chapter.getBook();
        List<Chapter> chapters = book.getChapters();
        int index = chapters.indexOf(chapter);

        // A chapter not found in its own book's list gives null.
        if (index != -1) {
            if (index < chapters.size() - 1) {
                return chapters.get(index + 1);
            } else {
                // After a book's last chapter, continues with the first chapter of the next book;
                // the next book needs at least one chapter for get(0).
                Book nextBook = getNextBook(book);
                if (nextBook != null) {
                    return nextBook.getChapters().get(0);
                }
            }
        }

        return null;
    }

    public Chapter getPreviousChapter(Chapter chapter) {
        Book book = chapter.getBook();
        List<Chapter> chapters = book.getChapters();
        int index = chapters.indexOf(chapter);

        if (index != -1) {
            if (index > 0) {
                return chapters.get(index - 1);
            } else {
                // Before a book's first chapter, steps back to the last chapter of the previous
                // book; null when already at the first book.
                Book nextBook = getPreviousBook(book);
                if (nextBook != null) {
                    List<Chapter> c = nextBook.getChapters();
                    return c.get(c.size() - 1);
                }
            }
        }

        return null;
    }

    public Verse getVerse(BiblePosition dp) {
        // Verse-depth validation checks against getTextVerseCount, and the extra size check keeps
        // get inside the verses list, so both limits must pass.
        if (validate(dp)) {
            List<Verse> verses = getChapter(dp).getVerses();
            if (dp.verse < verses.size()) {
                return verses.get(dp.verse);
            }
        }

        return null;
    }

    /**
     * Same lookup as getBookPosition(String).
     */
    public BiblePosition getPosition(String book) {
        List<Book> books = getBooks();

        for (int i = 0; i < books.size(); ++i) {
            if (books.get(i).getStandardName().equalsIgnoreCase(book)) {
                return new BiblePosition(i, 0, 0);
            }
        }

        return new BiblePosition();
    }

    public BiblePosition getPosition(Book book) {
        return getBookPosition(book);
    }

    public BiblePosition getPosition(Chapter chapter) {
        return getChapterPosition(chapter);
    }

    public BiblePosition getPosition(Verse verse) {
        return getVersePosition(verse);
    }

    private BiblePosition getBookPosition(Book book) {
        // Matches with List.indexOf, which uses Book's equals.
        int index = getBooks().indexOf(book);

        if (index != -1) {
            return new BiblePosition(index, 0, 0);
        }

        return new BiblePosition();
    }

    private BiblePosition getChapterPosition(Chapter chapter) {
        Book book = chapter.getBook();
        BiblePosition dp = getBookPosition(book);

        // Only when the book was found is the chapter index looked up; indexOf gives -1 if the
        // chapter is not in its book's list.
        if (dp.book != -1) {
            dp.chapter = book.getChapters().indexOf(chapter);
        }

        return dp;
    }

    private BiblePosition getVersePosition(Verse verse) {
        Chapter chapter = verse.getChapter();
        BiblePosition dp = getChapterPosition(chapter);

        // The verse index is filled only when the chapter was found.
        if (dp.chapter != -1) {
            dp.verse = chapter.getVerses().indexOf(verse);
        }

        return dp;
    }

    public String getPositionTitle(BiblePosition dp, PositionTitleFormat format) {
        // Only the book index is validated; the chapter and verse are formatted as they are, even
        // when out of range.
        Book book = getBook(dp);
        if (book != null) {
            String bookName;
            if (format == PositionTitleFormat.FULL) {
                bookName = book.getName();
            } else if (format == PositionTitleFormat.FULL_STANDARD) {
                bookName = book.getStandardName();
            } else {
                bookName = book.getShortName();
            }

            // Indices are 0-based and titles 1-based: book name X with chapter 2 and verse 0 gives
            // "X 3:1".
            return bookName + " " + (dp.chapter + 1) + ":" + (dp.verse + 1);
        }

        return "Unknown bible position";
    }

    public String getPositionTitle(Chapter chapter, PositionTitleFormat format) {
        BiblePosition dp = getPosition(chapter);
        if (dp != null) {
            String title = getPositionTitle(dp, format);

            // Cutting at the last colon removes only the verse part, so "X 3:1" becomes "X 3" even
            // if the book name has a colon in it.
            int index = title.lastIndexOf(":");
            if (index != -1) {
                return title.substring(0, index);
            }

            return title;
        }

        return "Unknown chapter";
    }

    /**
     * Works on a copy, so the caller's position is unchanged. The book index is never changed,
     * only chapter and verse. The book's result is used without a null check, so dp.book must be
     * valid.
     */
    public BiblePosition map(BiblePosition dp, MapDirection direction) {
        BiblePosition mappedDp = dp.copy();
        List<Mapping> mappings = getBook(dp).getMappings();
        if (mappings != null) {
            // Mappings are scanned in order and the first range holding the verse wins; a position
            // no mapping covers comes back unchanged.
            for (Mapping mapping : mappings) {
                Mapping.MappingData from = (direction == MapDirection.DISPLAY_TO_FILE ? mapping.from : mapping.to);
                Mapping.MappingData to = (direction == MapDirection.DISPLAY_TO_FILE ? mapping.to : mapping.from);

                if (dp.chapter == from.chapter && dp.verse >= from.startVerse && dp.verse <= from.endVerse) {
                    mappedDp.chapter = to.chapter;
                    // Shifts the verse by the gap between the two ranges' start verses: from
                    // chapter 3 verses 10 to 15 and to chapter 4 start 1, position (3, 12) maps to
                    // chapter 4, verse 12 - (10 - 1) = 3.
                    mappedDp.verse = (dp.verse - (from.startVerse - to.startVerse));
                    break;
                }
            }
        }

        return mappedDp;
    }

    public boolean validate(BiblePosition dp) {
        // Full verse-depth check.
        return validate(dp, ValidationDepth.VERSE);
    }

    public boolean validate(BiblePosition dp, ValidationDepth depth) {
        boolean isValid = false;

        if (dp != null) {
            // Builds the flattened book list, so this requires loaded testaments whenever dp is
            // not null.
            List<Book> books = getBooks();

            if (dp.book >= 0 && dp.book < books.size()) {
                if (depth == ValidationDepth.CHAPTER || depth == ValidationDepth.VERSE) {
                    List<Chapter> chapters = books.get(dp.book).getChapters();

                    if (dp.chapter >= 0 && dp.chapter < chapters.size()) {
                        // At chapter depth the first condition is already true, so any chapter
                        // index in range passes; at verse depth the verse must be below
                        // getTextVerseCount, which may differ from the size of getVerses.
                        if (depth != ValidationDepth.VERSE || (dp.verse >= 0 && dp.verse < chapters.get(dp.chapter).getTextVerseCount())) {
                            isValid = true;
                        }
                    }
                } else /* Book depth success! */ {
                    isValid = true;
                }
            }

            if (!isValid) {
                // Every failed check logs a warning that names the position, depth and Bible, and
                // returns false instead of throwing.
                _logger.warn("Position " + dp.toString() + " of depth " + depth.name() + " invalid for bible '" + getName() + "'.");
            }

        } else {
            _logger.warn("NULL position passed to validate().");
        }

        return isValid;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        return "Name: " + _name + "\nID: " + _identifier + "\nVersion: " + _version;
    }

    private Testament getTestament(int index) {
        // Returns null when the testaments are not loaded or the index is past the end.
        return (_testaments != null && index < _testaments.size() ? _testaments.get(index) : null);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Json Parsing
    ///////////////////////////////////////////////////////////////////////////
    private void loadInfoDefinition(String defPath) throws IOException, MissingPropertyException {
        // try-with-resources closes the reader and the FileReader under it, also when a
        // MissingPropertyException is thrown.
        try (JsonReader reader = new JsonReader(new FileReader(defPath))) {
            // The text directory is resolved next to the info file; loadBibleDefinition resets
            // both paths later.
            _path = FileUtils.getParentDir(defPath);
            _htmlPath = FileUtils.combine(_path, "text");

            String textDirection = null;

            reader.beginObject();

            while (reader.hasNext()) {
                // Keys may come in any order; all checks and defaults run only after the whole
                // object has been read.
                String property = reader.nextName();

                switch (property) {
                    case "version":
                        _version = reader.nextInt();
                        break;

                    case "bible_type":
                        _bibleType = reader.nextString();
                        break;

                    case "force_single_column_display":
                        // The flag is inverted, so true in the file turns multicolumn off.
                        _allowMulticolumn = !reader.nextBoolean();
                        break;

                    case "prevent_playback_speed_change":
                        _allowAudioSpeedPlaybackChanges = !reader.nextBoolean();
                        break;

                    case "requires_license":
                        _requiresLicense = reader.nextBoolean();
                        break;

                    case "translation":
                        _translation = reader.nextString();
                        break;

                    case "audio_translation":
                        _audioTranslation = reader.nextString();
                        break;

                    case "translation_display_name":
                        _translationDisplayName = reader.nextString();
                        break;

                    case "translation_display_abbrv":
                        _translationDisplayAbbreviation = reader.nextString();
                        break;

                    case "verseShareFooter":
                        _verseShareFooter = reader.nextString();
                        break;

                    case "language":
                        _language = reader.nextString();
                        break;

                    case "language-iso-639-1":
                        _language_iso_639_1 = reader.nextString();
                        break;

                    case "textDirection":
                        textDirection = reader.nextString();
                        break;

                    case "id":
                        _identifier = reader.nextString();
                        break;

                    case "name":
                        _name = reader.nextString();
                        break;

                    case "logo":
                        // Logo and banner are stored as paths relative to the info file's
                        // directory.
                        _logo = FileUtils.combine(_path, reader.nextString());
                        break;

                    case "banner":
                        _banner = FileUtils.combine(_path, reader.nextString());
                        break;

                    case "description":
                        _description = reader.nextString();
                        break;

                    case "copyright":
                        _copyright = readStringArray(reader);
                        break;

                    case "free_books":
                        _freeBooks = readFreeBooks(reader);
                        break;

                    case "versionInfo":
                        _versionInfo = readStringArray(reader);
                        break;

                    case "study":
                        _study = reader.nextBoolean();
                        break;

                    case "audio_quality":
                        _availableAudioQuality = readStringArray(reader);
                        break;

                    case "audio_formats":
                        _availableAudioFormats = readStringArray(reader);
                        break;

                    default:
                        // Unknown keys are skipped whole, including nested objects or arrays, so
                        // added properties do not break parsing.
                        reader.skipValue();
                        break;
                }
            }

            // Min required verification..
            if (_version <= 0) {
                // _version starts at 0, so an absent version and a non-positive one fail in the
                // same way.
                throwMissingException("version");
            }

            if (_identifier == null || _identifier.isEmpty()) {
                throwMissingException("id");
            }

            if (_name == null || _name.isEmpty()) {
                throwMissingException("name");
            }

            // Display name and abbreviation fall back to the translation, which may itself be
            // null.
            if(_translationDisplayName == null || _translationDisplayName.isEmpty()) {
                _translationDisplayName = _translation;
            }

            if(_translationDisplayAbbreviation == null || _translationDisplayAbbreviation.isEmpty()) {
                _translationDisplayAbbreviation = _translation;
            }

            if(_verseShareFooter == null) {
                // An empty footer lets callers append it without a null check.
                _verseShareFooter = "";
            }

            // Handle some defaults...
            if(_freeBooks == null) {
                // Default free books come from the app-wide freeBooks setting and are boxed into a
                // list so isBookFree can use contains.
                int []freeBooks = AppSettings.getIntArray("freeBooks");
                _freeBooks = new ArrayList<>();
                for (int book : freeBooks) {
                    _freeBooks.add(book);
                }
            }

            // Only "rtl", in any case, selects right-to-left; an absent or other value means
            // left-to-right.
            _isRTL = (textDirection != null && textDirection.equalsIgnoreCase("rtl"));
        }
    }

    /**
     * An IOException is printed and swallowed, and the strings read before it are still returned,
     * so one bad array does not stop the info file from loading.
     */
    private List<String> readStringArray(JsonReader reader) {
        List<String> strings = new ArrayList<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                strings.add(reader.nextString());
            }
            reader.endArray();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return strings;
    }

    /**
     * Checks the position's book index against the free-book indices; only dp.book is read, so
     * chapter and verse do not matter.
     */
    public boolean isBookFree(BiblePosition dp) {
        boolean isFree = false;
        if(_freeBooks != null) {
            isFree = _freeBooks.contains(dp.book);
        }

        return isFree;
    }

    private List<Integer> readFreeBooks(JsonReader reader) {
        List<Integer> strings = new ArrayList<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                // Android's JsonReader.nextString also returns numbers in string form, so both 3
                // and "3" are accepted; a non-numeric string throws NumberFormatException, which
                // the IOException catch does not handle.
                strings.add(Integer.parseInt(reader.nextString()));
            }
            reader.endArray();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return strings;
    }

    private void loadBibleDefinition(String defPath) throws IOException, MissingPropertyException {
        try (JsonReader reader = new JsonReader(new FileReader(defPath))) {
            // _htmlPath is reset before the properties are read, so related material and about
            // items resolve against the definition file's directory.
            _path = FileUtils.getParentDir(defPath);
            _htmlPath = FileUtils.combine(_path, "text");

            // Absent store keys are passed to getStoreId as empty strings.
            String textIdKey = "";
            String relatedMaterialKey = "";

            reader.beginObject();

            while (reader.hasNext()) {
                String property = reader.nextName();

                switch (property) {
                    case "text_id":
                        textIdKey = reader.nextString();
                        break;

                    case "related_material_id":
                        relatedMaterialKey = reader.nextString();
                        break;

                    case "searchIndex":
                        _searchIndex = FileUtils.combine(_path, reader.nextString());
                        break;

                    case "relatedMaterial":
                        _relatedMaterials = readRelatedMaterialProperties(reader);
                        break;

                    case "aboutItems":
                        _aboutItems = readAboutItemProperties(reader);
                        break;

                    case "cssFiles":
                        _styleSheets = readCssProperty(reader);
                        break;

                    case "testaments":
                        _testaments = readTestamentsProperty(reader);
                        break;

                    default:
                        reader.skipValue();
                        break;
                }
            }

            // Min required verification..
            if (_testaments == null || _testaments.size() == 0) {
                // A definition without at least one testament cannot be used, because navigation
                // depends on getBooks.
                throwMissingException("testaments");
            }

            // Setup store id
            BillingManager billingManager = BillingManager.manager();
            // Store ids are resolved again on every loadBible, from whatever BillingManager
            // returns at that moment.
            _textId = billingManager.getStoreId(textIdKey);
            _relatedMaterialId = billingManager.getStoreId(relatedMaterialKey);

            // Cleanup of old file formats
            final String key = String.format("sd_audio_cleaned_up_%s", getIdentifier());
            if(!UserSettings.getBoolean(key)) {

                boolean hasOggFormat = getAvailableAudioFormats().contains(".ogg");
                boolean useHQAudio = UserSettings.getBoolean("useHighQualityAudio");
                // Files are removed only when this Bible offers .ogg audio and high-quality audio
                // is off.
                if (hasOggFormat && !useHQAudio) {

                    StorageManager storageManager = Managers.get(StorageManager.class);
                    String path = storageManager.getAbsolutePath("audio");

                    // Testaments are known to be non-empty here. When the first one's audio is
                    // exclusive, the files sit in a subfolder named after the identifier instead
                    // of the shared audio folder.
                    if (getTestament(0).audioIsExclusive()) {
                        path = FileUtils.combine(path, getIdentifier());
                    }

                    // delete all files that are not ogg
                    String files[] = FileUtils.list(path);
                    if (files != null) {

                        for (String file : files) {

                            // Only the suffix "ogg" is checked, without a dot, so directories are
                            // skipped, and a failed delete is ignored so the remaining files are
                            // still handled.
                            if (!file.endsWith("ogg")) {
                                String fullPath = FileUtils.combine(path, file);
                                if (!FileUtils.isDirectory(fullPath)) {
                                    try {
                                        FileUtils.delete(fullPath);
                                    } catch (Exception error) {

                                        // Not a big deal
                                    }
                                }
                            }
                        }
                    }
                }

                // The flag is set even when nothing was deleted or the cleanup did not apply, so
                // the check is not repeated.
                UserSettings.setBoolean(key, true);
            }
        }
    }

    private ArrayList<String> readCssProperty(JsonReader reader) throws IOException {
        ArrayList<String> styles = new ArrayList<>();

        // Unlike readStringArray, IOException propagates and aborts loadBible.
        reader.beginArray();

        while (reader.hasNext()) {
            styles.add(reader.nextString());
        }

        reader.endArray();

        return styles;
    }

    private ArrayList<Testament> readTestamentsProperty(JsonReader reader) throws MissingPropertyException, IOException {
        ArrayList<Testament> testaments = new ArrayList<>();
        reader.beginArray();

        while (reader.hasNext()) {
            // Each Testament parses its own object from the shared reader and gets this Bible as
            // its parent, so the reader must be positioned at that object.
            testaments.add(new Testament(reader, this));
        }

        reader.endArray();

        return testaments;
    }

    private ArrayList<RelatedMaterial> readRelatedMaterialProperties(JsonReader reader) throws IOException {
        ArrayList<RelatedMaterial> relatedMaterials = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            // Each related material gets the text directory to resolve its files.
            relatedMaterials.add(new RelatedMaterial(reader, _htmlPath));
        }

        reader.endArray();
        return relatedMaterials;
    }

    private ArrayList<AboutItem> readAboutItemProperties(JsonReader reader) throws IOException {
        ArrayList<AboutItem> aboutItems = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            // About items resolve against the same text directory.
            aboutItems.add(new AboutItem(reader, _htmlPath));
        }

        reader.endArray();
        return aboutItems;
    }

    private void throwMissingException(String property) throws MissingPropertyException {
        // Always throws; when the name is absent the message reads "Failed to create bible
        // 'null'.".
        String bibleName = _name == null ? "null" : _name;
        throw new MissingPropertyException(property, "Failed to create bible '" + bibleName + "'.");
    }
}
