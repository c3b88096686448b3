// Stand-in for the two AWS services MessagingManager reaches through the AWS SDK, on StandInServer:
// Cognito Identity (https://cognito-identity.us-east-1.amazonaws.com/, JSON 1.1 named by X-Amz-Target:
// GetId, GetCredentialsForIdentity), which gives each caller an identity id and short-lived session
// credentials of its making, and SNS (https://sns.us-west-2.amazonaws.com/, query protocol answered in
// XML: CreatePlatformEndpoint, CreateTopic, Subscribe, Unsubscribe). It keeps the identities, the
// endpoints per application and device token, the topics the test or CreateTopic made, and the
// subscriptions per topic. Request signatures are not checked.
package com.jalrafen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SnsStandIn {
    public static final String COGNITO = "https://cognito-identity.us-east-1.amazonaws.com/";
    public static final String SNS = "https://sns.us-west-2.amazonaws.com/";
    /**
     * Every topic ARN made here takes this one fixed account number. SNS instead puts the calling
     * account's own ID into the ARNs it makes.
     */
    private static final String ACCOUNT = "000000000000";
    private static final String XMLNS = "http://sns.amazonaws.com/doc/2010-03-31/";

    /** identity id → identity pool id */
    private final Map<String, String> identities = new HashMap<>();
    /** application ARN + "\n" + device token → endpoint ARN */
    private final Map<String, String> endpoints = new HashMap<>();
    /** topic ARN → (subscription ARN → endpoint ARN) */
    private final Map<String, Map<String, String>> topics = new LinkedHashMap<>();

    private SnsStandIn() {
    }

    public static SnsStandIn start() throws Exception {
        SnsStandIn s = new SnsStandIn();
        StandInServer.get().handle(COGNITO, s::cognito);
        StandInServer.get().handle(SNS, s::sns);
        return s;
    }

    /** Makes a topic on the SNS side (as CreateTopic does) and returns its ARN. */
    public synchronized String topic(String name) {
        String arn = "arn:aws:sns:us-west-2:" + ACCOUNT + ":" + name;
        topics.putIfAbsent(arn, new LinkedHashMap<>());
        return arn;
    }

    /** The endpoint ARN made for this device token, null if none. */
    public synchronized String endpoint(String token) {
        for (Map.Entry<String, String> entry : endpoints.entrySet()) {
            if (entry.getKey().endsWith("\n" + token)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** The subscription ARNs of the topic that deliver to the endpoint. */
    public synchronized List<String> subscriptions(String topicArn, String endpointArn) {
        List<String> found = new ArrayList<>();
        for (Map.Entry<String, String> entry : topics.getOrDefault(topicArn, Map.of()).entrySet()) {
            if (entry.getValue().equals(endpointArn)) {
                found.add(entry.getKey());
            }
        }
        return found;
    }

    private void cognito(HttpExchange exchange) throws IOException {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        try {
            JSONObject request = new JSONObject(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
            JSONObject reply;
            synchronized (this) {
                if (target.endsWith(".GetId")) {
                    String pool = request.optString("IdentityPoolId");
                    // Any pool id of this shape is accepted as though the pool existed, and the
                    // request's AccountId and Logins are ignored. Cognito itself answers
                    // ResourceNotFoundException for an identity pool that does not exist.
                    if (!pool.matches("[\\w-]+:[0-9a-f-]+")) {
                        cognitoError(exchange, "InvalidParameterException", "Invalid identity pool id " + pool);
                        return;
                    }
                    String id = pool.substring(0, pool.indexOf(':')) + ":" + UUID.randomUUID();
                    identities.put(id, pool);
                    reply = new JSONObject().put("IdentityId", id);
                } else if (target.endsWith(".GetCredentialsForIdentity")) {
                    String id = request.optString("IdentityId");
                    if (!identities.containsKey(id)) {
                        cognitoError(exchange, "ResourceNotFoundException", "Identity '" + id + "' not found.");
                        return;
                    }
                    reply = new JSONObject().put("IdentityId", id).put("Credentials", new JSONObject()
                            .put("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase())
                            .put("SecretKey", UUID.randomUUID().toString())
                            .put("SessionToken", UUID.randomUUID().toString())
                            .put("Expiration", System.currentTimeMillis() / 1000 + 3600));
                } else {
                    cognitoError(exchange, "UnknownOperationException", target);
                    return;
                }
            }
            StandInServer.reply(exchange, 200, "application/x-amz-json-1.1", reply.toString());
        } catch (JSONException e) {
            cognitoError(exchange, "SerializationException", e.getMessage());
        }
    }

    private static void cognitoError(HttpExchange exchange, String type, String message) throws IOException {
        try {
            StandInServer.reply(exchange, 400, "application/x-amz-json-1.1",
                    new JSONObject().put("__type", type).put("message", message).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void sns(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandInServer.query(exchange);
        form.putAll(StandInServer.decode(new String(StandInServer.body(exchange), StandardCharsets.UTF_8)));
        String action = String.valueOf(form.get("Action"));
        String result;
        synchronized (this) {
            switch (action) {
                case "CreatePlatformEndpoint": {
                    String app = form.getOrDefault("PlatformApplicationArn", "");
                    String token = form.getOrDefault("Token", "");
                    // Only the shape of the application ARN is checked, so any application counts
                    // as existing, and endpoint attributes such as CustomUserData are ignored. SNS
                    // refuses an application that does not exist. It also refuses a token it
                    // already holds when the attributes differ from those of its endpoint. This
                    // stub just hands back the old endpoint in that case.
                    if (!app.matches("arn:aws:sns:[\\w-]+:\\d+:app/[^/]+/[^/]+") || token.isEmpty()) {
                        snsError(exchange, 400, "InvalidParameter", "Invalid parameter: PlatformApplicationArn or Token");
                        return;
                    }
                    // the same token under the same application keeps its endpoint
                    String arn = endpoints.computeIfAbsent(app + "\n" + token,
                            k -> app.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID());
                    result = "<EndpointArn>" + arn + "</EndpointArn>";
                    break;
                }
                case "CreateTopic": {
                    String name = form.getOrDefault("Name", "");
                    if (!name.matches("[\\w-]{1,256}")) {
                        snsError(exchange, 400, "InvalidParameter", "Invalid parameter: Topic Name");
                        return;
                    }
                    result = "<TopicArn>" + topic(name) + "</TopicArn>";
                    break;
                }
                case "Subscribe": {
                    Map<String, String> subscriptions = topics.get(form.get("TopicArn"));
                    String endpoint = form.get("Endpoint");
                    if (subscriptions == null) {
                        snsError(exchange, 404, "NotFound", "Topic does not exist");
                        return;
                    }
                    if (!"application".equals(form.get("Protocol")) || !endpoints.containsValue(endpoint)) {
                        snsError(exchange, 400, "InvalidParameter", "Invalid parameter: Endpoint");
                        return;
                    }
                    // subscribing an endpoint again gives its existing subscription
                    List<String> existing = subscriptions(form.get("TopicArn"), endpoint);
                    String arn = existing.isEmpty() ? form.get("TopicArn") + ":" + UUID.randomUUID() : existing.get(0);
                    subscriptions.put(arn, endpoint);
                    result = "<SubscriptionArn>" + arn + "</SubscriptionArn>";
                    break;
                }
                case "Unsubscribe": {
                    String arn = String.valueOf(form.get("SubscriptionArn"));
                    Map<String, String> subscriptions = topics.get(arn.contains(":") ? arn.substring(0, arn.lastIndexOf(':')) : arn);
                    if (subscriptions == null || subscriptions.remove(arn) == null) {
                        snsError(exchange, 404, "NotFound", "Subscription does not exist");
                        return;
                    }
                    result = null;
                    break;
                }
                default:
                    snsError(exchange, 400, "InvalidAction", "The action " + action + " is not valid for this web service.");
                    return;
            }
        }
        StandInServer.reply(exchange, 200, "text/xml", "<" + action + "Response xmlns=\"" + XMLNS + "\">"
                + (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>");
    }

    private static void snsError(HttpExchange exchange, int status, String code, String message) throws IOException {
        StandInServer.reply(exchange, status, "text/xml", "<ErrorResponse xmlns=\"" + XMLNS + "\"><Error><Type>Sender</Type><Code>"
                + code + "</Code><Message>" + message + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }
}
