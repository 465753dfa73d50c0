/*
 * Holds eight strings that identify and authenticate a caller, all final and returned as they are
 * by accessors with the same names. None of the constructors validate, trim or copy values, so any
 * field may be null or empty.
 */
package app.zalravan.sdk.core;

/** Auth material for control-plane and execution requests. */
public final class RequestContext {

    private final String workspaceId;
    private final String userId;
    private final String publicKey;
    private final String token;
    private final String accessKey;
    private final String workspacePrivateKey;
    private final String ipAddress;
    private final String language;

    /**
     * workspaceId, userId, publicKey and token become empty strings, while workspacePrivateKey,
     * ipAddress and language stay null.
     */
    public static RequestContext ofAccessKey(String accessKey) {
        return new RequestContext("", "", "", "", accessKey);
    }

    /**
     * Leaves workspacePrivateKey, ipAddress and language null.
     */
    public RequestContext(
            String workspaceId, String userId, String publicKey, String token, String accessKey) {
        this(workspaceId, userId, publicKey, token, accessKey, null, null, null);
    }

    /**
     * Leaves ipAddress and language null.
     */
    public RequestContext(
            String workspaceId,
            String userId,
            String publicKey,
            String token,
            String accessKey,
            String workspacePrivateKey) {
        this(workspaceId, userId, publicKey, token, accessKey, workspacePrivateKey, null, null);
    }

    /**
     * The constructor that both shorter ones delegate to; it stores every argument unchanged.
     */
    public RequestContext(
            String workspaceId,
            String userId,
            String publicKey,
            String token,
            String accessKey,
            String workspacePrivateKey,
            String ipAddress,
            String language) {
        this.workspaceId = workspaceId;
        this.userId = userId;
        this.publicKey = publicKey;
        this.token = token;
        this.accessKey = accessKey;
        this.workspacePrivateKey = workspacePrivateKey;
        this.ipAddress = ipAddress;
        this.language = language;
    }

    public String workspaceId() {
        return workspaceId;
    }

    public String userId() {
        return userId;
    }

    public String publicKey() {
        return publicKey;
    }

    public String token() {
        return token;
    }

    public String accessKey() {
        return accessKey;
    }

    public String workspacePrivateKey() {
        return workspacePrivateKey;
    }

    public String ipAddress() {
        return ipAddress;
    }

    public String language() {
        return language;
    }
}
