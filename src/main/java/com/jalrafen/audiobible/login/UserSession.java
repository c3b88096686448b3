/*
 * Holds the user's identity, login token and login type in memory and persists them through
 * CryptoSupport encrypted storage. On the first load, load moves values from an older
 * SharedPreferences file into encrypted storage and records that it has done so; later loads read
 * only encrypted storage. Setters change memory only until save is called. A non-empty token
 * counts as logged in, and a first-login flag is kept per email under a hashed key.
 */
package com.jalrafen.audiobible.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.network.CryptoSupport;

import java.util.List;
import java.util.Locale;

public class UserSession 
{
	/**
	 * SharedPreferences file read only while moving values out of the older store.
	 */
	private static final String LOGIN_SETTINGS_FILE = "fslm";
	/**
	 * Encrypted-storage key whose value "true" means the move from SharedPreferences is complete.
	 */
	private static final String kMigratedToSecureStore = "migrated";

	public enum LOGIN_TYPE
    {
    	APP, FACEBOOK, TWITTER;
    }
	
	/**
	 * Set to true in the SharedPreferences file once its login values have been moved out.
	 */
	private static final String kUpgraded = "upgraded";

	private static final String kLoginUserNameKey = "kLoginUserNameKey";
	private static final String kLoginFirstNameKey = "kLoginFirstNameKey";
	private static final String kLoginLastNameKey = "kLoginLastNameKey";
	private static final String kLoginEmailKey = "kLoginEmailKey";
	private static final String kLoginTokenKey = "kLoginTokenKey";
	private static final String kClientIDKey = "kClientIDKey";

	private static final String kLoginAppDataKey = "kLoginAppDataKey";
	private static final String kLoginType = "LoginType";

	String _userName = "";
	String _firstName = "";
	String _lastName = "";
	String _emailAddress = "";
	String _loginToken = "";
	String _clientID = "";
	/**
	 * Unlike the other fields this starts null, until load or setAppData sets it.
	 */
	String _appData;

	/**
	 * Kept only in memory; neither save nor load touches it.
	 */
	List<EmailOption> _emailOptions;

	LOGIN_TYPE _loginType = LOGIN_TYPE.APP;

	/**
	 * Instances come only from load.
	 */
	private UserSession()
	{

	}

	public static UserSession load() {

		UserSession session = new UserSession();

		String migrated = CryptoSupport.loadDataFromEncryptedStorage(kMigratedToSecureStore);
		if( migrated != null && migrated.equals("true"))
		{
			session.setEmailAddress( CryptoSupport.loadDataFromEncryptedStorage(kLoginEmailKey));
			session.setLoginToken( CryptoSupport.loadDataFromEncryptedStorage(kLoginTokenKey));
			session.setClientID( CryptoSupport.loadDataFromEncryptedStorage(kClientIDKey));
			session.setUserName( CryptoSupport.loadDataFromEncryptedStorage(kLoginUserNameKey));
			session.setFirstName( CryptoSupport.loadDataFromEncryptedStorage(kLoginFirstNameKey));
			session.setLastName( CryptoSupport.loadDataFromEncryptedStorage(kLoginLastNameKey));
			session.setAppData( CryptoSupport.loadDataFromEncryptedStorage(kLoginAppDataKey));
			// valueOf needs the stored text to be an exact enum name such as "APP"; save writes it
			// in that form through toString.
			session.setLoginType(LOGIN_TYPE.valueOf( CryptoSupport.loadDataFromEncryptedStorage(kLoginType)));
		}
		else
		{
			// Older store: each missing key falls back to an empty string, and the login type
			// falls back to APP.
			SharedPreferences prefs = BibleApplication.getContext().getSharedPreferences(LOGIN_SETTINGS_FILE, Context.MODE_PRIVATE);

			session.setEmailAddress(prefs.getString(kLoginEmailKey, ""));
			session.setLoginToken(prefs.getString(kLoginTokenKey, ""));
			session.setClientID( prefs.getString(kClientIDKey,""));
			session.setUserName(prefs.getString(kLoginUserNameKey, ""));
			session.setFirstName( prefs.getString(kLoginFirstNameKey, ""));
			session.setLastName( prefs.getString(kLoginLastNameKey, ""));
			session.setAppData(prefs.getString(kLoginAppDataKey, ""));
			session.setLoginType( LOGIN_TYPE.valueOf( prefs.getString(kLoginType, LOGIN_TYPE.APP.toString())));

			// Values are written to encrypted storage before the old keys are removed, and the
			// completion flag is written last. If the move stops partway, the next load repeats it
			// from the old store.
			session.save();

			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(kLoginEmailKey);
			editor.remove(kLoginTokenKey);
			editor.remove(kClientIDKey);
			editor.remove(kLoginUserNameKey);
			editor.remove(kLoginFirstNameKey);
			editor.remove(kLoginLastNameKey);
			editor.remove(kLoginAppDataKey);
			editor.remove(kLoginAppDataKey);
			editor.remove(kLoginType);
			// The old first-login flag was keyed by the plain lowercased email and is dropped. The
			// new flag uses a hash of the email, so checkIsFirstLogin reports true again after the
			// move.
			editor.remove(String.format("FirstLogin:%s",session.getEmailAddress().toLowerCase(Locale.getDefault())));
			editor.putBoolean(kUpgraded, true);
			editor.apply();

			CryptoSupport.saveDataToSecureStorage(kMigratedToSecureStore, "true");
		}

		return session;
	}
	
