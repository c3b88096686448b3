// Stand-in for the sign-in (LoginService) and organisation (OrgService) servers at the app's own
// BuildConfig.DefaultEndpoints, on StandInServer. It keeps in memory the accounts created through it
// and accepts only those, with their passwords; sessions, e-mail options, organisations, feedback and
// the SNS endpoint registered per device token come from the calls and from what the test hands it.
// Licence checks always refuse (it notes the licence IDs asked for) and it takes no promo or redeem
// code. Replies use the envelope the app reads: {"Error":bool,"Response":{...}}, an error carrying
// LoginManagerHelper's code in "ErrorCode".
package com.jalrafen.standin;

import com.jalrafen.audiobible.BuildConfig;
import com.jalrafen.audiobible.login.LoginManagerHelper.SERVICE_RESPONSE_CODES;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignInStandIn {
    private static SignInStandIn standIn;

    private final String loginUrl = BuildConfig.DefaultEndpoints.get("Login")[0];
    private final String orgUrl = BuildConfig.DefaultEndpoints.get("Org")[0];
    private final long started = System.nanoTime();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, JSONObject> organizations = new LinkedHashMap<>();
    private final Map<String, JSONArray> organizationAssets = new HashMap<>();
    private final List<JSONObject> emailOptions = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    /** device token → the SNS endpoint the app last registered for it and the one it replaced */
    private final Map<String, String[]> messagingEndpoints = new HashMap<>();
    private final List<String> licenceChecks = new ArrayList<>();

    private static final class Account {
        String email, password, userName, firstName, lastName, clientID, orgID = "";
        JSONArray emailOptions = new JSONArray();
        String deleteCode;
    }

    private SignInStandIn() {
    }

    /** Starts the stand-in on the test JVM's StandInServer (see StandInServer.get for when). */
    public static synchronized SignInStandIn start() throws Exception {
        if (standIn == null) {
            SignInStandIn s = new SignInStandIn();
            StandInServer server = StandInServer.get();
            server.handle(s.loginUrl, s::login);
            server.handle(s.orgUrl, s::org);
            standIn = s;
        }
        return standIn;
    }

    /**
     * An organisation the org server lists; "default" is the app's default one. assets holds the
     * org's asset list ({"type":"dynamicMenu"|"menuImage"|"playlists","asset":...}).
     */
    public synchronized void addOrganization(String orgID, String name, String description, String timestamp, JSONArray assets) throws JSONException {
        organizations.put(orgID.toLowerCase(), new JSONObject().put("orgID", orgID).put("name", name)
                .put("description", description).put("smallImageUrl", "").put("timestamp", timestamp));
        organizationAssets.put(orgID.toLowerCase(), assets);
    }

    /** An e-mail list the accounts may subscribe to; new accounts get it at its default setting. */
    public synchronized void addEmailOption(int id, String option, String description, boolean defaultSetting) throws JSONException {
        emailOptions.add(new JSONObject().put("id", id).put("option", option).put("description", description)
                .put("type", "list").put("defaultSetting", defaultSetting).put("enabled", defaultSetting));
    }

    /** The feedback posted so far, each as its form parts (ClientInfo, Feedback, file). */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    /** What the server holds for an account: first/last/user name, organisation and e-mail options; null if none. */
    public synchronized JSONObject account(String email) throws JSONException {
        Account a = accounts.get(email.toLowerCase());
        return a == null ? null : new JSONObject().put("userName", a.userName).put("firstName", a.firstName)
                .put("lastName", a.lastName).put("OrganizationID", a.orgID).put("emailOptions", new JSONArray(a.emailOptions.toString()));
    }

    /** The e-mail address of the account signed in with this session token; null if none. */
    public synchronized String email(String token) {
        Account a = token == null ? null : sessions.get(token);
        return a == null ? null : a.email;
    }

    /**
     * The SNS endpoint ARN the app registered for its device token through UpdateRemoteMessagingEndpoint
     * and the old one it named, as sent; null if it registered none.
     */
    public synchronized String[] messagingEndpoint(String deviceToken) {
        return messagingEndpoints.get(deviceToken);
    }

    /** The licence IDs the app asked about (checkforavailablelicense), in order. */
    public synchronized List<String> licenceChecks() {
        return new ArrayList<>(licenceChecks);
    }

    private void login(HttpExchange exchange) throws IOException {
        String method = StandInServer.method(exchange, loginUrl);
        Map<String, String> query = StandInServer.query(exchange);
        byte[] body = StandInServer.body(exchange);
        try {
            JSONObject reply;
            if (method.equals("PutAppFeedback")) {
                reply = putFeedback(StandInServer.formParts(exchange, body));
            } else {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                reply = answer(method, query, text.isEmpty() ? new JSONObject() : new JSONObject(text));
            }
            if (reply == null) {
                StandInServer.reply(exchange, 404, "text/plain", "Endpoint not found.");
            } else {
                StandInServer.reply(exchange, 200, "application/json", reply.toString());
            }
        } catch (JSONException e) {
            StandInServer.reply(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private synchronized JSONObject answer(String method, Map<String, String> query, JSONObject params) throws JSONException {
        String name = method.contains("/") ? method.substring(0, method.indexOf('/')) : method;
        switch (name) {
            case "servercheck":
                return ok(new JSONObject().put("UpTime", String.valueOf((System.nanoTime() - started) / 1000000000L)));
            case "verifylogin":
                return ok(new JSONObject().put("isLoggedIn", sessions.containsKey(method.substring(name.length() + 1))));
            case "CreateAccount":
                return createAccount(params);
            case "Login": {
                Account a = accounts.get(params.optString("EmailAddress").toLowerCase());
                if (a == null) {
                    return error(SERVICE_RESPONSE_CODES.USERNAME_NOT_FOUND, "No account for this e-mail address");
                }
                if (!a.password.equals(params.optString("Password"))) {
                    return error(SERVICE_RESPONSE_CODES.INCORRECT_PASSWORD, "Incorrect password");
                }
                String token = UUID.randomUUID().toString();
                sessions.put(token, a);
                return ok(organization(a, new JSONObject().put("loginToken", token).put("clientID", a.clientID)
                        .put("appContext", "").put("firstName", a.firstName).put("lastName", a.lastName)
                        .put("userName", a.userName).put("emailOptions", a.emailOptions)));
            }
            case "Logout":
                sessions.remove(params.optString("Token"));
                return ok(new JSONObject());
            case "ForgotPassword":
            case "ResendAccountConfirmation":
                if (!accounts.containsKey(params.optString("EmailAddress").toLowerCase())) {
                    return error(SERVICE_RESPONSE_CODES.EMAILADDRESS_NOT_FOUND, "E-mail address not found");
                }
                return ok(new JSONObject().put("Status", "An e-mail was sent to " + params.optString("EmailAddress")));
            case "checkforavailablelicense":
                licenceChecks.add(query.get("p"));
                return ok(new JSONObject().put("licenseAvailable", false));
            case "RedeemCode":
                return error(SERVICE_RESPONSE_CODES.REDEMPTION_CODE_DOES_NOT_EXIST, "Code does not exist");
            case "UpdateAppAccess":
                return ok(new JSONObject());
            case "UpdateRemoteMessagingEndpoint":
                // t is the device's messaging token here, e its SNS endpoint, oe the endpoint it had before
                if (query.getOrDefault("t", "").isEmpty()) {
                    return error(SERVICE_RESPONSE_CODES.GENERAL_ERROR, "Missing token");
                }
                messagingEndpoints.put(query.get("t"), new String[] {query.get("e"), query.get("oe")});
                return ok(new JSONObject());
            default:
                break;
        }
        // the GET calls name the session in the query, the POST calls in the body
        Account session = sessions.get(query.containsKey("t") ? query.get("t") : params.optString("Token"));
        if (session == null) {
            return method.matches("(?i)(UpdateAccountSettings|ChangePassword|GetEmailOptions|SetEmailOptions|RegisterOrganization|GetOrganization|requestaccountdelete|deleteaccount).*")
                    ? error(SERVICE_RESPONSE_CODES.CLIENT_NOT_LOGGED_IN, "Not logged in") : null;
        }
        switch (name) {
            case "UpdateAccountSettings": {
                String email = params.optString("EmailAddress").toLowerCase();
                if (!email.equals(session.email) && accounts.containsKey(email)) {
                    return error(SERVICE_RESPONSE_CODES.EMAILADDRESS_EXISTS, "E-mail address already in use");
                }
                accounts.remove(session.email);
                session.email = email;
                session.userName = params.optString("UserName");
                session.firstName = params.optString("FirstName");
                session.lastName = params.optString("LastName");
                accounts.put(email, session);
                return ok(new JSONObject());
            }
            case "ChangePassword":
                if (!session.password.equals(params.optString("Password"))) {
                    return error(SERVICE_RESPONSE_CODES.INCORRECT_PASSWORD, "Incorrect password");
                }
                if (params.optString("NewPassword").isEmpty()) {
                    return error(SERVICE_RESPONSE_CODES.MISSING_NEW_PASSWORD, "Missing new password");
                }
                session.password = params.optString("NewPassword");
                return ok(new JSONObject().put("Status", "Password changed"));
            case "GetEmailOptions":
                return ok(new JSONObject().put("emailOptions", session.emailOptions));
            case "SetEmailOptions":
                session.emailOptions = params.optJSONArray("EmailOptions");
                return ok(new JSONObject());
            case "RegisterOrganization": {
                String orgID = params.optString("OrganizationID");
                if (!orgID.equalsIgnoreCase("default") && !organizations.containsKey(orgID.toLowerCase())) {
                    return error(SERVICE_RESPONSE_CODES.GENERAL_ERROR, "Unknown organization");
                }
                session.orgID = orgID.equalsIgnoreCase("default") ? "" : orgID;
                return ok(organization(session, new JSONObject()));
            }
            case "GetOrganization":
                return ok(organization(session, new JSONObject()));
            case "requestaccountdelete":
                if (!session.email.equalsIgnoreCase(query.get("e")) || !session.password.equals(query.get("p"))) {
                    return error(SERVICE_RESPONSE_CODES.INCORRECT_PASSWORD, "Incorrect password");
                }
                session.deleteCode = UUID.randomUUID().toString();
                return ok(new JSONObject().put("code", session.deleteCode).put("apps", new JSONArray().put(query.get("a"))));
            case "deleteaccount":
                if (!session.password.equals(query.get("p")) || session.deleteCode == null || !session.deleteCode.equals(query.get("s"))) {
                    return error(SERVICE_RESPONSE_CODES.NOT_AUTHORIZED, "Not authorized");
                }
                accounts.remove(session.email);
                sessions.values().removeIf(a -> a == session);
                return ok(new JSONObject());
            default:
                return null;
        }
    }

    private JSONObject createAccount(JSONObject params) throws JSONException {
        String email = params.optString("EmailAddress").toLowerCase();
        String password = params.optString("Password");
        if (email.isEmpty()) {
            return error(SERVICE_RESPONSE_CODES.MISSING_EMAILADDRESS, "Missing e-mail address");
        }
        if (!email.contains("@")) {
            return error(SERVICE_RESPONSE_CODES.EMAILADDRESS_NOTVALID, "E-mail address not valid");
        }
        if (password.isEmpty()) {
            return error(SERVICE_RESPONSE_CODES.MISSING_PASSWORD, "Missing password");
        }
        if (accounts.containsKey(email)) {
            return error(SERVICE_RESPONSE_CODES.EMAILADDRESS_EXISTS, "E-mail address already in use");
        }
        if (!params.optString("promoCode").isEmpty()) {
            return error(SERVICE_RESPONSE_CODES.REDEMPTION_CODE_DOES_NOT_EXIST, "Code does not exist");
        }
        String orgID = params.optString("OrganizationID");
        if (!orgID.isEmpty() && !orgID.equalsIgnoreCase("default") && !organizations.containsKey(orgID.toLowerCase())) {
            return error(SERVICE_RESPONSE_CODES.GENERAL_ERROR, "Unknown organization");
        }
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.userName = params.optString("UserName");
        a.firstName = params.optString("FirstName");
        a.lastName = params.optString("LastName");
        a.clientID = UUID.randomUUID().toString();
        a.orgID = orgID.equalsIgnoreCase("default") ? "" : orgID;
        for (JSONObject option : emailOptions) {
            a.emailOptions.put(new JSONObject(option.toString()));
        }
        accounts.put(email, a);
        return ok(organization(a, new JSONObject().put("clientID", a.clientID)));
    }

    /** Adds the account's member organisation as the app reads it; none leaves the fields out. */
    private JSONObject organization(Account a, JSONObject data) throws JSONException {
        JSONObject org = organizations.get(a.orgID.toLowerCase());
        if (org != null) {
            data.put("OrganizationID", org.getString("orgID")).put("OrganizationTimestamp", org.getString("timestamp"))
                    .put("OrganizationName", org.getString("name")).put("OrganizationDescription", org.getString("description"))
                    .put("OrganizationSmallImageUrl", org.getString("smallImageUrl"))
                    .put("OrganizationAssets", organizationAssets.get(a.orgID.toLowerCase()).toString());
        }
        return data;
    }

    private synchronized JSONObject putFeedback(Map<String, String> parts) throws JSONException {
        if (!parts.containsKey("Feedback")) {
            return error(SERVICE_RESPONSE_CODES.MISSING_CLIENT_INFO, "Missing feedback");
        }
        feedback.add(parts);
        return ok(new JSONObject().put("feedbackStatus", "Feedback received"));
    }

    private void org(HttpExchange exchange) throws IOException {
        String method = StandInServer.method(exchange, orgUrl).toLowerCase();
        Map<String, String> query = StandInServer.query(exchange);
        try {
            JSONObject reply;
            synchronized (this) {
                String orgID = String.valueOf(query.get("c")).toLowerCase();
                if (method.equals("getorglist")) {
                    JSONArray list = new JSONArray();
                    for (JSONObject org : organizations.values()) {
                        list.put(org);
                    }
                    reply = ok(new JSONObject().put("orglist", list));
                } else if (method.equals("getorgdetails")) {
                    reply = organizations.containsKey(orgID) ? ok(new JSONObject().put("orgDetail", organizations.get(orgID)))
                            : error(SERVICE_RESPONSE_CODES.GENERAL_ERROR, "Unknown organization");
                } else if (method.equals("getorgassets")) {
                    reply = organizations.containsKey(orgID) ? ok(new JSONObject().put("assetlist", organizationAssets.get(orgID)))
                            : error(SERVICE_RESPONSE_CODES.GENERAL_ERROR, "Unknown organization");
                } else {
                    reply = null;
                }
            }
            if (reply == null) {
                StandInServer.reply(exchange, 404, "text/plain", "Endpoint not found.");
            } else {
                StandInServer.reply(exchange, 200, "application/json", reply.toString());
            }
        } catch (JSONException e) {
            StandInServer.reply(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private static JSONObject ok(JSONObject response) throws JSONException {
        return new JSONObject().put("Error", false).put("Response", response);
    }

    private static JSONObject error(SERVICE_RESPONSE_CODES code, String message) throws JSONException {
        return new JSONObject().put("Error", true).put("Response", new JSONObject().put("ErrorCode", code.ordinal()).put("Error", message));
    }
}
