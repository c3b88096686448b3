/*
 * Holds the settings for one menu button. An action is built in one of three ways: from a JSON
 * object, from a string map, or as a field-by-field copy of another action. The JSON loader does
 * most of the work. It parses two optional timestamps and an RGB animation color, and resolves
 * image URLs, choosing a bundled icon for some action names and reusing the light image as the
 * dark one. The map loader fills only a few fields and leaves the rest at Java defaults. After
 * construction, only handelUrlEchanged changes state; isActiveForUser compares the current instant
 * with the parsed activation instant.
 */
package com.jalrafen.audiobible.data.menu;

import android.graphics.Color;

import com.jalrafen.audiobible.util.DeviceUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class DynamicMenuAction {
    /**
     * Action identifiers that are compared against the loaded "action" value; the JSON loader's
     * icon switch matches several of them, and a few also serve as JSON keys.
     */
    public static final String ACTION_WEB = "web";
    public static final String ACTION_FEED_AUDIO = "feed-audio";
    public static final String ACTION_FEED_AUDIO_CATEGORY = "feed-audio-category";
    public static final String ACTION_FEED_VIDEO = "feed-video";
    public static final String ACTION_FEED_VIDEO_CATEGORY = "feed-video-category";
    public static final String ACTION_FEED_SCHEDULE = "feed-schedule";
    public static final String ACTION_FEED_SCHEDULE_CATEGORY = "feed-schedule-category";
    public static final String ACTION_FEED_NEWS = "feed-news";
    public static final String ACTION_FEED_NEWS_CATEGORY = "feed-news-category";
    public static final String ACTION_FEED_SUB_CATEGORIES = "feed-subcategories";
    public static final String ACTION_DAILY_READINGS = "daily-readings";
    public static final String ACTION_AUDIO_LIVE = "audio-live";
    public static final String ACTION_AUDIO = "audio";
    public static final String ACTION_VIDEO = "video";
    public static final String ACTION_NOW_PLAYING = "nowPlaying";
    public static final String ACTION_PLAYER = "player";
    public static final String ACTION_FACEBOOK = "facebook";
    public static final String ACTION_INSTAGRAM = "instagram";
    public static final String ACTION_TWITTER = "twitter";
    public static final String ACTION_FEEDBACK = "feedback";
    public static final String ACTION_HELP = "help";
    public static final String ACTION_WEB_EXTERNAL = "web-external";
    public static final String ACTION_CHANGE_ORG = "change-org";
    public static final String ACTION_CHANGE_AFFILIATED_ORG = "change-affiliated-org";
    public static final String ACTION_YOUTUBE = "youtube";
    public static final String ACTION_LOGIN = "login";
    /**
     * Besides naming an action, this string is the JSON key read into _requireLogin.
     */
    public static final String ACTION_LOGIN_REQUIRED = "login-required";
    public static final String ACTION_DISPLAY_PURCHASE_UI = "display-purchase-ui";
    /**
     * Style values; the JSON loader uses "normal" when the "style" key is absent, while map-built
     * actions keep a null style.
     */
    public static final String ACTION_STYLE_NORMAL = "normal";
    public static final String ACTION_STYLE_STACKED = "stacked";
    public static final String ACTION_JUMP_TO_VERSE = "jump";
    public static final String ACTION_ASK_FOR_PROMO_CODE = "ask_for_code";
    public static final String ACTION_RESOURCE_PROMO = "promo_code";
    public static final String ACTION_STORE_CATALOG = "store_catalog";
    public static final String ACTION_SHOW_SERMON_PLAYLISTS = "sermon-playlists";
    public static final String ACTION_LIGHTHOUSE_PROMO = "lh_promo";
    public static final String ACTION_VIEW_PLAYLIST = "view-playlist";
    public static final String ACTION_MY_PURCHASES = "my_purchases";
    public static final String ACTION_RELATED_CONTENT = "related_content";
    public static final String ACTION_RELATED_CONTENT_STORE = "related_content_store";
    /**
     * These two strings are the JSON keys for the URL-exchange flag and its type.
     */
    public static final String ACTION_URL_EXCHANGE = "url_exchange";
    public static final String ACTION_URL_EXCHANGE_TYPE = "url_exchange_type";
    public static final String ACTION_CHANGE_LANGUAGE = "change-language";
    public static final String ACTION_VIEW_RESOURCE = "view-resource";

    /**
     * JSON keys read by load(JSONObject); the map loader reuses only a few of them.
     */
    private static final String READABILITY_KEY = "readability";
    private static final String REQUIRED_KEY = "required";
    private static final String TITLE_KEY = "title";
    private static final String DESCRIPTION_KEY = "description";
    private static final String VALUE_KEY = "value";
    private static final String IMAGE_KEY = "image";
    private static final String IMAGE_DARK_KEY = "imageDark";
    private static final String IMAGE_TV_KEY = "image-tv";
    private static final String ACTION_KEY = "action";
    private static final String ACTION_STYLE_KEY = "style";
    private static final String PLACE_HOLDER_KEY = "placeholder";
    private static final String FALLBACK_KEY = "fallback";
    private static final String COMPACT_KEY = "compact";
    private static final String HIDE_IF_OWNED_KEY = "hide-if-owned";
    private static final String PLACE_HOLDER_IMAGE_KEY = "placeholderimage";
    /**
     * Public, and read by both loaders as the key for the tracker tag.
     */
    public static final String TRACKER_TAG = "tracker-tag";
    private static final String ENABLED_KEY = "enabled";
    private static final String ANIMATE_KEY = "animate";
    private static final String ANIMATE_REPEAT_KEY = "animate-repeat";
    private static final String ANIMATE_COLOR_KEY = "animate-color";
    private static final String REQUIRED_SKU_KEY = "requiredsku";
    private static final String AUTH_SUCCESS_ACTION = "auth-success-action";
    private static final String AUTH_SUCCESS_VALUE = "auth-success-value";
    private static final String AUTH_FAIL_ACTION = "auth-fail-action";
    private static final String AUTH_FAIL_VALUE = "auth-fail-value";
    private static final String ITEM_ACTIVE_AFTER_DATE = "item_active_after_date";
    private static final String ITEM_ACTIVE_AFTER_DATE_MSG = "item_active_after_date_msg";
    private static final String ITEM_ACTIVE_AFTER_DATE_type = "item_active_after_date_type";
    private static final String PLAYLIST_JUMP_TO_SECTION = "jump_to_section";
    private static final String PLAYLIST_TIME_STAMP = "playlist_time_stamp";

    /**
     * Comes from the JSON "url_exchange" boolean, defaulting to false; it is always false for
     * map-built actions and becomes false after handelUrlEchanged.
     */
    public boolean isUrlExchangeRequired() {
        return _urlExchangeRequired;
    }

    public String getUrlExchangeType() {
        return _urlExchangeType;
    }

    public DynamicMenuAction(JSONObject json) { load(json); }

    public DynamicMenuAction(HashMap<String, String> values) { load(values); }

    /**
     * Every field is copied by plain assignment, so the copy shares the original's Date object.
     * Calling handelUrlEchanged on the copy leaves the original's value and flag unchanged.
     */
    public DynamicMenuAction (DynamicMenuAction copyFrom) {
        _required = copyFrom._required;
        _title = copyFrom._title;
        _description = copyFrom._description;
        _imageURL = copyFrom._imageURL;
        _imageDarkURL = copyFrom._imageDarkURL;
        _action = copyFrom._action;
        _style = copyFrom._style;
        _value = copyFrom._value;
        _fallback = copyFrom._fallback;
        _useReadability = copyFrom._useReadability;
        _requiredSKU = copyFrom._requiredSKU;
        _authSuccessAction = copyFrom._authSuccessAction;
        _authSuccessValue = copyFrom._authSuccessValue;
        _authFailedAction = copyFrom._authFailedAction;
        _authFailedValue = copyFrom._authFailedValue;
        _placeHolderUrl = copyFrom._placeHolderUrl;
        _placeHolderImageUrl = copyFrom._placeHolderImageUrl;
        _trackerTag = copyFrom._trackerTag;
        _enabled = copyFrom._enabled;
        _hideIfOwnedSku = copyFrom._hideIfOwnedSku;
        _animate = copyFrom._animate;
        _animateRepeat = copyFrom._animateRepeat;
        _animateColor = copyFrom._animateColor;
        _requireLogin = copyFrom._requireLogin;
        _urlExchangeRequired = copyFrom._urlExchangeRequired;
        _urlExchangeType = copyFrom._urlExchangeType;
        _jumpToSection = copyFrom._jumpToSection;
        _compact = copyFrom._compact;
        _itemActiveAfterDateTimeMsg = copyFrom._itemActiveAfterDateTimeMsg;
        _itemActiveAfterDateTime = copyFrom._itemActiveAfterDateTime;
        _playlistTimeStamp = copyFrom._playlistTimeStamp;

    }

    /**
     * Puts the exchanged URL into the value and clears the flag, so isUrlExchangeRequired then
     * reports false and getValue returns the new URL.
     */
    public void handelUrlEchanged(String newUrl){
        _urlExchangeRequired = false;
        _value = newUrl;
    }

    private boolean _required;
    private String _title;
    private String _description;
    private String _imageURL;
    private String _imageDarkURL;
    private String _action;
    private String _style;
    private String _value;
    private String _fallback;
    private boolean _useReadability;
    private String _requiredSKU;
    private String _authSuccessAction;
    private String _authSuccessValue;
    private String _authFailedAction;
    private String _authFailedValue;
    private String _placeHolderUrl;
    private String _placeHolderImageUrl;
    private String _trackerTag;
    private boolean _enabled;
    private String _hideIfOwnedSku;
    private boolean _animate;
    private boolean _animateRepeat;
    /**
     * Packed color int from Color.rgb. It stays 0 when the key is absent or does not split into
     * three parts, and becomes white when a part fails to parse.
     */
    private int _animateColor;
    private boolean _requireLogin;
    private boolean _urlExchangeRequired;
    private String _urlExchangeType;
    /**
     * Defaults to 0 when "jump_to_section" is missing.
     */
    private int _jumpToSection;
    /**
     * Null when the timestamp is absent or neither date pattern parses it.
     */
    private Date _playlistTimeStamp;
    private String _itemActiveAfterDateTimeMsg;
    /**
     * An absolute instant. It is null when the key is missing, empty, or unparseable, and
     * hasActiveAfterDate tests exactly this null.
     */
    private Instant _itemActiveAfterDateTime;
    private boolean _compact;

    public boolean isAnimate(){return _animate;}
    public String getHideIfOwnedSku(){return _hideIfOwnedSku;}
    public boolean isAnimateRepeat(){return _animateRepeat;}
    public int getAnimateColor(){return  _animateColor;}
    public boolean isRequiresLogin(){return  _requireLogin;}
    /**
     * True only for a non-null, non-empty SKU. The JSON loader yields "" for a missing key, giving
     * false; the map loader may leave null, which also gives false.
     */
    public boolean isPurchaseRequired(){
        if(_requiredSKU == null){
            return false;
        }
        return  _requiredSKU.length() > 0;
    }
    public String getRequiredSku(){return  _requiredSKU;}
    public String getAuthSuccessAction(){return  _authSuccessAction;}
    public String getAuthFailAction(){return  _authFailedAction;}
    public String getAuthSuccessValue(){return  _authSuccessValue;}
    public String getAuthFailValue(){return  _authFailedValue;}
    public boolean getRequired() { return _required; }
    public String getTitle() { return _title; }
    public String getDescription() { return  _description; }
    public int getJumpToSection(){return _jumpToSection;}
    public String getImageURL() {return _imageURL;}
    public String getImageDarkURL() {return _imageDarkURL;}
    public String getAction() { return _action; }
    public Date getPlaylistTimeStamp() { return  _playlistTimeStamp; }
    public String getStyle() { return _style; }
    public String getValue() { return _value; }
    public String getFallback() { return _fallback; }
    public Instant getItemActiveAfterDate(){return _itemActiveAfterDateTime; }
    public String getItemActiveAfterDateMsg(){return _itemActiveAfterDateTimeMsg; }
    public boolean hasActiveAfterDate(){return _itemActiveAfterDateTime != null;}
    /**
     * With no activation instant the item is always active. Otherwise the current instant must be
     * at or after it; taking the instant of a zoned "now" gives the same instant whatever the
     * zone.
     */
    public boolean isActiveForUser(){
        if(hasActiveAfterDate() == false){
            return  true;
        }
        TimeZone timeZone = TimeZone.getDefault();
        Instant nowInstance = ZonedDateTime.now(ZoneId.of(timeZone.getID())).toInstant();
        // The equals test makes the boundary inclusive, so the item turns active exactly at the
        // stored instant.
        if(nowInstance.isAfter(_itemActiveAfterDateTime) || nowInstance.equals(_itemActiveAfterDateTime)) {
            return  true;
        }
        return  false;

    }

    public boolean getUseReadability() {
        return _useReadability;
    }
    public String getPlaceHolderURL() { return _placeHolderUrl; }
    public String getPlaceHolderImageURL() { return _placeHolderImageUrl; }
    public String getTackerTag() { return _trackerTag; }
    public boolean getEnabled() { return _enabled; }

    public boolean getCompact() { return  _compact; }

    /**
     * A missing key returns the default. A present value counts as true only for "yes" or "true"
     * in any case, so "1" or "on" read as false.
     */
    private boolean getBoolean(HashMap<String, String>values, String key, boolean defaultValue) {
        String value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        return (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"));
    }

    /**
     * The map has no "enabled" entry, so enabled is forced to true. Every absent key leaves its
     * field null, and style, image, and timestamps keep their defaults.
     */
    private void load(HashMap<String, String> values) {
        _enabled = true;
        _action = values.get(ACTION_KEY);
        _value = values.get(VALUE_KEY);
        _useReadability = getBoolean(values, READABILITY_KEY, false);
        _title = values.get(TITLE_KEY);
        _requiredSKU = values.get(REQUIRED_SKU_KEY);
        _authSuccessAction = values.get(AUTH_SUCCESS_ACTION);
        _authSuccessValue = values.get(AUTH_SUCCESS_VALUE);
        _authFailedAction = values.get(AUTH_FAIL_ACTION);
        _authFailedValue = values.get(AUTH_FAIL_VALUE);
        _trackerTag = values.get(TRACKER_TAG);


    }



    /**
     * Every field is rebuilt from the object. optBoolean with no default reads false for a missing
     * key, and optString with no fallback reads "".
     */
    private void load(JSONObject object) {
        _required = object.optBoolean(REQUIRED_KEY);
        _animate = object.optBoolean(ANIMATE_KEY);
        _animateRepeat = object.optBoolean(ANIMATE_REPEAT_KEY);
        _requireLogin = object.optBoolean(ACTION_LOGIN_REQUIRED);

        _urlExchangeRequired = object.optBoolean(ACTION_URL_EXCHANGE, false);
        _urlExchangeType = object.optString(ACTION_URL_EXCHANGE_TYPE);
        _jumpToSection = object.optInt(PLAYLIST_JUMP_TO_SECTION, 0);
        // Reset first, so the field stays null unless one of the two patterns below succeeds.
        _playlistTimeStamp = null;
        String schduleDate = object.optString(PLAYLIST_TIME_STAMP, "");
        if(schduleDate.isEmpty() == false){
            Date tmpDate = null;
            // The first attempt expects whole seconds followed by a general time-zone designator;
            // a string with fractional seconds fails here and falls to the retry.
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);

            try {
                tmpDate = simpleDateFormat.parse(schduleDate);

            }
            catch (ParseException e){
                // retry with milliseconds
                String f1 = "yyyy-MM-dd'T'HH:mm:ss.SSSz";
                SimpleDateFormat simpleDateFormat1 =
                        new SimpleDateFormat(f1, Locale.US);
                try {
                    tmpDate = simpleDateFormat1.parse(schduleDate);
                }
                catch (ParseException ePtr){
                    // If both patterns fail, the timestamp is left null and no exception leaves
                    // the loader.
                    tmpDate = null;
                }
            }

            if(tmpDate != null){
                _playlistTimeStamp = tmpDate;
            }
        }

        _itemActiveAfterDateTime = null;
        String itemActiveAfterDateStr = object.optString(ITEM_ACTIVE_AFTER_DATE, "");
        if(itemActiveAfterDateStr.isEmpty() == false){

            // A missing type means "relative". Any other value, compared ignoring case, takes the
            // absolute path.
            String timeZoneType = object.optString(ITEM_ACTIVE_AFTER_DATE_type, "relative");
            boolean bTimeZoneRelative = timeZoneType.equalsIgnoreCase("relative");
            if(bTimeZoneRelative){
//clip the UTC zone and provide the local timezone
                if(itemActiveAfterDateStr.length() > 19){
                    itemActiveAfterDateStr = itemActiveAfterDateStr.substring(0, 19);
                }
            }else{
//always try to provide a +00:00 zone
                if(itemActiveAfterDateStr.length() == 19){
                    itemActiveAfterDateStr = String.format("%s+00:00", itemActiveAfterDateStr);
                }
            }
            Instant itemActiveAfterInstance = null;
            try {
                if(bTimeZoneRelative){
//use local timeZone instance
                    TimeZone timeZone = TimeZone.getDefault();

                    // LocalDateTime.parse accepts only the local ISO form, which is why the offset
                    // was clipped above.
                    LocalDateTime itemActiveAfterLocalDateTime = LocalDateTime.parse(itemActiveAfterDateStr);
                    ZonedDateTime itemActiveAfterZonedDateTime =
                            ZonedDateTime.of(itemActiveAfterLocalDateTime, ZoneId.of(timeZone.getID()));
                    itemActiveAfterInstance = itemActiveAfterZonedDateTime.toInstant();
                }
                else {
//UTC parser
                    ZonedDateTime zonedDateTime = ZonedDateTime.parse(itemActiveAfterDateStr);
                    itemActiveAfterInstance = zonedDateTime.toInstant();
                }
            }catch (DateTimeParseException e){
                itemActiveAfterInstance = null;
            }
//the utc instance
            _itemActiveAfterDateTime= itemActiveAfterInstance;
            // The message is stored even when parsing failed, and defaults to "".
            _itemActiveAfterDateTimeMsg = object.optString(ITEM_ACTIVE_AFTER_DATE_MSG, "");

        }

        // Stays null when the key is absent, so callers can tell "not configured" from an empty
        // SKU.
        _hideIfOwnedSku = null;
        if(object.has(HIDE_IF_OWNED_KEY)){
            _hideIfOwnedSku = object.optString(HIDE_IF_OWNED_KEY);
        }

        if(object.has(ANIMATE_COLOR_KEY)){
            try {

                // Expects three comma-separated decimal components. For example, "255, 128, 0"
                // splits into three parts, is trimmed and parsed, and gives Color.rgb(255, 128, 0)
                // with full alpha.
                String color = object.optString(ANIMATE_COLOR_KEY, "");
                String[] parts = color.split(",");
                if(parts.length == 3){
                    int[] rgb = new int[3];
                    for(int nPart = 0; nPart < 3; nPart++) {
                        String part = parts[nPart];

                        rgb[nPart] = Integer.parseInt(part.trim());
                    }
                    _animateColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
                }
            }
            catch (Exception ex){
                _animateColor = Color.parseColor("white");
            }
        }

        // The has() checks make absent keys null rather than the "" that optString alone would
        // give.
        _title = object.has(TITLE_KEY) ? object.optString(TITLE_KEY) : null ;
        _description = object.has(DESCRIPTION_KEY) ? object.optString(DESCRIPTION_KEY) : null;
        _action = object.has(ACTION_KEY) ? object.optString(ACTION_KEY) : null ;
        _style = object.has(ACTION_STYLE_KEY) ? object.optString(ACTION_STYLE_KEY) : ACTION_STYLE_NORMAL;
        _value = object.has(VALUE_KEY) ? object.optString(VALUE_KEY) : null ;
        _fallback = object.has(FALLBACK_KEY) ? object.optString(FALLBACK_KEY) : null ;
        _useReadability = object.optBoolean(READABILITY_KEY);
        // Items are enabled unless the JSON says otherwise; compact is off by default.
        _enabled = object.optBoolean(ENABLED_KEY, true);
        _compact = object.optBoolean(COMPACT_KEY, false);
        // TV devices read only "image-tv". Their dark image is not loaded here, so it falls back
        // to the same URL below.
        if(DeviceUtils.isTv() == true) {
            _imageURL = object.has(IMAGE_TV_KEY) ? object.optString(IMAGE_TV_KEY) : null ;
        }
        else {
            _imageURL = object.has(IMAGE_KEY) ? object.optString(IMAGE_KEY) : null ;
            _imageDarkURL = object.has(IMAGE_DARK_KEY) ? object.optString(IMAGE_DARK_KEY) : null;
        }
        // These use optString without has(), so a missing key gives "" rather than null.
        _requiredSKU = object.optString(REQUIRED_SKU_KEY);
        _authSuccessAction = object.optString(AUTH_SUCCESS_ACTION);
        _authSuccessValue = object.optString(AUTH_SUCCESS_VALUE);
        _authFailedAction = object.optString(AUTH_FAIL_ACTION);
        _authFailedValue = object.optString(AUTH_FAIL_VALUE);
        _placeHolderUrl = object.optString(PLACE_HOLDER_KEY);
        _placeHolderImageUrl = object.optString(PLACE_HOLDER_IMAGE_KEY);
        _trackerTag = object.optString(TRACKER_TAG);
        if (_imageURL != null && _imageURL.length() > 0) {
            if (!_imageURL.toLowerCase().startsWith("http://") && !_imageURL.toLowerCase().startsWith("https://")) {
                _imageURL = "resource://" + _imageURL;
            }
        } else if(_action != null) {
            // no image given: fall back to a bundled icon for known actions
            switch (_action) {
                case ACTION_FACEBOOK:
                    _imageURL = "resource://dynamic_menu_facebook";
                    break;

                case ACTION_HELP:
                    _imageURL = "resource://dynamic_menu_help";
                    break;

                case ACTION_WEB:
                case ACTION_WEB_EXTERNAL:
                    _imageURL = "resource://dynamic_menu_web_external";
                    break;

                case ACTION_LOGIN:
                    _imageURL = "resource://dynamic_menu_login";
                    break;

                case ACTION_YOUTUBE:
                    _imageURL = "resource://dynamic_menu_youtube";
                    break;

                case "twitter":
                    _imageURL = "resource://dynamic_menu_twitter";
                    break;

                case "feedback":
                    _imageURL = "resource://dynamic_menu_feedback";
                    break;

                case ACTION_RESOURCE_PROMO:
                case "lh_promo":
                    _imageURL = "resource://dynamic_menu_promo";
                    break;

            }

        }
        if(_imageDarkURL == null){
            _imageDarkURL = _imageURL;
        }
    }
}