	/**
	 * Writes every field, including empty ones, so a cleared value overwrites the stored one.
	 */
	public void save()
	{
		CryptoSupport.saveDataToSecureStorage(kLoginEmailKey, getEmailAddress());
		CryptoSupport.saveDataToSecureStorage(kLoginTokenKey, getLoginToken());
		CryptoSupport.saveDataToSecureStorage(kClientIDKey, getClientID());
		CryptoSupport.saveDataToSecureStorage(kLoginUserNameKey, getUserName());
		CryptoSupport.saveDataToSecureStorage(kLoginFirstNameKey, getFirstName());
		CryptoSupport.saveDataToSecureStorage(kLoginLastNameKey, getLastName());
		CryptoSupport.saveDataToSecureStorage(kLoginAppDataKey, getAppData());
		CryptoSupport.saveDataToSecureStorage(kLoginType, getLoginType().toString());
	}
	
	/**
	 * Clears everything except the email address and login type, then saves, so isLoggedIn becomes
	 * false. The per-email first-login flag is left as it is.
	 */
	public void logout()
	{
		setUserName("");
		setFirstName("");
		setLastName("");
		setAppData("");
		setClientID("");
		setLoginToken("");
		save();
	}
	
	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public String getFirstName() {
		return _firstName;
	}

	public void setFirstName(String firstName) {
		_firstName = firstName;
	}

	public String getLastName() {
		return _lastName;
	}

	public void setLastName(String lastName) {
		_lastName = lastName;
	}

	public String getEmailAddress() {
		return _emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		_emailAddress = emailAddress;
	}

	public String getLoginToken() {
		return _loginToken;
	}

	public void setLoginToken(String loginToken) {
		_loginToken = loginToken;
	}

	public String getClientID() {
		return _clientID;
	}

	public void setClientID(String clientID) {
		_clientID = clientID;
	}

	public String getAppData() {
		return _appData;
	}

	public void setAppData(String appData) {
		_appData = appData;
	}
	
	public LOGIN_TYPE getLoginType()
	{
		return _loginType;
	}
	
	public void setLoginType(LOGIN_TYPE loginType)
	{
		this._loginType = loginType;
	}
	
	public void setEmailOptions( List<EmailOption> userEmailOptions ) {
		_emailOptions = userEmailOptions;
	}

	public List<EmailOption> getEmailOptions() {
		return _emailOptions;
	}

	/**
	 * A null or empty token means logged out.
	 */
	public boolean isLoggedIn()
	{
		String token = getLoginToken();
		return (token != null && !token.isEmpty());
	}

	/**
	 * The key uses the hash of the lowercased email, so address case does not matter. Returns
	 * true when no flag is stored at all, or when a stored value is something
	 * other than "1".
	 */
	public boolean checkIsFirstLogin()
	{
		String hash = CryptoSupport.hash( getEmailAddress().toLowerCase(Locale.getDefault()));
		String key = String.format("FirstLogin:%s", hash );

		String flag = CryptoSupport.loadDataFromEncryptedStorage( key);

		return flag == null || !flag.equals("1");
	}

	/**
	 * Builds the key exactly as checkIsFirstLogin does, so after this call checkIsFirstLogin
	 * returns false for the same email in any letter case.
	 */
	public void markNotFirstLogin()
	{
		String hash = CryptoSupport.hash(getEmailAddress().toLowerCase(Locale.getDefault()));
		String key = String.format("FirstLogin:%s", hash );

		CryptoSupport.saveDataToSecureStorage( key, "1" );
	}
}
