/*
 * Sends blocking HTTP requests to the login and org servers, whose base URLs are read from
 * PAAManager's active endpoints on every call, and turns the replies into ServiceResponse objects.
 * Plain GET and JSON POST calls go through HttpURLConnection and processRequest, which parses a
 * JSON envelope with "Error" and "Response" keys. Multipart uploads and the user-file download use
 * OkHttp instead, and the uploads parse the same envelope inline. Most request methods log
 * failures, report them to PAAManager as Network or Other errors and return errorCode -1 instead
 * of throwing. Temporary upload files are deleted in finally blocks, and downloads land in temp
 * files under the storage manager's cache path.
 */
package com.jalrafen.audiobible.login;

import android.os.Build;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.PAAEndpoint;
import com.jalrafen.audiobible.network.PAAManager;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static, the private constructor blocks instances, and the only shared state is
 * the lazily created logger.
 */
public final class NetworkHelper {

    /**
     * Result of one service call: errorCode 0 means success with data set to the server's
     * "Response" object; otherwise errorCode holds the server ErrorCode, the HTTP status, -1 for
     * request failures or 123 for processing failures.
     */
    public static class ServiceResponse {
        public int errorCode;
        /**
         * Starts empty rather than null, so a successful response still carries a non-null
         * message.
         */
        public String errorMessage = "";
        public JSONObject data;
        /**
         * Only errorCode decides; a successful reply with an empty body leaves errorCode 0 and
         * data null, so callers must still check data for null.
         */
        public boolean isError() {
            return errorCode != 0;
        }
    }


    private NetworkHelper() { }


    /**
     * Looked up on every call and not cached here, so a change of active endpoint in PAAManager
     * applies to the next request.
     */
    private static String getLoginServer() {
        return PAAManager.getActiveEndpoint(PAAEndpoint.EndpointType.Login);
    }


    private static String getOrgServer() {
        return PAAManager.getActiveEndpoint(PAAEndpoint.EndpointType.Org);
    }


    private static Logger logger;
    /**
     * Created on first use and then reused by every method in this class.
     */
    private static Logger getLogger() {
        if (logger == null) {
            logger = LoggerFactory.getLogger(NetworkHelper.class);
        }
        return logger;
    }


    /**
     * Reads the status, parses the envelope and always disconnects the connection in finally, so
     * the caller must not use the connection afterwards.
     */
    private static ServiceResponse processRequest(HttpURLConnection connection) {
        ServiceResponse response = new ServiceResponse();

        try {
            // This call waits for the response headers; an IOException here falls into the generic
            // catch and becomes errorCode 123.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String responseStr = FileUtils.read(connection.getInputStream());
                if (responseStr != null) {
                    JSONObject responseJson = new JSONObject(responseStr);
                    // getBoolean and getJSONObject throw when a key is missing, which also ends as
                    // errorCode 123.
                    boolean isError = responseJson.getBoolean("Error");
                    JSONObject resp = responseJson.getJSONObject("Response");
                    if (isError) {
                        // If the server sets Error but sends no ErrorCode, optInt yields 0 and
                        // isError then reports success.
                        response.errorCode = resp.optInt("ErrorCode");
                        response.errorMessage = LoginManagerHelper.getMessageFromServerCode(response.errorCode, resp.optString("Error"));
                        String innerError = resp.optString("InnerError");
                        if (!innerError.isEmpty()) {
                            // Example: a translated message M with InnerError "X" becomes "M : X".
                            response.errorMessage += " : " + innerError;
                        }
                    } else {
                        response.data = resp;
                        // The server can ask for a pause; for example, ServerBusyBackOffMS 500
                        // blocks the calling thread about 500 ms before returning. If the sleep is
                        // interrupted, the catch sets errorCode 123 while data stays filled.
                        if (response.data.has("ServerBusyBackOffMS")) {
                            Thread.sleep(response.data.optInt("ServerBusyBackOffMS"));
                        }
                    }
                }
            }
            else {
                // Any status other than exactly 200 is copied through, for example 503 gives
                // errorCode 503 plus the HTTP reason phrase.
                response.errorCode = responseCode;
                response.errorMessage = connection.getResponseMessage();
            }
        }
        catch (Exception e) {
            getLogger().error("processResponse error", e);
            // Parsing, I/O and interruption failures all share this fixed code.
            response.errorCode = 123;
            response.errorMessage = "Error Processing request: " + e.getLocalizedMessage();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }


