/*
 * Wraps the account, purchase, organization and content requests the app sends through
 * NetworkHelper, plus two calls to an external store-support service. Most public methods first
 * check connectivity and fail at once with code 1000 and a localized message when offline.
 * Otherwise they hand the request to doWork, parse the ServiceResponse, and call the success or
 * error handler of a ManagerHelper callback. The user session from LoginManagerHelper is shared
 * state: login and account calls fill it, logout clears it, and many requests read its token and
 * client ID. Organization data flows from server JSON through updateOrganization into
 * OrganizationSettings, followed by a notifier event. initialize registers a foreground receiver
 * that shutdown removes, and postInitialize starts the organization and login checks.
 */
package com.jalrafen.audiobible.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem;
import com.jalrafen.audiobible.login.AppContent.PackageDataContentItem;
import com.jalrafen.audiobible.login.NetworkHelper.ContentNotAvailableException;
import com.jalrafen.audiobible.login.NetworkHelper.ServiceResponse;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper.Callback;
import com.jalrafen.audiobible.manager.ManagerHelper.CallbackWithProgressAndResult;
import com.jalrafen.audiobible.manager.ManagerHelper.CallbackWithResult;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.PAAManager;
import com.jalrafen.audiobible.storage.FSImageCache;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.LanguageUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Triple;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with Managers and reached through manager(). Its own state is limited to the
 * initialized flag, the foreground receiver and whether organization checks start automatically.
 * Session, notifier, logger and doWork come from LoginManagerHelper.
 */
public class LoginManager extends LoginManagerHelper implements IManager
{

  /**
   * Sent as the v query parameter on the organization requests below: RegisterOrganization,
   * GetOrganization, GetOrgAssets, getorgdetails and GetOrgList.
   */
  public static final String ORG_MENU_VERSION = "2";
  /**
   * Set by initialize and cleared by shutdown. It guards both, so a repeated call of either does
   * nothing.
   */
  private boolean _bInitialized;
  /**
   * Non-null only between initialize and shutdown. The same instance must be handed to
   * unregisterReceiver, which is why it is kept in a field.
   */
  private LocalBroadcastReceiver _localBroadcastReceiver;
  /**
   * Fixed at construction. It decides whether postInitialize runs checkForOrgUpdates before
   * probing the server.
   */
  private final boolean _autoUpdateOrg;

  /**
   * Runs once when the class loads, so these two classes are registered with AppContentFactory
   * before getAppContentList or getAppContentItemInfo ask it to build items from JSON. Each class
   * is registered under the content type string the factory matches.
   */
  static
  {
    AppContentItem.AppContentFactory.registerClass(PackageDataContentItem.class, "application/fs.bible.package.data");
    AppContentItem.AppContentFactory.registerClass(BibleAppContentItem.class, "application/fs.bible");
  }

  public LoginManager()
  {
    // The no-argument form turns automatic organization checks on.
    this(true);
  }

  public LoginManager(boolean autoUpdateOrg)
  {
    _autoUpdateOrg = autoUpdateOrg;
  }


  /**
   * Looks the instance up in the Managers registry instead of creating one, so every caller shares
   * one session and receiver. addLoginDetailsToUrlParams also goes through this lookup.
   */
  public static LoginManager manager()
  {
    return Managers.get(LoginManager.class);
  }

  @Override
  public boolean isInitialized()
  {
    return _bInitialized;
  }

  @Override
  public void doUpdate()
  {
    AppSettings.getInt("previousBuild", 0);
  }

  @Override
  public void postInitialize()
  {
    // The organization refresh is queued before the server probe.
    if (_autoUpdateOrg)
    {
      checkForOrgUpdates();
    }

    // verifyLogin runs only from the success branch. An unreachable server therefore only logs a
    // message and never clears the session.
    isServerAvailable(new CallbackWithResult<String>()
    {
      @Override
      public void onSuccess(String nUpTime)
      {
        getLogger().info("Server available: " + nUpTime);
        // Passing no callback means the result isn't reported to any caller. A server reply of
        // not-logged-in still clears the session inside verifyLogin.
        verifyLogin(null);
      }

      @Override
      public void onError(int nErrorCode, String error)
      {
        getLogger().info("Server not available: " + error);
      }
    });
  }

  @Override
  public void initialize()
  {
    // Prevents a second registration of the receiver when initialize is called twice.
    if (!isInitialized())
    {

      _bInitialized = true;

      _localBroadcastReceiver = new LocalBroadcastReceiver();
      // Only local broadcasts whose action is enteredForeground reach the receiver. Each one
      // triggers checkForOrgUpdates.
      LocalBroadcastManager.getInstance(BibleApplication.getContext()).registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredForeground"));
    }
  }

  @Override
  public void shutdown()
  {
    // Unregistering only when initialized keeps shutdown before initialize, or a second shutdown,
    // from passing an unregistered or null receiver.
    if (_bInitialized)
    {
      LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
      _localBroadcastReceiver = null;
      _bInitialized = false;
    }
  }

  /**
   * Probes the server with the app ID, store name, install ID and login token, each URL-encoded.
   * Success delivers the server's UpTime value, or an empty string when the reply lacks it.
   */
  public void isServerAvailable(CallbackWithResult<String> callback)
  {
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        String deviceID = PAAManager.getInstallId();

        ServiceResponse response = NetworkHelper.sendGETRequestToServer(String.format("servercheck?a=%s&s=%s&d=%s&l=%s",
          NetworkHelper.URLEncodeItem(LoginManagerHelper.getAppLoginServerID()),
          NetworkHelper.URLEncodeItem(BillingManager.manager().getStoreName()),
          NetworkHelper.URLEncodeItem(deviceID),
          NetworkHelper.URLEncodeItem(getUserSession().getLoginToken())));

        if (response != null)
        {
          if (!response.isError())
          {
            handleCallbackWithResult(callback, response.data.optString("UpTime", ""));
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
      }, "isServerAvailable");
    }
    else
    {
      // Code 1000 with the localized network-unavailable message is the offline result used
      // throughout this class.
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }

  public void track(String category)
  {
    // The label is null and the value is zero, so only the fixed first argument and the given
    // string identify the event.
    AnalyticsTracker.Tracker().sendEventWithCategory("tracker", category, null, 0L);
  }

