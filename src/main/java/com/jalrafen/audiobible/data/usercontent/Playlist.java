/*
 * Models a playlist of sections, each holding verse entries, along with header metadata, and
 * converts it to and from an XML text format. The parsing constructor passes the string to load, a
 * pull-parser loop that tracks the open section and entry and sends each element's text to the
 * matching setter. serialize writes the same structure back out, after first stamping version,
 * tool, dates and UUID onto this object. Sections are created with this playlist as their parent
 * and kept in one list, which the section helpers, progress queries and copy all read. The default
 * constructor gives a playlist a fresh identity; copy keeps the content but also gets a fresh
 * identity.
 */
package com.jalrafen.audiobible.data.usercontent;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public final class Playlist extends UserContent {

    public static final String PLAYLIST_FILE_EXT = "plf";
    public static final String PLAYLIST_FILE_EXT_2 = "pl2";

    /**
     * A shared parser for the primary date pattern, used by getDateValue. serialize formats with
     * its own instance built from PLAYLIST_DATE_FORMAT, which is the same pattern.
     */
    private static final SimpleDateFormat _dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    private static final String PLAYLIST_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final String PLAYLIST_TOOL = "android device";
    /**
     * Written into every serialized playlist, replacing any version that was read from input.
     */
    private static final String PLAYLIST_VERSION = "2.1";

    private boolean _hidden;
    private boolean _readOnly;
    private String _name;
    private String _language;
    private String _language_iso_639_1;
    private String _language_iso_639_3;
    private String _version;
    private String _copyright;
    private String _description;
    private String _creationTool;
    private String _contactEmail;
    private String _author;
    private String _uuid;
    private String _filename;
    private String _sourceUrl;
    private Date _dateCreated;
    private Date _dateModified;

    /**
     * The list reference is final. setSections replaces its contents, and getSections exposes it
     * only as a read-only view.
     */
    private final ArrayList<PlaylistSection> _sections;
    private PlaylistVisibleFromDateTime _visibleFromDateTimeInfo;

    /**
     * A new playlist gets a random UUID, equal created and modified timestamps, the default tool
     * name and hidden=false. The name and the other text fields stay null.
     */
    public Playlist() {
        _visibleFromDateTimeInfo = new PlaylistVisibleFromDateTime();
        _sections = new ArrayList<>();
        setUUID(UUID.randomUUID().toString());
        setDateCreated(new Date());
        setDateModified(getDateCreated());
        setCreationTool(PLAYLIST_TOOL);
        setHidden(false);
    }

    /**
     * Only fields present in the data are set. UUID, dates and tool stay null when absent until
     * serialize fills them. Parse and I/O errors propagate to the caller.
     */
    public Playlist(String playlistData) throws ParseException, XmlPullParserException, IOException {
        _visibleFromDateTimeInfo = new PlaylistVisibleFromDateTime();
        _sections = new ArrayList<>();
        load(playlistData);
    }

    /******************************/
    /* Public properties */
    /******************************/

    public boolean isReadOnly() {
        return _readOnly;
    }
    public void setReadOnly(boolean value) { _readOnly = value; }

    public boolean isHidden() {
        return _hidden;
    }
    public void setHidden(boolean value) {
        _hidden = value;
    }

    public void setName(String value) { _name = value; }
    public String getName() {
        return _name;
    }

    public void setUUID(String value) { _uuid = value; }
    public String getUUID() {
        return _uuid;
    }

    public void setSourceUrl(String value) { _sourceUrl = value; }
    public String getSourceUrl() {
        return _sourceUrl;
    }

    public PlaylistVisibleFromDateTime getVisibleFromDateTimeInfo() { return _visibleFromDateTimeInfo; }
    public void setVisibleFromDateTimeInfo(PlaylistVisibleFromDateTime visibleFromDateTime) { _visibleFromDateTimeInfo = visibleFromDateTime; }

    public void setVersion(String value) { _version = value; }
    public String getVersion() {
        return _version;
    }

    public void setDateCreated(Date value) { _dateCreated = value; }
    public Date getDateCreated() {
        return _dateCreated;
    }

    public void setDateModified(Date value) { _dateModified = value; }
    public Date getDateModified() {
        return _dateModified;
    }

    public void setCopyright(String value) { _copyright = value; }
    public String getCopyright() {
        return _copyright;
    }

    public void setDescription(String value) { _description = value; }
    public String getDescription() {
        return _description;
    }

    public void setCreationTool(String value) { _creationTool = value; }
    public String getCreationTool() {
        return _creationTool;
    }

    public void setContactEmail(String value) { _contactEmail = value; }
    public String getContactEmail() {
        return _contactEmail;
    }

    public void setAuthor(String value) { _author = value; }
    public String getAuthor() {
        return _author;
    }

    public void setFilename(String value) { _filename = value; }
    public String getFilename() {
        return _filename;
    }

    public String getLanguage() { return _language;  }
    public void setLanguage(String value) { _language = value; }

    public String getLanguageISO639_1() { return _language_iso_639_1; }
    public void setLanguageISO639_1(String value) { _language_iso_639_1 = value; }

    public String getLanguageISO639_3() { return _language_iso_639_3;  }
    public void setLanguageISO639_3(String value) { _language_iso_639_3 = value; }

    public List<PlaylistSection> getSections() {
        // Returns null rather than an empty list when there are no sections, so callers must check
        // for null. A non-empty result is an unmodifiable view that reflects later changes to the
        // list.
        if (_sections.size() > 0)
            return Collections.unmodifiableList(_sections);
        else
            return null;
    }

    public int getSectionCount() {
        return _sections.size();
    }

    /******************************/
    /* Public methods */
    /******************************/

    public Playlist copy() {
        // Starting from new Playlist() gives the copy its own UUID, current dates and default
        // tool. The tool is overwritten below, but the filename is never carried over.
        Playlist playlist = new Playlist();
        playlist.setHidden(_hidden);
        playlist.setReadOnly(_readOnly);
        playlist.setName(_name);
        playlist.setLanguage(_language);
        playlist.setLanguageISO639_1(_language_iso_639_1);
        playlist.setLanguageISO639_3(_language_iso_639_3);
        playlist.setVersion(_version);
        playlist.setCopyright(_copyright);
        playlist.setDescription(_description);
        playlist.setCreationTool(_creationTool);
        playlist.setContactEmail(_contactEmail);
        playlist.setAuthor(_author);
        playlist.setSourceUrl(_sourceUrl);
        playlist.setVisibleFromDateTimeInfo(_visibleFromDateTimeInfo.copy());
        for (PlaylistSection pls : _sections)
            playlist._sections.add(pls.copy(playlist));
        return playlist;
    }

    /******************************/
    /* Overridden methods */
    /******************************/
    @Override
    public String toString() {
        return "Name: " + _name + "\nSections: " + _sections.size();
    }

    /******************************/
    /* Private methods */
    /******************************/
    private void load(String playlistData) throws IOException, XmlPullParserException, ParseException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(new StringReader(playlistData));
        int eventType = xpp.getEventType();
        // inPlaylist turns on at the playlist start tag. done stops the loop at its end tag, so
        // anything after that is ignored.
        boolean inPlaylist = false, done = false;
        // pls and plse are the currently open section and verse entry, with null meaning none is
        // open. Which one is open decides whether a tag is read as an entry field, a section field
        // or a header field.
        PlaylistSection pls = null;
        PlaylistSectionEntry plse = null;
        String currentTag;
        while (eventType != XmlPullParser.END_DOCUMENT && !done) {
            switch(eventType){
                // Flag when we're in an element we want to capture
                case XmlPullParser.START_TAG:
                    // Tag names are compared ignoring case throughout, so "Playlist" and
                    // "playlist" are treated alike.
                    currentTag = xpp.getName();
                    if (currentTag.equalsIgnoreCase("playlist"))
                        inPlaylist = true;
                    else {
                        if (pls != null) {
                            if (currentTag.equalsIgnoreCase("name"))
                                pls.setName(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("completed"))
                                pls.setCompleted(getBoolValue(xpp));
                            else if (currentTag.equalsIgnoreCase("jumpTag"))
                                pls.setJumpTag(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("sectionDescription"))
                                pls.setDescription(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("visibleFromDateTime"))
                                setVisibilityDateValue(xpp, pls.getVisibleFromDateTimeInfo());
                            // This check is separate from the section fields above, so a v start
                            // tag inside a section always opens a fresh entry and discards any
                            // entry not yet closed.
                            if (currentTag.equalsIgnoreCase("v"))
                                plse = new PlaylistSectionEntry();
                            else if (plse != null) {
                                if (currentTag.equalsIgnoreCase("text"))
                                    plse.setText(getTextValue(xpp));
                                else if (currentTag.equalsIgnoreCase("verseDescription"))
                                    plse.setDescription(getTextValue(xpp));
                                else if (currentTag.equalsIgnoreCase("pause")) {
                                    // A missing text node leaves the entry's pause flag unchanged.
                                    // Otherwise only "1" turns it on, and any other text turns it
                                    // off.
                                    String s = getTextValue(xpp);
                                    if (s != null)
                                        plse.setPauseAfterPlay(s.equalsIgnoreCase("1"));
                                }
                            }
                        } else if (inPlaylist) {
                            // Wrapper tags such as playlistSections and sectionVerses match none
                            // of these names and are skipped.
                            if (currentTag.equalsIgnoreCase("section"))
                                pls = new PlaylistSection(this);
                            else if (currentTag.equalsIgnoreCase("version"))
                                setVersion(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("name"))
                                setName(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("author"))
                                setAuthor(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("contactEmail"))
                                setContactEmail(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("uuid"))
                                setUUID(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("copyright"))
                                setCopyright(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("playlistDescription"))
                                setDescription(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("dateCreated"))
                                setDateCreated(getDateValue(xpp));
                            else if (currentTag.equalsIgnoreCase("dateModified"))
                                setDateModified(getDateValue(xpp));
                            else if (currentTag.equalsIgnoreCase("hidden"))
                                setHidden(getBoolValue(xpp));
                            else if (currentTag.equalsIgnoreCase("language"))
                                setLanguage(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("language-iso-639-1"))
                                setLanguageISO639_1(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("language-iso-639-3"))
                                setLanguageISO639_3(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("creationTool"))
                                setCreationTool(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("readOnly"))
                                setReadOnly(getBoolValue(xpp));
                            else if (currentTag.equalsIgnoreCase("sourceUrl"))
                                setSourceUrl(getTextValue(xpp));
                            else if (currentTag.equalsIgnoreCase("visibleFromDateTime"))
                                setVisibilityDateValue(xpp, getVisibleFromDateTimeInfo());
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    currentTag = xpp.getName();
                    // Closing a v tag adds the entry to the open section only when both exist. It
                    // then clears the entry so later text tags are not applied to it.
                    if (currentTag.equalsIgnoreCase("v")) {
                        if (plse != null && pls != null)
                            pls.addEntry(plse);
                        plse = null;
                    } else if (currentTag.equalsIgnoreCase("section")) {
                        if (pls != null)
                            _sections.add(pls);
                        pls = null;
                    } else if (currentTag.equalsIgnoreCase("Playlist"))
                        done = true;
                    break;
            }
            // The helpers may already have advanced the parser past a text node, so this moves on
            // from wherever they stopped. For an empty element, the helper consumes its end tag,
            // and the loop never sees that tag.
            eventType = xpp.next();
        }
    }

    public boolean isVisibleToUser() {
        // Delegates to the playlist-level visibility info, not to any section's.
        return getVisibleFromDateTimeInfo().isVisibleToUser();
    }

    private void setVisibilityDateValue(XmlPullParser xpp, PlaylistVisibleFromDateTime visibleFromDateTime) throws XmlPullParserException, IOException {
        // The attribute must be read before getTextValue advances the parser, because attributes
        // are only available on the start tag. A missing type or "relative" means relative; any
        // other value means absolute.
        String type = xpp.getAttributeValue(null, "type");
        visibleFromDateTime.initialize((type == null || type.equalsIgnoreCase("relative")), getTextValue(xpp));
    }

    private Date getDateValue(XmlPullParser xpp) throws XmlPullParserException, IOException {
        Date date;
        String dateValue = getTextValue(xpp);
        if (dateValue != null) {
            try {
                // Tries the primary pattern first, then the month-first fallback pattern. Text
                // that fits neither, or an empty element, yields null instead of an error.
                date = _dateFormatter.parse(dateValue);
            } catch (ParseException pe) {
                try {
                    // Fall back to the older date format
                    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                    date = format.parse(dateValue);
                } catch (ParseException pe2) {
                    date = null;
                }
            }
        } else {
            date = null;
        }
        return date;
    }

    private String getTextValue(XmlPullParser xpp) throws XmlPullParserException, IOException {
        String s = null;
        // Advances exactly one event and returns the text only if that event is a text node, so an
        // empty element gives null. next() reports CDATA sections as TEXT, so the CDATA fields
        // written by serialize read back here.
        if (xpp.next() == XmlPullParser.TEXT) {
            s = xpp.getText();
        }
        return s;
    }

    private boolean getBoolValue(XmlPullParser xpp) throws XmlPullParserException, IOException {
        boolean b = false;
        if (xpp.next() == XmlPullParser.TEXT) {
            String value = xpp.getText();
            // Only "1" is true. "0", any other text and an empty element are all false, which
            // matches how addElement writes booleans.
            b = value.equalsIgnoreCase("1");
        }
        return b;
    }

    /******************************/
    /* Serialize Methods */
    /******************************/
    public String serialize() throws IOException, XmlPullParserException {
        // serialize changes this object: version is always overwritten, tool and UUID are filled
        // in if empty, and the modified time is bumped. Calling it twice therefore gives two
        // different dateModified values.
        setVersion(PLAYLIST_VERSION);
        if (getCreationTool() == null || getCreationTool().length() == 0)
            setCreationTool(PLAYLIST_TOOL);

        // After this block both dates are non-null, which the format calls below depend on.
        if (getDateCreated() == null) {
            setDateCreated(new Date());
            setDateModified(getDateCreated());
        } else {
            setDateModified(new Date());
        }

        if (getUUID() == null || getUUID().length() == 0)
            setUUID(UUID.randomUUID().toString());

        // The initial buffer of 1024*1024 characters avoids regrowth for large playlists. It is
        // only a starting capacity, not a limit.
        StringWriter sw = new StringWriter(1024 * 1024);
        XmlPullParserFactory pullFact = XmlPullParserFactory.newInstance();
        XmlSerializer ser = pullFact.newSerializer();
        ser.setOutput(sw);
        // Declares UTF-8 and standalone in the prolog. The StringWriter holds characters, so the
        // encoding is declared but not applied here.
        ser.startDocument("UTF-8", true);

        XmlSerializer base = ser.startTag(null, "playlist");
        {
            addElement(ser, "version", getVersion());
            addElement(ser, "name", getName());
            addElement(ser, "author", getAuthor());
            addElement(ser, "copyright", getCopyright());
            addElement(ser, "uuid", getUUID());
            addElement(ser, "sourceUrl", getSourceUrl());
            // addElement skips null values, so absent fields produce no element and load leaves
            // them unset.
            addElement(ser, "playlistDescription", getDescription(), true); // use cdata
            addElement(ser, "contactEmail", getContactEmail());
            addElement(ser, "creationTool", getCreationTool());
            addElement(ser, "hidden", isHidden());
            addElement(ser, "readOnly", isReadOnly());
            addElement(ser, "language", getLanguage());
            addElement(ser, "language-iso-639-1", getLanguageISO639_1());
            addElement(ser, "language-iso-639-3", getLanguageISO639_3());
            SimpleDateFormat f = new SimpleDateFormat(PLAYLIST_DATE_FORMAT, Locale.US);
            addElement(ser, "dateCreated", f.format(getDateCreated()));
            addElement(ser, "dateModified", f.format(getDateModified()));


            // The visibility element is written only when a date/time is set, with the type
            // attribute that load reads.
            if (getVisibleFromDateTimeInfo().hasDateTime()) {
                ser.startTag(null, "visibleFromDateTime");
                ser.attribute(null, "type", getVisibleFromDateTimeInfo().isRelative() ? "relative" : "absolute");
                ser.text(getVisibleFromDateTimeInfo().getRawDateTimeString());
                ser.endTag(null, "visibleFromDateTime");
            }

            // Sections sit inside a playlistSections wrapper that load ignores, since load
            // recognises sections by the section tag alone.
            XmlSerializer sections = base.startTag(null, "playlistSections");
            {
                for (PlaylistSection pls : _sections) {
                    XmlSerializer section = sections.startTag(null, "section");
                    addElement(section, "name", pls.getName(), true); // cdata
                    // jumpTag is left out when null, while completed is always written as 1 or 0.
                    if (pls.getJumpTag() != null)
                        addElement(section, "jumpTag", pls.getJumpTag());
                    addElement(section, "completed", pls.getCompleted());
                    if (pls.getVisibleFromDateTimeInfo().hasDateTime()) {
                        ser.startTag(null, "visibleFromDateTime");
                        ser.attribute(null, "type", pls.getVisibleFromDateTimeInfo().isRelative() ? "relative" : "absolute");
                        ser.text(pls.getVisibleFromDateTimeInfo().getRawDateTimeString());
                        ser.endTag(null, "visibleFromDateTime");
                    }
                    addElement(section, "sectionDescription", pls.getDescription(), true); // use cdata
                    XmlSerializer sectionVerses = section.startTag(null, "sectionVerses");
                    {
                        // Entries are written in the order getEntries gives, and load adds them
                        // back in document order.
                        for (PlaylistSectionEntry plse : pls.getEntries()) {
                            XmlSerializer verseSer = sectionVerses.startTag(null, "v");
                            {
                                addElement(verseSer, "text", plse.getText());
                                addElement(verseSer, "verseDescription", plse.getDescription(), true); // use cdata
                                // pause is written only when true; on load, the absent element
                                // leaves the flag at the entry's default.
                                if (plse.isPauseAfterPlay())
                                    addElement(verseSer, "pause", "1");
                            }
                            sectionVerses.endTag(null, "v");
                        }
                    }
                    section.endTag(null, "sectionVerses");
                    sections.endTag(null, "section");
                }
            }
            base.endTag(null, "playlistSections");
        }
        base.endTag(null, "playlist");

        ser.endDocument();
        ser.flush();

        return sw.toString();
    }
    private void addElement(XmlSerializer ser, String key, boolean value) throws IllegalArgumentException, IllegalStateException, IOException {
        // Booleans become "1" or "0", the only forms getBoolValue reads back correctly.
        addElement(ser, key, value ? "1" : "0");
    }
    private void addElement(XmlSerializer ser, String key, String value) throws IllegalArgumentException, IllegalStateException, IOException {
        addElement(ser, key, value, false);
    }
    private void addElement(XmlSerializer ser, String key, String value, boolean asCDATA) throws IllegalArgumentException, IllegalStateException, IOException {
        // A null value writes nothing, not even an empty element.
        if (value != null) {
            ser.startTag(null, key);
            {
                // CDATA keeps markup-like text in names and descriptions as written, whereas
                // text() escapes special characters.
                if (asCDATA)
                    ser.cdsect(value);
                else
                    ser.text(value);
            }
            ser.endTag(null, key);
        }
    }

    /******************************/
    /* Util Methods */
    /******************************/

    public void setSections(List<PlaylistSection> sections) {
        // Clears before adding, so passing null or an empty list removes every section. The
        // elements are added by reference, and the caller's list itself is not kept.
        _sections.clear();
        if (sections != null)
            _sections.addAll(sections);
    }

    public PlaylistSection addSection(String name) {
        // The new section is created with this playlist as its parent and appended at the end.
        PlaylistSection pls = new PlaylistSection(this);
        pls.setName(name);
        _sections.add(pls);
        return pls;
    }

    public void removeSection(int index) {
        // Out-of-range indexes, including negatives, are ignored instead of throwing.
        if (index > -1 && index < _sections.size())
            _sections.remove(index);
    }
    public void removeSection(PlaylistSection pls) {
        // Removes the first element equal to pls, and does nothing if none is found.
        _sections.remove(pls);
    }

    public PlaylistSection getSection(int index) {
        // Returns null for any index outside 0 to size-1.
        return (index > -1 && index < _sections.size()) ? _sections.get(index) : null;
    }

    public int getSectionIndexFromJumpTag(String tag) {
        if (tag != null) {
            int index = 0;
            for (PlaylistSection pls : _sections) {
                // Matching ignores case, and sections without a jump tag never match because
                // equalsIgnoreCase(null) is false. The first match wins, and -1 is returned for a
                // null tag or no match.
                if (tag.equalsIgnoreCase(pls.getJumpTag()))
                    return index;
                index++;
            }
        }
        return -1;
    }

    public PlaylistSection getSectionFromJumpTag(String tag) {
        int index = getSectionIndexFromJumpTag(tag);
        // Example: a tag matching the third section gives index 2 and returns that section. No
        // match gives -1 and null.
        return (index > -1) ? getSection(index) : null;
    }

    public void resetProgress() {
        // Clears the completed flag on every section and leaves the list itself untouched.
        for (PlaylistSection pls : _sections) {
            pls.setCompleted(false);
        }
    }

    public float getProgress() {
        float progress = 0;
        int secCount = getSectionCount();
        // The guard avoids dividing by zero and ensures getSections is not null. With 3 of 4
        // sections completed the result is 3/4 = 0.75, and with no sections it is 0.
        if (secCount > 0 ) {
            int pos = 0;
            for (PlaylistSection pls: getSections())
                if (pls.getCompleted())
                    pos += 1;
            progress = ((float)pos / secCount);
        }
        return progress;
    }

    public Boolean[] getProgressBySection(){
        ArrayList<Boolean> progressBySec = new ArrayList<>();
        int secCount = getSectionCount();
        if (secCount > 0 ) {
            for (PlaylistSection pls: getSections())
                progressBySec.add(pls.getCompleted());
        }
        // Returns an empty array when there are no sections. Otherwise it holds one flag per
        // section, in list order.
        return progressBySec.toArray(new Boolean[0]);
    }



}
