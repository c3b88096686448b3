/*
 * Holds the login state: it loads and caches a UserSession on first use, and builds the JSON
 * parameters sent with login-server requests. It throws UserNotLoggedInException to guard actions
 * that need a signed-in user, and turns numeric server response codes into localized messages.
 * Server codes are read as positions in SERVICE_RESPONSE_CODES, so the order in which the
 * constants are declared decides which message each code gets. Listeners subclass LoginEventSync
 * and are reached through the LoginStatusNotifier that createNotifier supplies.
 */
package com.jalrafen.audiobible.login;

import android.os.Build;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.PAAManager;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.LanguageUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManagerHelper extends ManagerHelper<LoginStatusNotifier>  {

    protected static final String kStatusKey = "Status";


    /**
     * Response codes from the login server, matched by position: getMessageFromServerCode uses the
     * server's integer as an index into values(), so the first constant is code 0 and, counting
     * down the list, LOGIN_LIMIT_REACHED is 27. Inserting, removing or reordering a constant
     * shifts every later code to a different meaning.
     */
    public enum SERVICE_RESPONSE_CODES {
        // Registration
        MISSING_CLIENT_INFO, DEVICE_REGISTRATION_FAILED,

        // Signup
        MISSING_USERNAME, MISSING_EMAILADDRESS, MISSING_PASSWORD, USERNAME_EXISTS, EMAILADDRESS_EXISTS, PASSWORD_LENGTH_INVALID, USER_REGISTRATION_ERROR, EMAILADDRESS_NOTVALID,



        // Login
        USERNAME_NOT_FOUND, INCORRECT_PASSWORD,

        // ForgotPassword
        FORGOT_PASSWORD_ERROR, EMAILADDRESS_NOT_FOUND,

        // ChangeSettings
        SETTINGS_CHANGE_ERROR, MISSING_NEW_PASSWORD, MISSING_DEVICE_ID,

        // Auth Error
        CLIENT_NOT_LOGGED_IN,

        // SUCCESS cases
        USER_ACCOUNT_CREATED, USER_LOGIN_TOKEN,

        // UnableToChangePassword
        UNABLE_TO_CHANGE_PASSWORD,

        // AccountNotVerified
        USER_ACCOUNT_NOT_VERIFIED,

        // NotAuthorized
        NOT_AUTHORIZED,

        // GeneralError - only when other options are not suitable
        GENERAL_ERROR,

        // Facebook Error
        INCORRECT_LOGIN_SERVICE, ERROR_VALIDATING_FB_USER,
        
        // Logout
        LOGOUT_FAILED,
        
        // LOGIN Error
        LOGIN_LIMIT_REACHED,

        // Twitter Error
        TWITTER_ACCOUNT_NOT_LINKED,

        /**
         * These continue the numbering after TWITTER_ACCOUNT_NOT_LINKED (28), so
         * REDEMPTION_CODE_DOES_NOT_EXIST is 29 and ACCESS_UPDATE_FAILED, the last constant, is 37;
         * constants appended after it leave the existing codes unchanged.
         */
        REDEMPTION_CODE_DOES_NOT_EXIST, REDEMPTION_CODE_ALREADY_REDEEMED, REDEMPTION_CODE_GENERATION_ERROR, REDEMPTION_CODE_EXPIRED, REDEMPTION_CODE_REDEMPTIONS_EXCEEDED, REDEMPTION_CODE_DETAILS, ACCESS_TOKEN, INVALID_APP_ID, ACCESS_UPDATE_FAILED
    }
    /**
     * Null until the first getUserSession call; every other method in this class reads the session
     * through that getter rather than through this field.
     */
    private UserSession _userSession;

    /**
     * Supplies the notifier type this helper uses for login events.
     */
    @Override
    protected LoginStatusNotifier createNotifier() {
        return new LoginStatusNotifier();
    }

    /**
     * Loads the session on first use and then returns the same instance, so changes made on it are
     * seen by later callers without reloading.
     */
    public UserSession getUserSession() {
        if(_userSession == null) {
            _userSession = UserSession.load();
        }
        return _userSession;
    }

    /**
     * Builds a new object of fields for a login-server request on each call. If a put fails, the
     * error is logged and the object is returned with only the keys added before the failure.
     */
    public JSONObject getDefaultParameters() {
        final JSONObject defaultParams = new JSONObject();
        try {
            defaultParams.put("AppID", getAppLoginServerID());
            defaultParams.put("Store", Managers.get(BillingManager.class).getStoreName());
            // platform is sent with the same store name value as Store.
            defaultParams.put("platform", Managers.get(BillingManager.class).getStoreName());
            defaultParams.put("AppVersion", BibleApplication.getVersion());
            // Uses the normalized tag of the user's preferred locale, the same locale
            // getMessageFromServerCode uses for its messages.
            defaultParams.put("Language", LanguageUtils.getNormalizedLanguageTagForLocale(UserSettings.getPreferredLocale()));
            defaultParams.put("menuVersion", "2");
            // Token and ClientID are left out entirely, rather than sent blank, when the session
            // holds null or an empty string.
            if (getUserSession().getLoginToken() != null && !getUserSession().getLoginToken().isEmpty()) {
                defaultParams.put("Token", getUserSession().getLoginToken());
            }
            if (getUserSession().getClientID() != null && !getUserSession().getClientID().isEmpty()) {
                defaultParams.put("ClientID", getUserSession().getClientID());
            }
            // Device, model and product are combined as "device [model (product)]", for example "x
            // [Y (z)]".
            defaultParams.put("DeviceModel", Build.DEVICE + " [" + Build.MODEL + " (" + Build.PRODUCT + ")]");
            defaultParams.put("DeviceID", getDeviceId());
            // Joins the os.version property, the release name and the SDK level, for example "4.14
            // (11) API v30".
            defaultParams.put("DeviceOS", System.getProperty("os.version") + " (" + Build.VERSION.RELEASE + ") API v" + Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            getLogger().error("Error processing default server params", e);
        }
        return defaultParams;
    }

    /**
     * The DeviceID parameter comes from PAAManager's install id.
     */
    public String getDeviceId() {
        return PAAManager.getInstallId();
    }

    public boolean isLoggedIn() {
        return getUserSession().isLoggedIn();
    }

    /**
     * Builds the exception from the email address stored in the current session.
     */
    private void throwUserNotLoggedInException() throws UserNotLoggedInException {
        throw new UserNotLoggedInException(getUserSession().getEmailAddress());
    }

    /**
     * Guard for actions that need a signed-in user; it returns normally when logged in and throws
     * otherwise.
     */
    public void checkLogin() throws UserNotLoggedInException {
        if (!isLoggedIn()) {
            throwUserNotLoggedInException();
        }
    }

    /**
     * Listener base with empty default methods, so a subclass overrides only the events it needs.
     * The string constants are the local-broadcast action names and the email extra key that
     * LoginStatusNotifier uses.
     */
    public abstract static class LoginEventSync extends EventSync {

        public static final String LOGIN_EVENT_USER_LOGGED_IN = "UserloggedInNotification";
        public static final String LOGIN_EVENT_USER_LOGGED_OUT = "UserloggedOutNotification";
        public static final String LOGIN_EVENT_USER_ORG_UPDATED = "UserOrgUpdatedNotification";
        public static final String LOGIN_EVENT_EMAIL_FIELD = "UserLoggedinEventEmailAddress";

        public void onUserLogin(String emailAddress) { }
        public void onUserLogout(String emailAddress) { }
        public void OrganizationUpdated() { }
        public void onItemsRegistered(List<RegisteredItem> items) { }
        public void onDeviceItemsRegistered(List<RegisteredItem> items) { }
    }

    /**
     * Returns a localized message for a server code, or serverMessage when none applies. Codes 0
     * to 37 select an enum constant, and constants without a string resource below keep
     * errorStringId at 0. Example: 27 gives the login_limit_reached text, 0 (MISSING_CLIENT_INFO)
     * gives serverMessage, 1000 gives network_error, and 38 or -1 gives server_unknown_error.
     */
    public static String getMessageFromServerCode(final int serverCode, final String serverMessage) {
        int errorStringId = 0; // If not set, defaults to the server message
        String message = "";

        // The range check guards the array index; 1000 is only tested after it, which works
        // because the enum has 38 constants.
        if(serverCode >= 0 && serverCode < SERVICE_RESPONSE_CODES.values().length) {
            final SERVICE_RESPONSE_CODES errorCode = SERVICE_RESPONSE_CODES.values()[serverCode];
            switch(errorCode) {
                case LOGIN_LIMIT_REACHED:
                    errorStringId = R.string.login_limit_reached;
                    break;
                case UNABLE_TO_CHANGE_PASSWORD:
                    errorStringId = R.string.unable_to_change_password;
                    break;
                case USER_ACCOUNT_CREATED:
                    errorStringId = R.string.account_created_you_may_login_msg;
                    break;
                case USER_ACCOUNT_NOT_VERIFIED:
                    errorStringId = R.string.user_account_not_verified;
                    break;
                case MISSING_USERNAME:
                    errorStringId = R.string.missing_username;
                    break;
                case MISSING_EMAILADDRESS:
                    errorStringId = R.string.missing_emailaddress;
                    break;
                case MISSING_PASSWORD:
                    errorStringId = R.string.missing_password;
                    break;
                case USERNAME_EXISTS:
                    errorStringId = R.string.username_exists;
                    break;
                case EMAILADDRESS_EXISTS:
                    errorStringId = R.string.emailaddress_exists;
                    break;
                case PASSWORD_LENGTH_INVALID:
                    errorStringId = R.string.password_length_invalid;
                    break;
                case USER_REGISTRATION_ERROR:
                    errorStringId = R.string.user_registration_error;
                    break;
                case EMAILADDRESS_NOTVALID:
                    errorStringId = R.string.emailaddress_notvalid;
                    break;
                case USERNAME_NOT_FOUND:
                    errorStringId = R.string.username_not_found;
                    break;
                case INCORRECT_PASSWORD:
                    errorStringId = R.string.incorrect_password;
                    break;
                case GENERAL_ERROR:
                    errorStringId = R.string.general_error;
                    break;
                case EMAILADDRESS_NOT_FOUND:
                    errorStringId = R.string.emailaddress_not_found;
                    break;
                case FORGOT_PASSWORD_ERROR:
                    errorStringId = R.string.forgot_password_error;
                    break;
                case LOGOUT_FAILED:
                    errorStringId = R.string.logout_failed;
                    break;
                case MISSING_NEW_PASSWORD:
                    errorStringId = R.string.missing_new_password;
                    break;
                case SETTINGS_CHANGE_ERROR:
                    errorStringId = R.string.settings_change_error;
                    break;
                case CLIENT_NOT_LOGGED_IN:
                    errorStringId = R.string.client_not_logged_in;
                    break;
                case MISSING_CLIENT_INFO:
                    break;
                case DEVICE_REGISTRATION_FAILED:
                    break;
                case NOT_AUTHORIZED:
                    errorStringId = R.string.not_authorized;
                    break;
                case ACCESS_UPDATE_FAILED:
                    break;
                case ACCESS_TOKEN:
                    break;
                case USER_LOGIN_TOKEN:
                    break;
                case ERROR_VALIDATING_FB_USER:
                    break;
                case INCORRECT_LOGIN_SERVICE:
                    break;
                case MISSING_DEVICE_ID:
                    break;
                case REDEMPTION_CODE_DOES_NOT_EXIST:
                    errorStringId = R.string.redemption_code_does_not_exist;
                    break;
                // Both codes fall through to the same message.
                case REDEMPTION_CODE_ALREADY_REDEEMED:
                case REDEMPTION_CODE_REDEMPTIONS_EXCEEDED:
                    errorStringId = R.string.redemption_code_already_redeemed;
                    break;
                case REDEMPTION_CODE_GENERATION_ERROR:
                    errorStringId = R.string.redemption_code_generation_error;
                    break;
                case REDEMPTION_CODE_EXPIRED:
                    errorStringId = R.string.redemption_code_expired;
                    break;
                case INVALID_APP_ID:
                    break;

                // TWITTER_ACCOUNT_NOT_LINKED and REDEMPTION_CODE_DETAILS end up here and so fall
                // back to serverMessage.
                default:
                    break;
            }
        } else if(serverCode == 1000) {
            errorStringId = R.string.network_error;
        } else {
            errorStringId = R.string.server_unknown_error;
        }

        // Zero means no resource was chosen, and then message stays empty.
        if(errorStringId != 0) {
            message = LanguageUtils.getLocalizedString(BibleApplication.getContext(), errorStringId, UserSettings.getPreferredLocale());
        }

        // An empty localized lookup also falls back to serverMessage, which is returned as given.
        return (!message.isEmpty() ? message : serverMessage);
    }

    /**
     * Constant application ID sent as AppID by getDefaultParameters.
     */
    public static String getAppLoginServerID() {
        return "YOUR_APP_LOGIN_SERVER_ID";
    }
}