  /**
   * Does nothing, and calls no callback, unless a session exists and the device is connected. The
   * login token is sent in the URL path.
   */
  public void verifyLogin(Callback callback)
  {
    if (isLoggedIn() && NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        ServiceResponse response = NetworkHelper.sendGETRequestToServer("verifylogin/"
                + getUserSession().getLoginToken());

        if (response != null)
        {
          if (!response.isError())
          {

            // A missing flag counts as false, so a reply without isLoggedIn logs the user out just
            // as an explicit false does.
            boolean isLoggedIn = response.data.optBoolean("isLoggedIn", false);
            if (!isLoggedIn)
            {
              // Order: the local session is cleared, listeners are told, and then organization
              // settings fall back to the default organization.
              getUserSession().logout();
              getNotifier().notifyUserLogout(getUserSession().getEmailAddress());
              revertToDefaultOrganization();
            }

            handleCallback(callback);
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          // -2 marks a request that produced no response object at all.
          handleCallbackError(callback, -2, "");
        }
      }, "verifyLogin");
    }
  }

  /**
   * There are three paths: logged in and online sends Logout to the server, logged in and offline
   * fails with 1000 and keeps the session, and not logged in clears everything locally and
   * succeeds without a request.
   */
  public void logout(Callback callback)
  {
    if (isLoggedIn())
    {
      if (NetworkUtils.isConnected())
      {
        // Parameters are built before the session is cleared, so they reflect the session as it
        // stood. The local logout and the analytics reset happen at once, even if the server call
        // later fails.
        JSONObject params = getDefaultParameters();
        getUserSession().logout();
        AnalyticsTracker.Tracker().setUser(null);

        doWork(() ->
        {
          ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("Logout", params);
          if (response != null)
          {
            if (!response.isError())
            {
              // The callback runs first, then the logout notification, the analytics event and the
              // organization reset.
              handleCallback(callback);

              getNotifier().notifyUserLogout(getUserSession().getEmailAddress());
              AnalyticsTracker.Tracker().sendEventWithCategory("user", "user log out", null, 0L);
              revertToDefaultOrganization();
            }
            else
            {
              handleCallbackError(callback, response.errorCode, response.errorMessage);
            }
          }
          else
          {
            handleCallbackError(callback, -2, "");
          }
        }, "logout");
      }
      else
      {
        // Offline while logged in: nothing is cleared, and the session remains for a later
        // attempt.
        handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
      }
    }
    else
    {
      // No session: the same local cleanup and notifications run as after a server logout, but no
      // request is sent.
      getUserSession().logout();
      AnalyticsTracker.Tracker().setUser(null);

      handleCallback(callback);

      getNotifier().notifyUserLogout(getUserSession().getEmailAddress());
      revertToDefaultOrganization();
    }
  }

  public void login(String emailAddress, String password, CallbackWithResult<Boolean> callback)
  {
    // Uses forcedLoginLogout false.
    login(emailAddress, password, false, callback);
  }

  /**
   * forcedLoginLogout is sent to the server as forceLogout. The Boolean result is the session's
   * first-login flag as read during this login.
   */
  public void login(final String emailAddress, final String password, final boolean forcedLoginLogout, final CallbackWithResult<Boolean> callback)
  {
    // log out first; the actual login runs whether the logout succeeds or fails
    logout(new Callback()
    {
      @Override
      public void onSuccess()
      {
        _login(emailAddress, password, forcedLoginLogout, callback);
      }

      @Override
      public void onError(int nErrorCode, String error)
      {
        _login(emailAddress, password, forcedLoginLogout, callback);
      }
    });

  }

  /**
   * Does the actual Login request once the preceding logout has finished. Error codes: 1000
   * offline, the server's own code on a rejected login, and -1 for a missing response or a
   * parameter-building failure.
   */
  private void _login(final String emailAddress, final String password, final boolean forcedLoginLogout, final CallbackWithResult<Boolean> callback)
  {
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        try
        {
          // Default parameters are taken after logout, so they describe the signed-out session.
          JSONObject params = getDefaultParameters();
          params.put("EmailAddress", emailAddress);
          params.put("Password", password);
          params.put("forceLogout", forcedLoginLogout);

          ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("Login", params);
          if (response != null)
          {
            if (!response.isError())
            {
              // optString turns missing fields into empty strings, so a reply without loginToken
              // stores an empty token.
              String loginToken = response.data.optString("loginToken");
              String clientID = response.data.optString("clientID");
              String appData = response.data.optString("appContext");
              // isNull is checked first because optString on a JSON null yields text rather than
              // empty. A null name is stored as an empty string instead.
              String lastName = !response.data.isNull("lastName") ? response.data.optString("lastName") : "";
              String firstName = !response.data.isNull("firstName") ? response.data.optString("firstName") : "";
              String userName = response.data.optString("userName");

              // Email preferences arrive with the login reply and are cached in the session
              // together with the profile fields.
              List<EmailOption> options = EmailOption.getEmailOptionsFromJSONArray(response.data.optJSONArray("emailOptions"));

              getUserSession().setLoginToken(loginToken);
              getUserSession().setClientID(clientID);
              getUserSession().setAppData(appData);
              getUserSession().setLastName(lastName);
              getUserSession().setFirstName(firstName);
              getUserSession().setUserName(userName);
              getUserSession().setEmailAddress(emailAddress);
              getUserSession().setEmailOptions(options);
              // Applies any organization fields in the login reply. See updateOrganization for
              // when settings are replaced or reset.
              updateOrganization(response.data);

              // Saved once after all setters, so the stored session never holds a mix of old and
              // new login data.
              getUserSession().save();

              // The first-login flag must be read before markNotFirstLogin clears it. Otherwise
              // every login would report false.
              boolean bFirstLogin = getUserSession().checkIsFirstLogin();
              getUserSession().markNotFirstLogin();

              AnalyticsTracker.Tracker().setUser(clientID);
              AnalyticsTracker.Tracker().sendEventWithCategory("user", "user login", null, 0L);

              // The caller receives the result before listeners get notifyUserLogin.
              handleCallbackWithResult(callback, bFirstLogin);

              getNotifier().notifyUserLogin(getUserSession().getEmailAddress());
            }
            else
            {
              handleCallbackError(callback, response.errorCode, response.errorMessage);
            }
          }
          else
          {
            // -1 covers both a missing response here and a JSON failure while building the
            // parameters below.
            handleCallbackError(callback, -1, "");
          }
        }
        catch (JSONException e)
        {
          handleCallbackError(callback, -1, "");
        }
      }, "login");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }

  /**
   * Fire-and-forget: there is no callback, server errors are only logged, and offline calls do
   * nothing.
   */
  public void updateAppAccess()
  {
    if (NetworkUtils.isConnected())
    {

      doWork(() ->
      {
        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("UpdateAppAccess", getDefaultParameters());
        if (response != null)
        {
          if (response.isError())
          {
            getLogger().error("UpdateAppAccess error: " + response.errorMessage);
          }
        }
      });
    }
  }

  /**
   * Creates an account without logging in. promoCode and orgID are optional and are left out of
   * the request when null.
   */
  public void createAccount(String emailAddress, String password, String userName, String firstName, String lastName, String promoCode, String orgID, CallbackWithResult<String> callback)
  {
    if (NetworkUtils.isConnected())
    {

      doWork(() ->
      {
        JSONObject params = getDefaultParameters();

        try
        {
          params.put("EmailAddress", emailAddress);
          params.put("Password", password);
          params.put("UserName", userName);
          params.put("FirstName", firstName);
          params.put("LastName", lastName);
          if (promoCode != null)
          {
            params.put("promoCode", promoCode);
          }
          if (orgID != null)
          {
            params.put("OrganizationID", orgID);
          }
        }
        catch (JSONException e)
        {
          getLogger().error("createAccount : error building params", e);
        }

        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("CreateAccount", params);
        if (response != null)
        {
          if (!response.isError())
          {
            // Stores the client ID and profile fields but no login token, so isLoggedIn is
            // unaffected by this call.
            String clientID = response.data.optString("clientID");
            getUserSession().setClientID(clientID);
            getUserSession().setLastName(lastName);
            getUserSession().setFirstName(firstName);
            getUserSession().setUserName(userName);
            getUserSession().setEmailAddress(emailAddress);
            getUserSession().save();
            // The session is saved before organization fields from the reply are applied, because
            // those go to OrganizationSettings rather than the session.
            updateOrganization(response.data);

            // The result is the account-created message, taken in the user's preferred locale
            // rather than the device default.
            String localized = LanguageUtils.getLocalizedString(BibleApplication.getContext(), R.string.account_created_you_may_login_msg, UserSettings.getPreferredLocale());

            handleCallbackWithResult(callback, localized);
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "createAccount");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }


  /**
   * checkLogin throws before any request when nobody is logged in. The exception reaches the
   * caller directly instead of going through the callback.
   */
  public void updateAccount(String emailAddress, String userName, String firstName, String lastName, Callback callback) throws UserNotLoggedInException
  {
    checkLogin();

    if (NetworkUtils.isConnected())
    {

      doWork(() ->
      {
        JSONObject params = getDefaultParameters();

        try
        {
          params.put("EmailAddress", emailAddress);
          params.put("UserName", userName);
          params.put("FirstName", firstName);
          params.put("LastName", lastName);
        }
        catch (JSONException e)
        {
          getLogger().error("updateAccount : error building params", e);
        }

        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("UpdateAccountSettings", params);
        if (response != null)
        {
          if (!response.isError())
          {
            // The session changes only after the server accepts the update, so a rejected edit
            // leaves the local profile as it was.
            getUserSession().setLastName(lastName);
            getUserSession().setFirstName(firstName);
            getUserSession().setUserName(userName);
            getUserSession().setEmailAddress(emailAddress);
            getUserSession().save();

            handleCallback(callback);
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "updateAccount");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }


  /**
   * Needs no login. The result is the server's Status string, or empty when the reply lacks it.
   */
  public void forgotPassword(String emailAddress, CallbackWithResult<String> callback)
  {
    if (NetworkUtils.isConnected())
    {

      doWork(() ->
      {
        JSONObject params = getDefaultParameters();

        try
        {
          params.put("EmailAddress", emailAddress);
        }
        catch (JSONException e)
        {
          getLogger().error("forgotPassword : error building params", e);
        }

        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("ForgotPassword", params);
        if (response != null)
        {
          if (!response.isError())
          {
            handleCallbackWithResult(callback, response.data.optString("Status"));
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "forgotPassword");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }


  /**
   * Uses the session's email address, not a caller-supplied one, so the request always targets the
   * logged-in account.
   */
  public void changePassword(String oldPassword, String newPassword, CallbackWithResult<String> callback) throws UserNotLoggedInException
  {
    checkLogin();

    if (NetworkUtils.isConnected())
    {

      doWork(() ->
      {
        JSONObject params = getDefaultParameters();

        try
        {
          // Both old and new passwords are sent. The server decides whether the old one matches.
          params.put("EmailAddress", getUserSession().getEmailAddress());
          params.put("Password", oldPassword);
          params.put("NewPassword", newPassword);
        }
        catch (JSONException e)
        {
          getLogger().error("changePassword : error building params", e);
        }

        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("ChangePassword", params);
        if (response != null)
        {
          if (!response.isError())
          {
            handleCallbackWithResult(callback, response.data.optString("Status"));
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "changePassword");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }


  /**
   * Needs no login, like forgotPassword, and returns the server's Status string.
   */
  public void resendAccountConfirmation(String emailAddress, CallbackWithResult<String> callback)
  {
    if (NetworkUtils.isConnected())
    {

      doWork(() ->
      {
        JSONObject params = getDefaultParameters();

        try
        {
          params.put("EmailAddress", emailAddress);
        }
        catch (JSONException e)
        {
          getLogger().error("resendAccountConfirmation : error building params", e);
        }

        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("ResendAccountConfirmation", params);
        if (response != null)
        {
          if (!response.isError())
          {
            handleCallbackWithResult(callback, response.data.optString("Status"));
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "resendAccountConfirmation");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }


  /**
   * Records when a rented item starts playing. Online and logged in, the server's start time is
   * stored and returned. Otherwise the device clock is stored at once, and the callback is not
   * called.
   */
  public void rentalStarted(String sku, CallbackWithResult<Long> callback)
  {
    boolean updateLocal = true;

    if (NetworkUtils.isConnected() && isLoggedIn())
    {

      // Clearing the flag hands the local update over to the server reply handled inside doWork.
      updateLocal = false; // checked by server

      doWork(() ->
      {

        // A null or empty SKU is rejected with -99 before any request, and nothing is stored
        // locally on that path.
        if (sku != null && sku.length() > 0)
        {

          // The client ID and login token travel in the path, the app ID and SKU in the query. The
          // request has no body.
          ServiceResponse response = NetworkHelper.sendPOSTRequestToServer(String.format(
            "RentalStarted/%s/%s?app=%s&sku=%s",
            getUserSession().getClientID(),
            getUserSession().getLoginToken(),
            LoginManagerHelper.getAppLoginServerID(),
            sku), null);

          if (!response.isError())
          {
            try
            {
              // The server's time, not the device clock, becomes the stored start. When
              // rentalStartedMS is absent, getLong throws, which skips both the local update and
              // the callback.
              long nRentalStartedMS = response.data.getLong("rentalStartedMS");
              _updateItemRentalStart(sku, nRentalStartedMS);
              handleCallbackWithResult(callback, nRentalStartedMS);
            }
            catch (JSONException e)
            {
              e.printStackTrace();
            }

          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -99, "missing rental item id"); // TODO: localize
        }
      });
    }

    if (updateLocal)
    {
      _updateItemRentalStart(sku, System.currentTimeMillis());
    }
  }

  /**
   * Overwrites the start only when it was never set (0) or when the rental date is later than it,
   * as for an item rented again after an earlier start. Example: rental date 2000 and start 1000
   * gives a new start. Rental date 500 and start 1000 keeps 1000. Unknown SKUs are ignored.
   */
  private void _updateItemRentalStart(String sku, long nRentalStarted)
  {
    Product inItem = BillingManager.manager().getItem(sku);
    if (inItem != null)
    {
      // only set the rental start if it is not set yet or predates the rental date
      if (inItem.getRentalStartedMS() == 0 || inItem.getRentalDateMS() > inItem.getRentalStartedMS())
      {
        inItem.setRentalStartedMS(nRentalStarted);
        BillingManager.manager().savePurchaseInfo(inItem);
      }
    }
  }


  /**
   * Sends a store purchase to the server and returns the products it registers. Logged-in users go
   * to RegisterAppItem; otherwise RegisterPurchase is used. No checkLogin guard runs, so both
   * cases reach the server.
   */
  public void registerAppItem(Product purchaseItem, String sku, CallbackWithResult<List<RegisteredItem>> callback) throws UserNotLoggedInException
  {
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        JSONObject params = getDefaultParameters();

        try
        {
          params.put("Sku", sku);
          params.put("Receipt", purchaseItem.getReceipt());
          params.put("isSubscription", purchaseItem.isSubscription());
          params.put("expirationMS", purchaseItem.getExpirationMS());
          params.put("rented", purchaseItem.isRented());
          // Rental dates, period and watch hours are sent only for rented items. Expiration and
          // the subscription flag are always sent.
          if (purchaseItem.isRented())
          {
            params.put("rentalDateMS", purchaseItem.getRentalDateMS());
            params.put("rentalStartedDateMS", purchaseItem.getRentalStartedMS());
            params.put("rentalPeriodDays", purchaseItem.getRentalPeriodDays());
            params.put("rentalWatchHours", purchaseItem.getRentalWatchPeriodHours());
          }

          params.put("Store", BillingManager.manager().getStoreName());
        }
        catch (JSONException e)
        {
          getLogger().error("registerAppItem : error building params", e);
        }

        ServiceResponse response;
        if (isLoggedIn())
        {
          response = NetworkHelper.sendPOSTRequestToServer("RegisterAppItem", params);
        }
        else
        {
          response = NetworkHelper.sendPOSTRequestToServer("RegisterPurchase", params);
        }
        if (response != null)
        {
          if (!response.isError())
          {
            // A reply without productItems yields a null list rather than an empty one. Array
            // entries that are not objects are skipped.
            JSONArray appItems = response.data.optJSONArray("productItems");
            List<RegisteredItem> productItems = null;

            if (appItems != null)
            {
              productItems = new ArrayList<RegisteredItem>();
              int nCount = appItems.length();

              for (int i = 0; i < nCount; i++)
              {
                JSONObject jsonItem = appItems.optJSONObject(i);
                if (jsonItem != null)
                {
                  RegisteredItem regItem = new RegisteredItem();

                  regItem.sku = jsonItem.optString("sku");
                  regItem.downloadToken = jsonItem.optString("downloadToken");
                  regItem.receipt = jsonItem.optString("receipt");
                  regItem.rented = jsonItem.optBoolean("rented");
                  regItem.rentedDateMS = jsonItem.optLong("rentedDateMS");
                  regItem.rentalExpiresMS = jsonItem.optLong("rentalExpiresMS");
                  regItem.rentalStartedMS = jsonItem.optLong("rentalStartedMS");
                  regItem.rentalPeriodDays = jsonItem.optLong("rentalPeriodDays");
                  regItem.rentalWatchHours = jsonItem.optLong("rentalWatchHours");

                  productItems.add(regItem);
                }
              }
            }

            handleCallbackWithResult(callback, productItems);
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "registerAppItem");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }

  /**
   * Fetches public app details, without a login, in the device's default locale. The ID is encoded
   * with urlParameterEncoder, unlike the URLEncodeItem calls elsewhere.
   */
  public void getApplicationInfo(CallbackWithResult<ApplicationInfo> callback)
  {
    if (NetworkUtils.isConnected())
    {

      doWork(() ->
      {
        ServiceResponse response = NetworkHelper.sendGETRequestToServer(String.format("getapplicationinfo?a=%s&l=%s",
          NetworkHelper.urlParameterEncoder(LoginManagerHelper.getAppLoginServerID()),
          LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault())));

        if (response != null)
        {
          if (!response.isError())
          {
            JSONObject jsonInfo = response.data.optJSONObject("appInfo");
            if (jsonInfo != null)
            {
              ApplicationInfo info = new ApplicationInfo();
              info.appID = jsonInfo.optString("appID");
              info.name = jsonInfo.optString("name");
              info.privacyStatement = jsonInfo.optString("privacyStatement");
              info.website = jsonInfo.optString("website");
              info.supportEmail = jsonInfo.optString("supportEmail");
              info.emailOptions = EmailOption.getEmailOptionsFromJSONArray(jsonInfo.optJSONArray("emailOptions"));

              handleCallbackWithResult(callback, info);
            }
            else
            {
              // A successful reply without appInfo is still reported as an error (-1). A missing
              // response carries the text Unknown Error.
              handleCallbackError(callback, -1, "");
            }
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "Unknown Error");
        }
      }, "getApplicationInfo");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }


  /**
   * Lists products registered to this device ID rather than to a user, so it works logged out.
   */
  public void getRegisteredDeviceAppItems(CallbackWithResult<List<RegisteredItem>> callback)
  {
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        ServiceResponse response = NetworkHelper.sendGETRequestToServer(String.format("getdeviceproducts?d=%s&a=%s", getDeviceId(), getAppLoginServerID()));

        if (response != null)
        {
          if (!response.isError())
          {
            JSONArray appItems = response.data.optJSONArray("deviceProducts");
            List<RegisteredItem> deviceItems = null;

            if (appItems != null)
            {
              deviceItems = new ArrayList<RegisteredItem>();
              int nCount = appItems.length();

              for (int i = 0; i < nCount; i++)
              {
                JSONObject jsonItem = appItems.optJSONObject(i);
                if (jsonItem != null)
                {
                  // Only sku, download token and receipt are read for device items. Rental and
                  // expiry fields stay at their defaults.
                  RegisteredItem appItem = new RegisteredItem();
                  appItem.sku = jsonItem.optString("sku");
                  appItem.downloadToken = jsonItem.optString("downloadToken");
                  appItem.receipt = jsonItem.optString("receipt");

                  deviceItems.add(appItem);
                }
              }
            }

            handleCallbackWithResult(callback, deviceItems);
            // Listeners get the same list after the callback. It may be null when the reply had no
            // deviceProducts.
            getNotifier().notifyDeviceItemsRegistered(deviceItems);
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "getRegisteredDeviceAppItems");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }

  /**
   * Lists products registered to the logged-in account. Unlike the registerAppItem parsing, it
   * also reads expirationMS for each item.
   */
  public void getRegisteredAppItems(CallbackWithResult<List<RegisteredItem>> callback) throws UserNotLoggedInException
  {
    checkLogin();

    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("RegisteredAppItems", getDefaultParameters());

        if (response != null)
        {
          if (!response.isError())
          {
            JSONArray appItems = response.data.optJSONArray("productItems");
            List<RegisteredItem> productItems = null;

            if (appItems != null)
            {
              productItems = new ArrayList<RegisteredItem>();
              int nCount = appItems.length();

              for (int i = 0; i < nCount; i++)
              {
                JSONObject jsonItem = appItems.optJSONObject(i);
                if (jsonItem != null)
                {
                  RegisteredItem regItem = new RegisteredItem();
                  regItem.sku = jsonItem.optString("sku");
                  regItem.downloadToken = jsonItem.optString("downloadToken");
                  regItem.receipt = jsonItem.optString("receipt");
                  regItem.expirationMS = jsonItem.optLong("expirationMS");
                  regItem.rented = jsonItem.optBoolean("rented");
                  regItem.rentedDateMS = jsonItem.optLong("rentedDateMS");
                  regItem.rentalExpiresMS = jsonItem.optLong("rentalExpiresMS");
                  regItem.rentalStartedMS = jsonItem.optLong("rentalStartedMS");
                  regItem.rentalPeriodDays = jsonItem.optLong("rentalPeriodDays");
                  regItem.rentalWatchHours = jsonItem.optLong("rentalWatchHours");

                  productItems.add(regItem);
                }
              }
            }

            handleCallbackWithResult(callback, productItems);
            // Notifies listeners after the caller. redeemCode calls this with a null callback, so
            // only the notification matters there.
            getNotifier().notifyItemsRegistered(productItems);
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "getRegisteredAppItems");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }

  /**
   * Fetches the account's email preferences and caches them in the session before handing them to
   * the caller.
   */
  public void getUserEmailOptions(CallbackWithResult<List<EmailOption>> callback) throws UserNotLoggedInException
  {
    checkLogin();

    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("GetEmailOptions", getDefaultParameters());

        if (response != null)
        {
          if (!response.isError())
          {
            List<EmailOption> options = EmailOption.getEmailOptionsFromJSONArray(response.data.optJSONArray("emailOptions"));

            getUserSession().setEmailOptions(options);

            handleCallbackWithResult(callback, options);
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "getUserEmailOptions");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }

  /**
   * Sends the full list of email preferences, replacing whatever the server held. Each option is
   * sent with all six of its fields.
   */
  public void setEmailOptions(List<EmailOption> emailOptions, Callback callback) throws UserNotLoggedInException
  {
    checkLogin();

    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        // The session is updated before the request, so the local choice stays even if the server
        // rejects it.
        getUserSession().setEmailOptions(emailOptions);

        JSONObject params = getDefaultParameters();

        try
        {
          JSONArray array = new JSONArray();

          // A null list is sent as an empty EmailOptions array.
          if (emailOptions != null)
          {
            for (EmailOption option : emailOptions)
            {
              JSONObject optionParams = new JSONObject();

              optionParams.put("id", option.id);
              optionParams.put("option", option.option);
              optionParams.put("description", option.description);
              optionParams.put("enabled", option.enabled);
              optionParams.put("type", option.type);
              optionParams.put("defaultSetting", option.defaultSetting);

              array.put(optionParams);
            }
          }

          params.put("EmailOptions", array);
        }
        catch (JSONException e)
        {
          getLogger().error("setEmailOptions building params", e);
        }

        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("SetEmailOptions", params);

        if (response != null)
        {
          if (!response.isError())
          {
            handleCallback(callback);
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      });
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }


  /**
   * Joins the user to an organization. The result is updateOrganization's return value: true when
   * organization settings were reset or replaced, false when the reply matched what was already
   * stored.
   */
  public void registerOrganization(String orgID, CallbackWithResult<Boolean> callback) throws UserNotLoggedInException
  {
    checkLogin();

    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        JSONObject params = getDefaultParameters();

        try
        {
          params.put("OrganizationID", orgID);
        }
        catch (JSONException e)
        {
          getLogger().error("registerOrganization : error building params", e);
        }

        // The store name and menu version go in the query, and the organization ID in the body.
        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer(
                String.format("RegisterOrganization?p=%s&v=%s", Managers.get(BillingManager.class).getStoreName(), LoginManager.ORG_MENU_VERSION),
                params);

        if (response != null)
        {
          if (!response.isError())
          {
            handleCallbackWithResult(callback, updateOrganization(response.data));
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "registerOrganization");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }

  /**
   * Re-reads the user's organization and applies it through updateOrganization. The callback only
   * signals completion, not whether anything changed.
   */
  public void getOrganization(Callback callback) throws UserNotLoggedInException
  {
    checkLogin();

    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        JSONObject params = getDefaultParameters();
        BillingManager billingManager = Managers.get(BillingManager.class);
        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer(
                String.format("GetOrganization?p=%s&v=%s", billingManager.getStoreName(), LoginManager.ORG_MENU_VERSION),
                params);

        if (response != null)
        {
          if (!response.isError())
          {
            updateOrganization(response.data);
            handleCallback(callback);
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "getOrganization");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }


  /**
   * The default-menu check runs regardless of login. The member-organization fetch needs a
   * session, and the exception from getOrganization is how a missing session is skipped.
   */
  public void checkForOrgUpdates()
  {
    checkForUpdatedDefaultMenu(null);

    try
    {
      getOrganization(null);
    }
    catch (UserNotLoggedInException e)
    {
    }
  }

  /**
   * Also used after logout and after a failed login verification, so a signed-out user always sees
   * the default organization.
   */
  public void revertToDefaultOrganization()
  {
    getLogger().info("Reverting to default organization");
    OrganizationSettings.resetToDefaultOrg();
    getNotifier().notifyOrganizationUpdated();
  }


  /**
   * Returns false only for null data or an unchanged organization. Resets and replacements both
   * return true, after notifying listeners.
   */
  private boolean updateOrganization(JSONObject data)
  {
    boolean hasNewOrg = true;

    if (data == null)
    {
      return false;
    }

    String orgID = data.optString("OrganizationID");
    String orgTimestamp;

    // The key OganizationTimestamp is read when present, otherwise OrganizationTimestamp.
    if (data.has("OganizationTimestamp"))
    {
      orgTimestamp = data.optString("OganizationTimestamp");
    }
    else
    {
      orgTimestamp = data.optString("OrganizationTimestamp");
    }
    // A reply without an organization ID or timestamp means no member organization. Settings fall
    // back to the default organization, and the default menu is checked again.
    if (orgID.isEmpty() || orgTimestamp.isEmpty())
    {
      OrganizationSettings.resetToDefaultOrg();
      getNotifier().notifyOrganizationUpdated();

      checkForUpdatedDefaultMenu(null);

      return true;
    }
    else
    {
      String currentOrgID = OrganizationSettings.getOrganizationID();
      String currentOrgTimestamp = OrganizationSettings.getOrganizationTimestamp();

      // Replacement happens when the ID differs ignoring case, or when the ID matches and the
      // timestamp differs exactly. Example: stored ABC with t1 and reply abc with t1 keeps the
      // settings and returns false. abc with t2 replaces them.
      if (!orgID.equalsIgnoreCase(currentOrgID) || (orgID.equalsIgnoreCase(currentOrgID) && !orgTimestamp.equals(currentOrgTimestamp)))
      {

        String orgName = data.optString("OrganizationName");
        String orgDescription = data.optString("OrganizationDescription");
        String orgSmallImageUrl = data.optString("OrganizationSmallImageUrl");
        String orgDefaultBook = data.optString("OrganizationDefaultBook");
        if (orgDefaultBook.isEmpty())
        {
          orgDefaultBook = "";
        }

        // A missing previous default book counts as empty, so the comparison below never touches
        // null.
        String currentPreviousDefaultBook = OrganizationSettings.getOrganizationDefaultBook();
        if (currentPreviousDefaultBook == null)
        {
          currentPreviousDefaultBook = "";
        }
        OrganizationSettings.setOrganizationDefaultBook(orgDefaultBook);

        // When the default book changes, ignoring case, forceJumpToDefault is written into the
        // passed-in JSON, so any caller still holding that object sees the flag.
        if (currentPreviousDefaultBook.compareToIgnoreCase(orgDefaultBook) != 0)
        {
          try
          {
            data.put("forceJumpToDefault", true);
          }
          catch (JSONException e)
          {
            getLogger().error("updateOrganization setting forceJumpToDefault", e);
          }
        }

        getLogger().info("Replacing registered organization - " + currentOrgID + " with " + orgID);
        OrganizationSettings.setOrganizationID(orgID);
        OrganizationSettings.setOrganizationName(orgName);
        OrganizationSettings.setOrganizationDescription(orgDescription);
        OrganizationSettings.setOrganizationSmallUrlImage(orgSmallImageUrl);
        OrganizationSettings.setOrganizationTimestamp(orgTimestamp);
        // Old assets are cleared first, so menu, image or playlist values from the previous
        // organization can't survive when the new one lacks that asset type.
        OrganizationSettings.setOrganizationDynamicMenu(null);
        OrganizationSettings.setOrganizationDynamicMenuImage(null);
        OrganizationSettings.setOrganizationPlaylistLink(null);
        OrganizationSettings.setOrganizationPolicyLink(null);

        // parse assets
        OrganizationSettings.setOrganizationPolicyLink(data.optString("privacyUrl", ""));
        // OrganizationAssets is a JSON array carried as a string and parsed separately. An
        // unparsable string leaves all three assets null.
        String assets = data.optString("OrganizationAssets");
        if (!assets.isEmpty())
        {
          try
          {
            JSONArray jsonAssetsList = new JSONArray(assets);

            int nAssets = jsonAssetsList.length();
            for (int i = 0; i < nAssets; i++)
            {
              // Each entry is parsed on its own, so one malformed entry doesn't stop the rest.
              // Unknown types are ignored, and a repeated type keeps the last value.
              try
              {
                JSONObject jsonAssetData = jsonAssetsList.getJSONObject(i);
                String assetType = jsonAssetData.getString("type");

                if (assetType.equalsIgnoreCase("dynamicMenu"))
                {
                  String assetValue = jsonAssetData.getString("asset");
                  OrganizationSettings.setOrganizationDynamicMenu(assetValue);
                }
                else if (assetType.equalsIgnoreCase("menuImage"))
                {
                  String assetValue = jsonAssetData.getString("asset");
                  OrganizationSettings.setOrganizationDynamicMenuImage(assetValue);
                }
                else if (assetType.equalsIgnoreCase("playlists"))
                {
                  String assetValue = jsonAssetData.getString("asset");
                  OrganizationSettings.setOrganizationPlaylistLink(assetValue);
                }
              }
              catch (JSONException e)
              {
                // failed to parse asset object
              }
            }
          }
          catch (JSONException e)
          {
            // failed to determine assets
          }

        }
        // Cached images are dropped before the menu reloads, and listeners hear of the change
        // last.
        FSImageCache.removeAllCachedImages();
        OrganizationSettings.loadMenu();
        getNotifier().notifyOrganizationUpdated();
        hasNewOrg = true;
      }
      else
      {
        getLogger().info("Organization registered: " + orgID);
        hasNewOrg = false;
      }
    }

    return hasNewOrg;
  }

  /**
   * Refreshes the default organization's name, description, image and assets when its server
   * timestamp changes. The result is true when new data was stored and false when nothing changed.
   */
  public void checkForUpdatedDefaultMenu(CallbackWithResult<Boolean> callback)
  {
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        getOrganizationDetails("default", new CallbackWithResult<JSONObject>()
        {
          @Override
          public void onSuccess(JSONObject organizationDetail)
          {
            // Boxed so it can be passed straight to the callback in the no-change branches.
            Boolean bUpdated = false;

            if (organizationDetail != null)
            {
              String timestamp = organizationDetail.optString("timestamp");
              // Assets are fetched only when the server timestamp differs from the stored one. A
              // match, or null details, reports false without a second request.
              if (!timestamp.equalsIgnoreCase(OrganizationSettings.getOrganizationDefaultTimestamp()))
              {
                getOrganizationAssets("default", new CallbackWithResult<JSONArray>()
                {
                  @Override
                  public void onSuccess(JSONArray jsonAssetsList)
                  {
                    // getOrganizationAssets can pass null when "assetlist" is missing. This is
                    // reported as an error.
                    if (jsonAssetsList == null)
                    {
                      handleCallbackError(callback, -1, "");
                      return;
                    }
                    int nAssets = jsonAssetsList.length();
                    for (int i = 0; i < nAssets; i++)
                    {
                      try
                      {
                        JSONObject jsonAssetData = jsonAssetsList.getJSONObject(i);
                        String assetType = jsonAssetData.getString("type");

                        if (assetType.equalsIgnoreCase("dynamicMenu"))
                        {
                          OrganizationSettings.setOrganizationDefaultDynamicMenu(jsonAssetData.getString("asset"));
                        }
                        else if (assetType.equalsIgnoreCase("menuImage"))
                        {
                          OrganizationSettings.setOrganizationDefaultDynamicMenuImageUrl(jsonAssetData.getString("asset"));
                        }
                        else if (assetType.equalsIgnoreCase("playlists"))
                        {
                          OrganizationSettings.setOrganizationDefaultPlaylistUrl(jsonAssetData.getString("asset"));
                        }
                      }
                      catch (JSONException e)
                      {
                        getLogger().error("checkForUpdatedDefaultMenu", e);
                      }
                    }

                    // Missing detail fields become empty strings and overwrite the stored
                    // defaults.
                    String name = organizationDetail.optString("name");
                    String description = organizationDetail.optString("description");
                    String smallImageUrl = organizationDetail.optString("smallImageUrl");

                    OrganizationSettings.setOrganizationDefaultName(name);
                    OrganizationSettings.setOrganizationDefaultDescription(description);
                    OrganizationSettings.setOrganizationDefaultSmallImageUrl(smallImageUrl);
                    // The timestamp is stored only after the assets arrive. When the asset fetch
                    // fails, the old timestamp remains, so the next check fetches again.
                    OrganizationSettings.setOrganizationDefaultTimestamp(timestamp);

                    // The menu is reloaded and listeners notified only when the user is currently
                    // on the default organization. Others keep their member menu.
                    if (OrganizationSettings.getOrganizationID() != null && OrganizationSettings.getOrganizationID().equalsIgnoreCase("default"))
                    {
                      OrganizationSettings.loadMenu();
                      getNotifier().notifyOrganizationUpdated();
                    }

                    handleCallbackWithResult(callback, Boolean.TRUE);
                  }

                  @Override
                  public void onError(int nErrorCode, String error)
                  {
                    handleCallbackError(callback, nErrorCode, error);
                  }
                });
              }
              else
              {
                handleCallbackWithResult(callback, bUpdated);
              }

            }
            else
            {
              handleCallbackWithResult(callback, bUpdated);
            }

          }

          @Override
          public void onError(int nErrorCode, String error)
          {
            handleCallbackError(callback, nErrorCode, error);
          }
        });
      }, "checkForUpdatedDefaultMenu");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }


  /**
   * Fetches an organization's asset list. The result is the assetlist array, or null when the
   * reply lacks it.
   */
  public void getOrganizationAssets(String organizationID, CallbackWithResult<JSONArray> callback)
  {
    if (NetworkUtils.isConnected())
    {

      doWork(() ->
      {
        BillingManager billingManager = Managers.get(BillingManager.class);
        String billingStoreName = billingManager.getStoreName();

        ServiceResponse response = NetworkHelper.sendGETRequestToOrgServer(String.format("GetOrgAssets?a=%s&c=%s&u=%s&l=%s&p=%s&v=%s",
                getAppLoginServerID(), organizationID,
                getUserSession().getClientID(),
                LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()),
                billingStoreName, LoginManager.ORG_MENU_VERSION));

        if (response != null)
        {
          if (!response.isError())
          {
            handleCallbackWithResult(callback, response.data.optJSONArray("assetlist"));
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "getOrganizationAssets");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }


  public void getOrganizationDetails(String organizationID, CallbackWithResult<JSONObject> callback)
  {
    if (NetworkUtils.isConnected())
    {

      doWork(() ->
      {
        BillingManager billingManager = Managers.get(BillingManager.class);
        // A missing BillingManager falls back to an empty store name here. The asset and list
        // requests call getStoreName without this check.
        String billingStoreName = billingManager != null ? billingManager.getStoreName() : "";
        ServiceResponse response = NetworkHelper.sendGETRequestToOrgServer(String.format("getorgdetails?a=%s&c=%s&u=%s&l=%s&p=%s&v=%s",
                getAppLoginServerID(), organizationID,
                getUserSession().getClientID(),
                LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()),
                billingStoreName, LoginManager.ORG_MENU_VERSION));

        if (response != null)
        {
          if (!response.isError())
          {
            handleCallbackWithResult(callback, response.data.optJSONObject("orgDetail"));
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "getOrganizationDetails");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }

  /**
   * Owning the show_unpublished product switches content and organization queries from production
   * to unpublished listings.
   */
  private boolean isShowUnpublishedContent()
  {
    return BillingManager.manager().isOwned("show_unpublished");
  }

  /**
   * Searches organizations, sending the current organization ID and the production or
   * showunpublished flag along with the filter.
   */
  public void getOrganizationList(String filter, CallbackWithResult<JSONArray> callback)
  {
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        BillingManager billingManager = Managers.get(BillingManager.class);
        String billingStoreName = billingManager.getStoreName();
        // The filter is URL-encoded before it is placed in the URL.
        ServiceResponse response = NetworkHelper.sendGETRequestToOrgServer(String.format("GetOrgList?f=%s&c=%s&a=%s&l=%s&d=%s&p=%s&v=%s",
                NetworkHelper.URLEncodeItem(filter),
                OrganizationSettings.getOrganizationID(),
                getAppLoginServerID(),
                LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()),
                isShowUnpublishedContent() ? "showunpublished" : "production",
                billingStoreName,
                LoginManager.ORG_MENU_VERSION));

        if (response != null)
        {
          if (!response.isError())
          {
            handleCallbackWithResult(callback,response.data.optJSONArray("orglist"));
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "getOrganizationList");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }

  /**
   * Redeems a code against the account. The result is the productItems array from the reply, which
   * may be null.
   */
  public void redeemCode(String code, CallbackWithResult<JSONArray> callback) throws UserNotLoggedInException
  {
    checkLogin();
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        JSONObject params = getDefaultParameters();
        try
        {
          params.put("Receipt", code);
        }
        catch (JSONException e)
        {
        }

        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer("RedeemCode", params);

        if (response != null)
        {
          if (!response.isError())
          {
            String organizationID = response.data.optString("OrganizationID");
            // add member org, if needed
            if(!organizationID.isEmpty())
            {
              updateOrganization(response.data);
            }
            String codeType = response.data.optString("codeType");
            getLogger().info("Code redeemed: " + codeType);
            // The caller gets the result first, then the account's registered items are refreshed
            // with no callback so listeners hear of the new products.
            handleCallbackWithResult(callback, response.data.optJSONArray("productItems"));
            try
            {
              getRegisteredAppItems(null);
            }
            catch (UserNotLoggedInException e)
            {
            }

          } else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "redeemCode");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }


  /**
   * Runs getUserFile under doWork. The result pairs the item with the local path, which is null
   * when the file could not be fetched.
   */
  public void getUserFileAsync(final UserContentItem item, final CallbackWithResult<Pair<UserContentItem,String>> callback) throws UserNotLoggedInException
    {
    checkLogin();
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        try
        {
          String fn = getUserFile(item);
          handleCallbackWithResult(callback, new Pair<>(item, fn));
        }
        catch (UserNotLoggedInException e)
        {
        }
      }, "getUserFileAsync");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }}

  /**
   * Synchronous: a non-empty item URL is downloaded directly; otherwise the file is requested from
   * the server with the session parameters. Offline, or on any failure, the result is null.
   */
  public String getUserFile(UserContentItem item) throws UserNotLoggedInException
  {
    checkLogin();

    if (NetworkUtils.isConnected())
    {
      if (!item.url.isEmpty())
      {
        return NetworkHelper.downloadFile(item.url);
      }
      else
      {
        JSONObject params = getDefaultParameters();

        try
        {
          return NetworkHelper.getUserFileFromServer("GetUserFile", params, item);
        }
        catch (Exception e)
        {
          getLogger().error("error getting user file", e);
        }
      }
    }

    return null;
  }


  /**
   * Synchronous upload of one item. The result is the item as the server returns it, or null when
   * offline, rejected, or the reply can't be parsed.
   */
  public UserContentItem updateUserContent(final UserContentItem userContentItem) throws UserNotLoggedInException
  {
    checkLogin();

    UserContentItem newUserContentItem = null;

    if (NetworkUtils.isConnected())
    {


      ServiceResponse response = NetworkHelper.sendUserContentToServer("PutUserContentItemEx", getDefaultParameters(), userContentItem);
      if (response != null)
      {
        if (!response.isError())
        {
          try
          {
            JSONObject jsonItem = response.data.optJSONObject("userItem");
            newUserContentItem = UserContentItem.getUserContentItemFromJSONObject(jsonItem);
          }
          catch (Exception e)
          {
            getLogger().error("Sync error updating content", e);
          }
        }
      }
    }

    return newUserContentItem;
  }

  /**
   * Async form of updateUserContent. Every null result, whatever its cause, is reported as -1.
   */
  public void updateUserContentAsync(UserContentItem userContentItem, CallbackWithResult<UserContentItem> callback) throws UserNotLoggedInException
    {
    checkLogin();

    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        UserContentItem newUserContentItem = null;
        try
        {
          newUserContentItem = updateUserContent(userContentItem);
        }
        catch (UserNotLoggedInException e)
        {
        }
        if (newUserContentItem != null)
        {
          handleCallbackWithResult(callback, newUserContentItem);
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
    }, "updateUserContentAsync");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }

  /**
   * Collects the user's whole content list page by page before calling back once.
   */
  public void getUserContentList(CallbackWithResult<List<UserContentItem>> callback) throws UserNotLoggedInException
  {
    checkLogin();

    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {

        List<UserContentItem> receivedUCL = new ArrayList<UserContentItem>();

        // The server's moreContentOffset drives paging. Example: o=0 returns moreContentOffset
        // 100, the next request uses o=100, and a reply of 0 or no field ends the loop.
        int offset = 0;

        do
        {
          ServiceResponse response = NetworkHelper.sendGETRequestToServer(String.format(Locale.US, "GetUserContentList/%s?o=%d", getUserSession().getLoginToken(), offset));

          if (!response.isError())
          {

            List<UserContentItem> ucl = UserContentItem.JSONArrayToUserContentList(response.data.optJSONArray("userItems"));
            receivedUCL.addAll(ucl);

            offset = response.data.optInt("moreContentOffset", 0);
          }
          else
          {
            // A failed page discards the pages already gathered, so callers get either the full
            // list or an error.
            handleCallbackError(callback, response.errorCode, response.errorMessage);

            return;
          }


        } while (offset > 0);

        handleCallbackWithResult(callback, receivedUCL);
      }, "getUserContentList");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }

  /**
   * One synchronous page of content of the given type changed since serverTimestamp. The Triple
   * holds the items, the timestamp for the next call and whether more data remains.
   */
  public Triple<List<UserContentItem>, String, Boolean> getUserContentByType(String type, String serverTimestamp)
  {
    List<UserContentItem> receivedUCL = new ArrayList<UserContentItem>();

    boolean bMoreContent = false;

    if (NetworkUtils.isConnected())
    {
      ServiceResponse response = NetworkHelper.sendGETRequestToServer(String.format("GetUserContentForType/%s/%s?t=%s",
              getUserSession().getLoginToken(),
              NetworkHelper.URLEncodeItem(type),
              NetworkHelper.URLEncodeItem(serverTimestamp)));

      if (!response.isError())
      {

        List<UserContentItem> ucl = UserContentItem.JSONArrayToUserContentList(response.data.optJSONArray("userItems"));
        receivedUCL.addAll(ucl);

        // get more data flag and the new server timestamp
        bMoreContent = response.data.optBoolean("moreData");
        // Offline, the input timestamp is returned with an empty list and false, so a caller
        // looping on the flag stops and can retry from the same point.
        serverTimestamp = response.data.optString("serverTimestamp");
      }
    }

    return new Triple<>(receivedUCL, serverTimestamp, bMoreContent);
  }


  /**
   * Two steps: item info is fetched first, and its onSuccess then downloads the content with the
   * caller's progress callback.
   */
  public <T extends AppContentItem> void getAppContentItemAsync(String itemId, CallbackWithProgressAndResult<T> callback)
    {
    if (NetworkUtils.isConnected())
    {

      doWork(() ->
      {
        getAppContentItemInfo(itemId, new CallbackWithResult<T>()
        {
          @Override
          public void onSuccess(T appContentItem)
          {
            getAppContentItem(appContentItem, callback);
          }

          @Override
          public void onError(int nErrorCode, String error)
          {
            handleCallbackError(callback, nErrorCode, error);
          }
        });

      }, "getAppContentItem", true);
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }}

  /**
   * Downloads an item's content into the cache folder with progress reports. It returns the local
   * path and also delivers it through the callback. Error codes: 10 no space, 3 no connection
   * object, 6 transfer failure, 2 unavailable or missing file.
   */
  public <T extends AppContentItem> String getAppContentItem(final T appContentItem, final CallbackWithProgressAndResult<T> callback)
  {
    String localFile = null;

    if (NetworkUtils.isConnected())
    {
      // Free space must be strictly greater than the item's stated download-and-work size. Equal
      // space fails with code 10.
      int downloadAndWorkSize = appContentItem.getRequiredDownloadAndWorkSize();

      if (Managers.get(StorageManager.class).getAvailableSpace() > downloadAndWorkSize)
      {
        try
        {
          HttpURLConnection connection;

          // A direct URL on the item takes precedence. Otherwise the server is asked for the
          // content by ID.
          if (!appContentItem.getUrl().isEmpty())
          {
            connection = NetworkHelper.createGETConnection(appContentItem.getUrl());
          }
          else
          {
            connection = NetworkHelper.getAppContentFromServer(appContentItem.getId(), "");
          }

          if (connection != null)
          {
            try
            {
              // Progress start is reported only once a connection exists, so callers never see a
              // start without a later result or error.
              handleCallbackProgressStart(callback, appContentItem);

              final int DOWNLOAD_BUFFER_SIZE = (64 * 1024);

              File tempFile = null;
              File cacheDir = new File(Managers.get(StorageManager.class).getCachePath());

              // A server-supplied file name is used only if it resolves inside the cache folder.
              // One that escapes, for example through parent references, is logged and replaced by
              // a temp file.
              if (appContentItem.getServerFilename() != null && appContentItem.getServerFilename().length() > 0)
              {
                File namedFile = new File(cacheDir, appContentItem.getServerFilename());
                if (isInsideFolder(cacheDir, namedFile))
                {
                  tempFile = namedFile;
                }
                else
                {
                  getLogger().error("app content filename outside cache folder: " + appContentItem.getServerFilename());
                }
              }

              if (tempFile == null)
              {
                tempFile = File.createTempFile("appcontent", ".tmp", cacheDir);
              }

              BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), DOWNLOAD_BUFFER_SIZE);

              // Percentages use the size stated by the item, not the response length. Example:
              // size 1,048,576 after 65,536 bytes reports 6.25.
              int size = appContentItem.getSize();
              int read = 0;
              byte[] bytes = new byte[DOWNLOAD_BUFFER_SIZE];
              int progress = 0;
              float percentage = 0;

              FileOutputStream fileOut = new FileOutputStream(tempFile);
              BufferedOutputStream out = new BufferedOutputStream(fileOut);

              while ((read = in.read(bytes)) >= 0)
              {
                if (read > 0)
                {
                  out.write(bytes, 0, read);
                  progress += read;

                  percentage = ((float) progress / (float) size) * 100;
                  handleCallbackWithProgress(callback, appContentItem, percentage);
                }
              }

              // The descriptor is taken before close because it is invalid afterwards. Flush then
              // sync forces the bytes to storage before the path is reported.
              FileDescriptor fd = fileOut.getFD();

              out.flush();
              fd.sync();
              out.close();

              // The path is set on the item before the callback, so the result handed over already
              // carries it.
              if (tempFile.exists())
              {
                localFile = tempFile.getAbsolutePath();

                appContentItem.setLocalFile(localFile);

                handleCallbackWithResult(callback, appContentItem);
              }
              else
              {
                handleCallbackError(callback, 2, BibleApplication.getContext().getString(R.string.app_content_not_downloaded));
              }

            }
            catch (IOException e)
            {
              getLogger().error("error downloading app content", e);
              handleCallbackError(callback, 6, e.getMessage());
            }
            finally
            {
              // The connection is closed on success and on failure of the transfer.
              connection.disconnect();
            }
          }
          else
          {
            handleCallbackError(callback, 3, BibleApplication.getContext().getString(R.string.app_content_not_downloaded));
          }

        }
        catch (ContentNotAvailableException | IOException e)
        {
            handleCallbackError(callback, 2, BibleApplication.getContext().getString(R.string.app_content_not_downloaded));
        }

      }
      else
      {
        handleCallbackError(callback, 10, BibleApplication.getContext().getString(R.string.not_enough_storage_space_to_download));
      }
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
    return localFile;
  }

  /**
   * Compares canonical paths, so symlinks and parent references are resolved. A separator is
   * appended to the base so that a sibling folder like cache2 doesn't count as inside cache.
   * Example: base /data/cache and /data/cache2/x gives false.
   */
  private static boolean isInsideFolder(File folder, File file) throws IOException
  {
    String base = folder.getCanonicalPath();
    String path = file.getCanonicalPath();
    return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }

  /**
   * Collects every page of app content of one type and delivers the items as the caller's item
   * type. A null type means all, and a null filter means empty.
   */
  public <T extends AppContentItem> void getAppContentList(String contentType, String filterString, CallbackWithResult<List<T>> callback)
    {
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        List<T> contentItems = new ArrayList<T>();

        String type = contentType;
        if (type == null)
        {
          type = "all";
        }

        String filter = filterString;
        if (filter == null)
        {
          filter = "";
        }

        // Flags are appended with semicolons. Example: filter x with the unpublished product owned
        // becomes x;showunpublished;language= followed by the normalized default-locale tag.
        filter += isShowUnpublishedContent() ? ";showunpublished" : "";

        filter += ";language=" + LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault());

        int offset = 0;

        do
        {
          ServiceResponse response = NetworkHelper.sendGETRequestToServer(String.format(Locale.US, "GetAppContentList/%s?t=%s&p=%s&f=%s&o=%d", getAppLoginServerID(), NetworkHelper.URLEncodeItem(type), NetworkHelper.URLEncodeItem(BillingManager.manager().getStoreName()), NetworkHelper.URLEncodeItem(filter), offset));

          if (!response.isError())
          {

            JSONArray jsonItems = response.data.optJSONArray("appContentList");
            // An empty page is an error (-2) even after earlier pages succeeded, so results are
            // all or nothing.
            if (jsonItems != null && jsonItems.length() > 0)
            {

              try
              {
                List<T> ucl = (List<T>) AppContentItem.AppContentFactory.JSONArrayToAppContentList(jsonItems);
                contentItems.addAll(ucl);

                // Paging works as in getUserContentList: a moreContentOffset of 0, or a missing
                // one, ends the loop.
                offset = response.data.optInt("moreContentOffset", 0);
              }
              catch (InvalidAppContentItemException e)
              {
                handleCallbackError(callback, -1, e.getMessage());

                return;
              }
            }
            else
            {
              handleCallbackError(callback, -2, "no content");

              return;
            }
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);

            return;
          }


        } while (offset > 0);

        handleCallbackWithResult(callback, contentItems);
      }, "getAppContentList", true);
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }}

  /**
   * Fetches one item's description and builds it through AppContentFactory. An item type the
   * factory rejects is reported as -1 with the factory's message.
   */
  public <T extends AppContentItem> void getAppContentItemInfo(String itemID, CallbackWithResult<T> callback)
    {
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        ServiceResponse response = NetworkHelper.sendGETRequestToServer(String.format("GetAppContentItemInfo/%s?id=%s", getAppLoginServerID(), NetworkHelper.URLEncodeItem(itemID)));

        if (!response.isError())
        {

          JSONObject jsonItem = response.data.optJSONObject("appContentItem");

          if (jsonItem != null)
          {

            try
            {
              // The cast is unchecked. A mismatch with the caller's type shows up only where the
              // caller uses the item.
              T appContentItem = (T)AppContentItem.AppContentFactory.createItem(jsonItem);

              handleCallbackWithResult(callback, appContentItem);
            }
            catch (InvalidAppContentItemException e)
            {
              handleCallbackError(callback, -1, e.getMessage());
            }
          }
          else
          {
            handleCallbackError(callback, -2, "no content");
          }

        }
        else
        {
          handleCallbackError(callback, response.errorCode, response.errorMessage);
        }

      }, "getAppContentList");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }}

  /**
   * Posts user feedback together with its user settings. A null feedback object fails with -2
   * before any request.
   */
  public void putUserFeedback(Feedback userFeedback, CallbackWithResult<String> callback)
    {
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        if (userFeedback != null)
        {
          JSONObject params = getDefaultParameters();
          try
          {
            params.put("userSettings", userFeedback.getUserSettings());
          }
          catch (JSONException e)
          {
            e.printStackTrace();
          }

          ServiceResponse response = NetworkHelper.postUserFeedback(userFeedback, params);

          if (!response.isError())
          {
            handleCallbackWithResult(callback, response.data.optString("feedbackStatus"));
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }

        }
        else
        {
          handleCallbackError(callback, -2, "Missing feedback object");
        }
      }, "putUserFeedback");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }}

  /**
   * Adds login data to https URLs only, returning the input unchanged for other schemes or null.
   * Two substitutions apply: the marker fsli=1, and the placeholders ##CLIENT_ID## and
   * ##EMAIL_ADDRESS##.
   */
  public String addLoginDetailsToUrlParams(String sourceUrl)
    {
    String addedLoginUrlString = sourceUrl;

    if (addedLoginUrlString != null)
    {
      // NOTE: only allow this param and processing to https
      if (addedLoginUrlString.toLowerCase().startsWith("https://"))
      {

        // The marker is replaced by client ID, login token, app ID and encoded install ID when
        // logged in. Otherwise it is replaced by fsuid=no. Example: page?fsli=1&x=2 logged out
        // becomes page?fsuid=no&x=2.
        if (addedLoginUrlString.toLowerCase().contains("fsli=1"))
        {
          if (isLoggedIn())
          {
            addedLoginUrlString = addedLoginUrlString.replace("fsli=1", String.format("fsuid=%s&fslt=%s&fsaid=%s&fsdid=%s", getUserSession().getClientID(), getUserSession().getLoginToken(), getAppLoginServerID(), NetworkHelper.URLEncodeItem(PAAManager.getInstallId())));
          }
          else
          {
            addedLoginUrlString = addedLoginUrlString.replace("fsli=1", "fsuid=no");
          }
        }

        if (addedLoginUrlString.toUpperCase().contains("##EMAIL_ADDRESS##") || addedLoginUrlString.toUpperCase().contains("##CLIENT_ID##"))
        {

          // Each placeholder becomes an empty string when there is no value: the client ID when
          // logged out, the email when none is stored. The email is URL-encoded.
          String updatedUrlString = addedLoginUrlString;
          if (LoginManager.manager().isLoggedIn())
          {
            updatedUrlString = updatedUrlString.replace("##CLIENT_ID##", LoginManager.manager().getUserSession().getClientID());
          }
          else
          {
            updatedUrlString = updatedUrlString.replace("##CLIENT_ID##", "");
          }

          if (LoginManager.manager().getUserSession().getEmailAddress() != null && !LoginManager.manager().getUserSession().getEmailAddress().isEmpty())
          {
            updatedUrlString = updatedUrlString.replace("##EMAIL_ADDRESS##", NetworkHelper.URLEncodeItem(LoginManager.manager().getUserSession().getEmailAddress()));
          }
          else
          {
            updatedUrlString = updatedUrlString.replace("##EMAIL_ADDRESS##", "");
          }

          addedLoginUrlString = updatedUrlString;
        }
      }
      else
      {
        // log it and move on
        getLogger().info("Request to add data to NON-https url. Skipping request: " + addedLoginUrlString);
      }
    }

    return addedLoginUrlString;
    }


  /**
   * Asks whether the logged-in account owns a SKU. A not-owned reply and an owned reply without
   * product details both deliver null, and a logged-out user fails with code 5.
   */
  public void checkItemOwned(String sku, CallbackWithResult<RegisteredItem> callback)
    {
    if (isLoggedIn())
    {
      if (NetworkUtils.isConnected())
      {
        doWork(() ->
        {
          ServiceResponse response = NetworkHelper.sendGETRequestToServer(String.format("CheckItemOwned/%s?sku=%s", getUserSession().getLoginToken(), NetworkHelper.URLEncodeItem(sku)));

          if (!response.isError())
          {

            boolean bOwned = response.data.optBoolean("productOwned", false);
            if (bOwned)
            {
              JSONObject jsonItem = response.data.optJSONObject("product");
              if (jsonItem != null)
              {
                RegisteredItem regItem = new RegisteredItem();

                regItem.sku = jsonItem.optString("sku");
                regItem.downloadToken = jsonItem.optString("downloadToken");
                regItem.receipt = jsonItem.optString("receipt");
                regItem.expirationMS = jsonItem.optLong("expirationMS");
                regItem.rented = jsonItem.optBoolean("rented");
                regItem.rentedDateMS = jsonItem.optLong("rentedDateMS");
                regItem.rentalExpiresMS = jsonItem.optLong("rentalExpiresMS");
                regItem.rentalStartedMS = jsonItem.optLong("rentalStartedMS");
                regItem.rentalPeriodDays = jsonItem.optLong("rentalPeriodDays");
                regItem.rentalWatchHours = jsonItem.optLong("rentalWatchHours");

                handleCallbackWithResult(callback, regItem);
              }
              else
              {
                handleCallbackWithResult(callback, null);
              }
            }
            else
            {
              handleCallbackWithResult(callback, null);
            }
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }

        }, "checkItemOwned");
      }
      else
      {
        handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
      }
    }
    else
    {
      handleCallbackError(callback, 5, BibleApplication.getContext().getString(R.string.user_not_logged_in));
    }}


  /**
   * Validates a store receipt with the external service and returns its JSON reply. An empty or
   * null receipt fails with -1001. Offline, no callback is made.
   */
  public void validateReceipt(final Product inPurchaseItem, final CallbackWithResult<JSONObject> callback)
  {
    if (NetworkUtils.isConnected())
    {
      if (inPurchaseItem.getReceipt() != null && !inPurchaseItem.getReceipt().isEmpty())
      {
        doWork(() ->
        {
          String validateURLString;

          // The endpoint is chosen by store name, compared ignoring case. Every store other than
          // amazon uses the second endpoint.
          if (BillingManager.manager().getStoreName().equalsIgnoreCase("amazon"))
          {
            validateURLString = "https://storesupport.publisher.example/storesupport/api/validateamazon";
          }
          else
          {
            validateURLString = "https://storesupport.publisher.example/storesupport/api/validategoogle";
          }


          JSONObject params = getDefaultParameters();

          try
          {
            params.put("storeReceipt", inPurchaseItem.getReceipt());
            params.put("sku", inPurchaseItem.getId());
            params.put("appId", BibleApplication.getContext().getPackageName());
          }
          catch (JSONException e)
          {
            e.printStackTrace();
          }

          try
          {
            HttpURLConnection connection = NetworkUtils.openUrlPOSTConnection(validateURLString, NetworkHelper.getUserAgent(), params);

            int responseCode = connection.getResponseCode();

            // Only HTTP 200 counts as success. Any other status is passed to the caller as the
            // error code, with the body from the error stream.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
              String jsonBody = FileUtils.read(connection.getInputStream());

              if (jsonBody != null)
              {
                handleCallbackWithResult(callback, new JSONObject(jsonBody));
              }
            }
            else
            {
              String errorMessage = getResponseError(connection.getErrorStream());
              handleCallbackError(callback, responseCode, errorMessage);
            }

          }
          catch (IOException | JSONException e)
          {
            e.printStackTrace();
          }

        });
      }
      else
      {
        handleCallbackError(callback, -1001, "Missing receipt");
      }
    }
  }

  /**
   * Reads an HTTP error body. The result is an empty string when there is no stream, and the
   * exception message when reading fails.
   */
  private String getResponseError(InputStream responseError)
  {
    String errorMsg = "";
    if (responseError != null)
    {
      try
      {
        errorMsg = FileUtils.read(responseError);

        //A little encoding correction
        if (errorMsg.getBytes().length < 200)
        {
          errorMsg = new String(errorMsg.getBytes(), StandardCharsets.UTF_16LE);
        }
      }
      catch (Exception e)
      {
        errorMsg = e.getMessage();
      }
    }
    return errorMsg;
  }

  /**
   * Fetches the subscription offers for this package and store from the external service, with the
   * same production or showunpublished flag used for content lists. Offline, no callback is made.
   */
  public void getAvailableSubscriptionsList(CallbackWithResult<JSONArray> callback)
  {
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        String validateURLString = String.format("https://storesupport.publisher.example/storesupport/api/availablesubscription/%s/%s?flags=%s",
                BibleApplication.getContext().getPackageName(),
                BillingManager.manager().getStoreName(),
                isShowUnpublishedContent() ? "showunpublished" : "production");
        try
        {
          HttpURLConnection connection = NetworkUtils.createUrlConnection(validateURLString, NetworkHelper.getUserAgent());
          connection.setRequestMethod("GET");
          connection.connect();

          int responseCode = connection.getResponseCode();

          if (responseCode == HttpURLConnection.HTTP_OK)
          {
            String jsonBody = FileUtils.read(connection.getInputStream());

            if (jsonBody != null)
            {
              handleCallbackWithResult(callback, new JSONArray(jsonBody));
            }
          }
          else
          {
            String errorMessage = getResponseError(connection.getErrorStream());

            handleCallbackError(callback, responseCode, errorMessage);
          }

        }
        catch (IOException | JSONException e)
        {
          e.printStackTrace();
        }

      });
    }
  }

  /**
   * Registers a push messaging token and endpoint, passing the old endpoint so the server can
   * match the earlier registration. -200 marks a missing response.
   */
  public void updateRemoteMessagingEndpoint(String token, String endpoint, String oldEndpoint, Callback callback)
  {
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        JSONObject params = getDefaultParameters();

        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer(String.format("UpdateRemoteMessagingEndpoint?t=%s&e=%s&oe=%s", NetworkHelper.urlParameterEncoder(token), NetworkHelper.urlParameterEncoder(endpoint), NetworkHelper.urlParameterEncoder(oldEndpoint)),  params);

        if (response != null)
        {
          if (!response.isError())
          {
            handleCallback(callback);
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -200, "");
        }
      }, "updateRemoteMessagingToken");
    }
  }

  /**
   * Trades a shared URL of the given type for another URL. The result is the url field from the
   * reply, empty when absent.
   */
  public void exchangeUrl(String type, String sharedUrl, String token, CallbackWithResult<String> callback)
    {
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        JSONObject params = getDefaultParameters();

        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer(String.format("ExchangeUrl/%s?url=%s&t=%s", type, NetworkHelper.URLEncodeItem(sharedUrl), NetworkHelper.URLEncodeItem(token)), params);

        if (response != null)
        {
          if (!response.isError())
          {
            handleCallbackWithResult(callback, response.data.optString("url"));
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "forgotPassword");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
    }

  /**
   * Asks whether a license for the SKU is free for this device. The result pairs the SKU with the
   * answer, and a missing flag means not available.
   */
  public void checkForAvailableLicense(String sku, CallbackWithResult<Pair<String, Boolean>> callback)
  {
    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        // 0000 stands in for the login token when nobody is logged in, so the path segment is
        // never empty.
        String loginTag = "0000";

        if (isLoggedIn())
        {
          loginTag = getUserSession().getLoginToken();
        }

        ServiceResponse response = NetworkHelper.sendGETRequestToServer(
           String.format("checkforavailablelicense/%s?a=%s&p=%s&d=%s",
              NetworkHelper.URLEncodeItem(loginTag),
              NetworkHelper.URLEncodeItem(getAppLoginServerID()),
              NetworkHelper.URLEncodeItem(sku),
              NetworkHelper.URLEncodeItem(getDeviceId())));

        if (response != null)
        {
          if (!response.isError())
          {
            boolean bAvailable = response.data.optBoolean("licenseAvailable", false);

            handleCallbackWithResult(callback, new Pair<>(sku, bAvailable));

            // After the caller is answered, the server can ask for a purchase restore and a device
            // product refresh. Each one is started only when its flag is true.
            if (response.data.optBoolean("refreshUserProducts", false))
            {
              BillingManager.manager().restorePurchases(false);
            }

            if (response.data.optBoolean("refreshDeviceProducts", false))
            {
              getRegisteredDeviceAppItems(null);
            }
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "checkForAvailableLicense");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }

  // request a code for account deletion
  public void requestAccountDelete(String accountPassword, CallbackWithResult<Pair<List<String>, String>> callback) throws UserNotLoggedInException
  {
    checkLogin();

    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        // First of two deletion steps. The request carries the token, email, password, app ID and
        // language.
        String strParameters = String.format("requestaccountdelete?t=%s&e=%s&p=%s&a=%s&l=%s",
                NetworkHelper.URLEncodeItem(getUserSession().getLoginToken()),
                NetworkHelper.URLEncodeItem(getUserSession().getEmailAddress()),
                NetworkHelper.URLEncodeItem(accountPassword),
                NetworkHelper.URLEncodeItem(getAppLoginServerID()),
                LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault())
        );
        ServiceResponse response = NetworkHelper.sendGETRequestToServer(strParameters);

        if (response != null)
        {
          if (!response.isError())
          {
            // A missing code yields an empty string. The result also lists the app names the
            // server returns under apps.
            String sentCode = response.data.optString("code", "");
            List<String> deletedApps = new ArrayList<>();
            JSONArray deletedAppArray = response.data.optJSONArray("apps");

            if (deletedAppArray != null)
            {
              for (int i = 0; i < deletedAppArray.length(); i++)
              {
                String sApp = deletedAppArray.optString(i);
                if (sApp != null)
                {
                  deletedApps.add(sApp);
                }
              }
            }

            handleCallbackWithResult(callback, new Pair<>(deletedApps, sentCode));
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "requestAccountDelete");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }


  // perform the delete - provide the code sent by requestAccountDelete
  public void performAccountDelete(String accountPassword, String deleteCode, CallbackWithResult<Boolean> callback) throws UserNotLoggedInException
  {
    checkLogin();

    if (NetworkUtils.isConnected())
    {
      doWork(() ->
      {
        // Second deletion step: the same fields plus the code from requestAccountDelete, sent as
        // s.
        String strParameters = String.format("deleteaccount?t=%s&e=%s&p=%s&s=%s&a=%s&l=%s",
                NetworkHelper.URLEncodeItem(getUserSession().getLoginToken()),
                NetworkHelper.URLEncodeItem(getUserSession().getEmailAddress()),
                NetworkHelper.URLEncodeItem(accountPassword),
                NetworkHelper.URLEncodeItem(deleteCode),
                NetworkHelper.URLEncodeItem(getAppLoginServerID()),
                LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault())
        );
        // All values travel in the query string, and the POST has no body. The local session is
        // left as it is after success.
        ServiceResponse response = NetworkHelper.sendPOSTRequestToServer(strParameters, null);

        if (response != null)
        {
          if (!response.isError())
          {
            handleCallbackWithResult(callback, true);
          }
          else
          {
            handleCallbackError(callback, response.errorCode, response.errorMessage);
          }
        }
        else
        {
          handleCallbackError(callback, -1, "");
        }
      }, "performAccountDelete");
    }
    else
    {
      handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
    }
  }


  /**
   * Receives local broadcasts for the registration made in initialize.
   */
  private class LocalBroadcastReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The action is checked again because onReceive only gets the Intent, and only
      // enteredForeground triggers the organization refresh.
      if ("enteredForeground".equals(intent.getAction()))
      {
        checkForOrgUpdates();
      }
    }
  }

}
