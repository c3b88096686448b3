package com.jalrafen.audiobible;

import java.util.HashMap;
import java.util.Map;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gartevo.truthandlife";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "partner";
  public static final int VERSION_CODE = 536;
  public static final String VERSION_NAME = "9.08.005";

  public static final Map<String, String> BIBLE_LICENSE_MAP = new HashMap<String, String>(){};
  public static final String ALLOWED_BUNDLED_PLAYLIST_PREFIX = "*";
  public static final String[] BUNDLED_LOCALES = new String[] { "en", "es" };
  public static final boolean ENABLE_REMOTE_NOTIFICATIONS = true;
  public static final boolean SUPPORTS_USER_LANGUAGE = true;
  public static final boolean SET_DEFAULT_LANGUAGE = false;
  public static final String DEFAULT_LANGUAGE_CODE = "en";
  public static final String LOGIN_SERVER_ID = "YOUR_LOGIN_SERVER_ID";
  public static final boolean TRACKER_ENABLED = false;
  public static final boolean REQUIRE_USER_LOGIN = false;
  public static final boolean REQUIRE_USER_LOGIN_FOR_LICENSE_CHECK = false;
  public static final boolean USES_FACEBOOK_SDK = false;
  public static final boolean USE_AUDIO_FROM_BUNDLE = false;
  public static final boolean DISABLE_NETWORK_ACCESS = false;
  public static final boolean SHOW_LOGIN_OPTION_AT_LAST_GUIDE_PAGE_IF_NOT_LOGGED_IN = true;
  public static final boolean ENABLE_PLAYER_AUTO_HIDE_BY_DEFAULT = true;
  public static final boolean DEFAULT_TO_AUTO_DOWNLOAD = false;
  public static final boolean DEFAULT_TO_HIGH_QUALITY_AUDIO = true;
  public static final boolean PRS_PRODUCT = false;
  public static final boolean PRS_PRODUCT_SKIP_LOGIN_PROMPT_IN_PLAYER = false;
  public static final boolean HIDE_PLAYLIST_TAB = false;
  public static final int DEFAULT_STARTUP_TAB_INDEX = 0;
  public static final boolean ENABLE_PAA = false;
  public static final String PAA_PK = "";  //paste public RSA key in here (leave qutoes as they are)
  public static final boolean ENABLE_ACCOUNT_DELETE = true;
  public static final boolean FORCE_KOREA_SETTINGS = false;
  public static final boolean APPEND_APP_LANGUAGE_TO_ONLINE_HELP_LINK = false;
  public static final boolean APPEND_BIBLE_LANGUAGE_TO_ONLINE_PLAYLIST_LINK = false;
  public static final String DEFAULT_FONT = "Sans-Serif";
  public static final boolean SHOW_BUNDLED_FONTS = true;
  public static final String APPEARANCE_DEFAULT_STYLE = "system";
  public static final int DEFAULT_FASTPICKER_DISPLAY_MODE = 0;
  public static final boolean HIDE_PROMO_CODE_ENTRY = false;
  public static final boolean SHOW_SEARCH_IF_SUPPORTED_BY_BIBLE = true;
  public static final Map<String, String[]> DefaultEndpoints = new HashMap<String, String[]>(){{ put("Command", new String[] {"", }); put("Login", new String[] {"https://cdn.service.example/loginservice/LoginService.svc", }); put("Org", new String[] {"https://cdn.service.example/orgserver/OrgService.svc", }); put("Media", new String[] {"https://cdn.service.example/mediaserver", }); }};
}
