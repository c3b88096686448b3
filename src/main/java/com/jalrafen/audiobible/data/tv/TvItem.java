/*
 * Holds one TV list item: title, subtitle, image URL, an int icon and an id. All fields are final,
 * are set once by the constructor and are read through getters.
 */
package com.jalrafen.audiobible.data.tv;

public class TvItem {

    private final String _title;
    private final String _subTitle;
    private final int _icon;
    private final int _id;
    private final String _imageUrl;

    /**
     * The constructor takes imageUrl before icon, which is not the order the fields are declared
     * in.
     */
    public TvItem(String title, String subTitle, String imageUrl, int icon, int id) {
        _title = title;
        _subTitle = subTitle;
        _icon = icon;
        _id = id;
        _imageUrl = imageUrl;
    }

    public String getImageUrl() { return _imageUrl; }
    public String getTitle() {
        return _title;
    }
    public String getSubTitle() {
        return _subTitle;
    }
    public int getIcon() {
        return _icon;
    }
    public int getId() { return _id; }

}