    /**
     * Form-encodes as UTF-8, so a space becomes "+"; null comes back as null, and an encoding
     * failure returns the input unchanged.
     */
    public static String urlParameterEncoder(String value) {
        if (value != null) {
            try {
                return URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                getLogger().error("Error encoding parameter: " + value, e);
            }
        }
        return value;
    }


    /**
     * Joins with exactly one "/" and trims nothing, so a servicePath that starts with "/" yields
     * "//"; a non-https server is only logged, not refused.
     */
    private static String buildEndPoint(String servicePath, String server) {
        if( !server.startsWith("https") ) {
            getLogger().error("Login server connection is NOT secure: " + server);
        }
        return String.format("%s/%s", server, servicePath);
    }


    /**
     * connect() opens the connection at once and throws IOException on failure; the caller owns
     * the returned connection and must disconnect it.
     */
    public static HttpURLConnection createGETConnection(String urlPath) throws IOException {
        HttpURLConnection connection = NetworkUtils.createUrlConnection(urlPath, getUserAgent());
        connection.setRequestMethod("GET");
        connection.connect();
        return connection;
    }


    /**
     * Same as sendGETRequestToServer, except that it uses the Org endpoint for the URL and for
     * error reports.
     */
    public static ServiceResponse sendGETRequestToOrgServer(String servicePath) {
        ServiceResponse serviceResponse;
        String endPoint = buildEndPoint(servicePath, getOrgServer());
        try {
            HttpURLConnection connection = createGETConnection(endPoint);
            serviceResponse = processRequest(connection);
        }
        catch (IOException e) {
            getLogger().error("sendGETRequestToOrgServer error",e);
            serviceResponse = new ServiceResponse();
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Org, endPoint, serviceResponse.errorMessage, PAAManager.ErrorType.Network);
        }
        catch (Exception e) {
            getLogger().error("sendGETRequestToOrgServer error",e);
            serviceResponse = new ServiceResponse();
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Org, endPoint, serviceResponse.errorMessage, PAAManager.ErrorType.Other);
        }
        return serviceResponse;
    }


    public static ServiceResponse sendGETRequestToServer(String servicePath) {
        ServiceResponse serviceResponse;
        String endPoint = buildEndPoint(servicePath, getLoginServer());
        try {
            HttpURLConnection connection = createGETConnection(endPoint);
            serviceResponse = processRequest(connection);
        }
        catch (IOException e) {
            getLogger().error("sendGETRequestToServer error", e);
            serviceResponse = new ServiceResponse();
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, endPoint, serviceResponse.errorMessage, PAAManager.ErrorType.Network);
        }
        catch (Exception e) {
            getLogger().error("sendGETRequestToServer error", e);
            serviceResponse = new ServiceResponse();
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, endPoint, serviceResponse.errorMessage, PAAManager.ErrorType.Other);
        }
        return serviceResponse;
    }



    /**
     * method is the service path; postData goes to NetworkUtils, and the reply passes through
     * processRequest like the GET calls.
     */
    public static ServiceResponse sendPOSTRequestToServer(String method, JSONObject postData) {
        ServiceResponse serviceResponse;
        String endPoint = buildEndPoint(method, getLoginServer());
        try {
            HttpURLConnection connection = NetworkUtils.openUrlPOSTConnection(endPoint, getUserAgent(), postData);
            serviceResponse = processRequest(connection);
        }
        catch (IOException e) {
            getLogger().error("sendPOSTRequestToServer error", e);
            serviceResponse = new ServiceResponse();
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, endPoint, serviceResponse.errorMessage, PAAManager.ErrorType.Network);
        }
        catch (Exception e) {
            getLogger().error("sendPOSTRequestToServer error", e);
            serviceResponse = new ServiceResponse();
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, endPoint, serviceResponse.errorMessage, PAAManager.ErrorType.Other);
        }
        return serviceResponse;
    }


    /**
     * Sends a multipart form through a default OkHttpClient, so none of the 20 s timeouts used by
     * the user-content calls are set here. The attached file is removed in finally whatever the
     * outcome.
     */
    public static ServiceResponse postUserFeedback(Feedback feedback, JSONObject clientInfo) {
        ServiceResponse serviceResponse = new ServiceResponse();
        final String endPoint = buildEndPoint("PutAppFeedback", getLoginServer());
        try {
            //Convert JSON objects to strings
            MultipartBody.Builder postBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // Encodes to UTF-8 bytes and decodes them with the platform default charset; when that
            // default is UTF-8, as on Android, the text is unchanged.
            String clientInfoEncoded = new String(clientInfo.toString().getBytes(StandardCharsets.UTF_8));
            String feedbackEncoded = new String(feedback.getAsJSONObject().toString().getBytes(StandardCharsets.UTF_8));
            // ClientInfo is form-encoded, while Feedback goes as raw JSON text.
            postBuilder.addFormDataPart("ClientInfo", urlParameterEncoder(clientInfoEncoded));
            postBuilder.addFormDataPart("Feedback", feedbackEncoded);
            if (feedback.hasFile()) {
                File file = new File(feedback.getFile());
                // The part is always named "feedback.zip" whatever the local file is called.
                postBuilder.addFormDataPart("file", "feedback.zip",
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
            // try-with-resources closes the OkHttp response, and with it the body stream, on every
            // path.
            try (Response httpResponse = new OkHttpClient()
                    .newCall(new Request.Builder()
                            .url(endPoint)
                            .addHeader("Accept", "application/json; q=0.5")
                            .post(postBuilder.build())
                            .build())
                    .execute()) {
                // isSuccessful accepts any 2xx status, unlike processRequest, which requires
                // exactly 200.
                if (httpResponse.isSuccessful()) {
                    if (httpResponse.body() != null) {
                        // string() reads the whole body into memory; unlike processRequest, no
                        // ServerBusyBackOffMS pause is applied.
                        JSONObject responseJson = new JSONObject(httpResponse.body().string());
                        boolean isError = responseJson.getBoolean("Error");
                        JSONObject resp = responseJson.getJSONObject("Response");
                        if (isError) {
                            serviceResponse.errorCode = resp.optInt("ErrorCode");
                            serviceResponse.errorMessage = LoginManagerHelper.getMessageFromServerCode(serviceResponse.errorCode, resp.optString("Error"));
                            String innerError = resp.optString("InnerError");
                            if (!innerError.isEmpty()) {
                                serviceResponse.errorMessage += " : " + innerError;
                            }
                        } else {
                            serviceResponse.data = resp;
                        }
                    }
                } else {
                    serviceResponse.errorCode = httpResponse.code();
                    serviceResponse.errorMessage = httpResponse.message();
                }
            }
        }
        catch (IOException e) {
            getLogger().error("postUserFeedback error", e);
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, endPoint, serviceResponse.errorMessage, PAAManager.ErrorType.Network);
        }
        catch (Exception e) {
            getLogger().error("postUserFeedback error", e);
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, endPoint, serviceResponse.errorMessage, PAAManager.ErrorType.Other);
        }
        finally {
            // The caller should not expect the feedback file to exist after this returns.
            if (feedback.hasFile()) {
                File file = new File(feedback.getFile());
                file.delete();
            }
        }
        return serviceResponse;
    }


    /**
     * Returns null, not a ServiceResponse, when a file item's local file is missing; callers must
     * handle both.
     */
    public static ServiceResponse sendUserContentToServer(String method, JSONObject clientInfo, UserContentItem item) {
        ServiceResponse serviceResponse = new ServiceResponse();
        final String endPoint = buildEndPoint(method, getLoginServer());
        String zipFile = null;
        try {
            //Convert JSON objects to strings
            MultipartBody.Builder postBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (clientInfo != null) {
                postBuilder.addFormDataPart("ClientInfo", clientInfo.toString());
                postBuilder.addFormDataPart("UserContentItem", item.getAsJSONObject().toString());
                // A file is attached only for file items that are not deleted; it is zipped to
                // localFilename + ".zip" beside the source.
                if (item.isFile && !item.isDeleted) {
                    File file = new File(item.localFilename);
                    if (!file.exists()) {
                        getLogger().error(String.format("Sync error: file does not exist : %s", item.localFilename));
                        // The finally block still runs, but zipFile is still null here, so nothing
                        // is deleted.
                        return null;
                    }
                    zipFile = item.localFilename + ".zip";
                    FileUtils.zip(new String[]{item.localFilename}, zipFile);
                    postBuilder.addFormDataPart("file", "feedback.zip",
                            RequestBody.create(MediaType.parse("application/octet-stream"), new File(zipFile)));
                }
            }
            // With clientInfo null no parts are added, and OkHttp rejects an empty multipart body
            // with an IllegalStateException, which ends in the generic catch as an Other error.
            RequestBody requestBody = postBuilder.build();
            Request request = new Request.Builder()
                    .url(endPoint)
                    .post(requestBody)
                    .build();
            // Read and write timeouts of 20 s each; the connect timeout keeps OkHttp's default.
            try (Response httpResponse = new OkHttpClient.Builder()
                    .readTimeout(20000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000L, TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(request)
                    .execute()) {
                if (httpResponse.isSuccessful()) {
                    if (httpResponse.body() != null) {
                        JSONObject responseJson = new JSONObject(httpResponse.body().string());
                        boolean isError = responseJson.getBoolean("Error");
                        JSONObject resp = responseJson.getJSONObject("Response");
                        if (isError) {
                            serviceResponse.errorCode = resp.optInt("ErrorCode");
                            serviceResponse.errorMessage = LoginManagerHelper.getMessageFromServerCode(serviceResponse.errorCode, resp.optString("Error"));
                            String innerError = resp.optString("InnerError");
                            if (!innerError.isEmpty()) {
                                serviceResponse.errorMessage += " : " + innerError;
                            }
                        } else {
                            serviceResponse.data = resp;
                        }
                    }
                } else {
                    serviceResponse.errorCode = httpResponse.code();
                    serviceResponse.errorMessage = httpResponse.message();
                }
            }
        }
        catch (IOException e) {
            getLogger().error("sendPOSTRequestToServer error", e);
            // A fresh object replaces serviceResponse, so no fields set before the exception
            // survive.
            serviceResponse = new ServiceResponse();
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, endPoint, serviceResponse.errorMessage, PAAManager.ErrorType.Network);
        }
        catch (Exception e) {
            getLogger().error("sendPOSTRequestToServer error", e);
            serviceResponse = new ServiceResponse();
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, endPoint, serviceResponse.errorMessage, PAAManager.ErrorType.Other);
        }
        finally {
            // Only the temporary zip is removed; the original localFilename is left in place.
            if (zipFile != null) {
                File file = new File(zipFile);
                file.delete();
            }
        }
        return serviceResponse;
    }



    /**
     * Checked exception; the one-argument constructor passes a null cause.
     */
    public static class ContentNotAvailableException extends Exception {
        public ContentNotAvailableException(String msg) {
            this(msg, null);
        }
        public ContentNotAvailableException(String msg, Exception inner) {
            super(msg, inner);
        }
    }



    /**
     * Unlike urlParameterEncoder, returns "" instead of the input when encoding fails.
     */
    public static String URLEncodeItem(String item) {
        String val = "";
        try {
            val = URLEncoder.encode(item, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return val;
    }


    /**
     * Returns the open connection for the caller to read and disconnect. A 404 throws
     * ContentNotAvailableException, other non-200 statuses are only logged and the connection is
     * still returned, and after an IOException the result is null if opening failed.
     */
    public static HttpURLConnection getAppContentFromServer(String sku, String downloadToken) throws ContentNotAvailableException {
        final String ids = LoginManager.getAppLoginServerID();
        final String token = LoginManager.manager().getUserSession().getLoginToken();
        // Path shape: GetAppContentItem/<ids>?id=<sku>&t=<downloadToken>&u=<token>; only sku and
        // downloadToken pass through URLEncodeItem.
        String servicePath = String.format("GetAppContentItem/%s?id=%s&t=%s&u=%s", ids, URLEncodeItem(sku), URLEncodeItem(downloadToken), token);
        final String endPoint = buildEndPoint(servicePath, getLoginServer());
        HttpURLConnection connection = null;
        try {
            connection = createGETConnection(endPoint);
            int serverResponseCode = connection.getResponseCode();
            if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                getLogger().error("Error received while downloading app content: " + connection.getResponseMessage());
                if (serverResponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new ContentNotAvailableException("Content Not Available.");
                }
            }
        }
        catch (IOException e) {
            getLogger().error("getAppContentFromServer", e);
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, endPoint, e.getLocalizedMessage(), PAAManager.ErrorType.Network);
        }
        return connection;
    }


    /**
     * url is used as given, not joined to a server; returns the temp file's absolute path, or null
     * on a non-200 status or an IOException, with no PAAManager report.
     */
    public static String downloadFile(String url) {
        String downloadedFile = null;
        HttpURLConnection connection = null;
        try {
            // The temp file is created in the cache directory before the request is made.
            File myFile = File.createTempFile("serverfile", ".tmp", new File(Managers.get(StorageManager.class).getCachePath()));
            connection = createGETConnection(url);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                // 64 KiB buffer; the loop stops when read returns -1, and zero-length reads write
                // nothing.
                byte data[] = new byte[65536];
                FileOutputStream outputStream = new FileOutputStream(myFile);
                FileDescriptor fd = outputStream.getFD();
                int bytesRead;
                while ((bytesRead = is.read(data)) >= 0) {
                    if (bytesRead > 0) {
                        outputStream.write(data, 0, bytesRead);
                    }
                }
                outputStream.flush();
                // sync forces the bytes to storage before the path is handed back.
                fd.sync();
                outputStream.close();
                if (myFile.exists()) downloadedFile = myFile.getAbsolutePath();
            }
        } catch (IOException e) {
            getLogger().error("getUserFileFromServer", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return downloadedFile;
    }


    /**
     * Posts the same multipart fields as sendUserContentToServer and streams a 200 body into a
     * cache temp file, returning its path or null.
     */
    public static String getUserFileFromServer(String method, JSONObject clientInfo, UserContentItem item) {
        String downloadedFile = null;
        final String endPoint = buildEndPoint(method, getLoginServer());
        MultipartBody.Builder postBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (clientInfo != null) {
            postBuilder.addFormDataPart("ClientInfo", clientInfo.toString());
            postBuilder.addFormDataPart("UserContentItem", item.getAsJSONObject().toString());
        }
        try {
            File myFile = java.io.File.createTempFile("serverfile", ".tmp", new java.io.File(Managers.get(StorageManager.class).getCachePath()));
            RequestBody requestBody = postBuilder.build();
            Request request = new Request.Builder()
                    .url(endPoint)
                    .post(requestBody)
                    .build();
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(20000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000L, TimeUnit.MILLISECONDS)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                // Requires exactly 200; any other status returns null without logging.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    InputStream is = response.body().byteStream();
                    byte data[] = new byte[65536];
                    FileOutputStream outputStream = new FileOutputStream(myFile);
                    FileDescriptor fd = outputStream.getFD();
                    int bytesRead;
                    while ((bytesRead = is.read(data)) >= 0) {
                        if (bytesRead > 0) {
                            outputStream.write(data, 0, bytesRead);
                        }
                    }
                    outputStream.flush();
                    fd.sync();
                    outputStream.close();
                    if (myFile.exists()) downloadedFile = myFile.getAbsolutePath();
                }
            } catch (IOException e) {
                getLogger().error("getUserFileFromServer", e);
                PAAManager.reportError(PAAEndpoint.EndpointType.Login, endPoint, e.getLocalizedMessage(), PAAManager.ErrorType.Network);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return downloadedFile;
    }


    /**
     * Produces "<serverID>/<version> (<device> [<model> (<product>)]; <os.version> (<release>) API
     * v<sdk>)", and falls back to "Android" if any part throws.
     */
    public static String getUserAgent() {
        String userAgent = "Android";
        try {
            String ver = BibleApplication.getVersion();
            userAgent = String.format("%s/%s (%s; %s)",
                    LoginManagerHelper.getAppLoginServerID(),
                    ver,
                    Build.DEVICE + " [" + Build.MODEL + " (" + Build.PRODUCT + ")]",
                    System.getProperty("os.version") + " (" + Build.VERSION.RELEASE + ") API v" + Build.VERSION.SDK_INT);
        } catch (Exception e) {
        }
        return userAgent;
    }
}
