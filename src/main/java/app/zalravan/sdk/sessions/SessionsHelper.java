/*
 * Connects optional session tokens to an execution request: it verifies a "tag:jwt" token, works
 * out which selector names the user, replaces session references in the input, and builds log
 * fields. processSessionForExecution drives the flow in order: selector lookup, then
 * verifyAndExtractSession, then resolveSessionReferences and getSessionLogFields. The real work is
 * delegated to SessionsResolver, whose static cache is shared with every other caller. A missing
 * or blank token is not an error; the input comes back unchanged with empty log fields.
 */
package app.zalravan.sdk.sessions;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class SessionsHelper {
  private SessionsHelper() {}

  /**
   * valid=true with null sessionData and null error means no token was supplied. Every result with
   * valid=false carries an error message.
   */
  public record SessionVerificationResult(
    boolean valid,
    SessionsResolver.SessionData sessionData,
    SessionsResolver.SessionContext context,
    String error
  ) {}

  public record SessionLogFields(
    String session_user_id,
    String session_id,
    String session_tag
  ) {
    /**
     * Blank or null fields are dropped, so a result without a session yields an empty map. The
     * LinkedHashMap keeps the keys in the order user id, session id, tag.
     */
    public Map<String, Object> toMap() {
      Map<String, Object> out = new LinkedHashMap<>();
      if (session_user_id != null && !session_user_id.isBlank()) out.put("session_user_id", session_user_id);
      if (session_id != null && !session_id.isBlank()) out.put("session_id", session_id);
      if (session_tag != null && !session_tag.isBlank()) out.put("session_tag", session_tag);
      return out;
    }
  }

  public record ProcessSessionResult(
    Object input,
    SessionLogFields logFields,
    SessionsResolver.SessionData sessionData,
    String error
  ) {}

  public record ProcessSessionOptions(
    String selector,
    Function<String, String> fetchSessionSelector
  ) {}

  /**
   * Returns a failure result instead of throwing. Format errors are caught before any signature
   * work. When verification fails, the payload is decoded without its signature being checked,
   * only to pick a more specific error message.
   */
  public static SessionVerificationResult verifyAndExtractSession(
    String sessionToken,
    String privateKey,
    String env,
    String selector
  ) {
    if (sessionToken == null || sessionToken.isBlank()) {
      return new SessionVerificationResult(true, null, null, null);
    }

    var parts = SessionsResolver.parseSessionToken(sessionToken);
    if (parts == null) {
      return new SessionVerificationResult(false, null, null, "Invalid session token format. Expected format: session_tag:jwt_token");
    }

    var sessionData = SessionsResolver.verifySessionToken(sessionToken, privateKey, parts.tag(), env);
    if (sessionData == null) {
      String detail = "Token may be invalid or expired.";
      // The diagnosis checks in a fixed order and reports only the first match: env mismatch, then
      // tag mismatch, then expiry, and otherwise a signature failure.
      try {
        String[] seg = parts.jwt().split("\\.");
        if (seg.length == 3) {
          @SuppressWarnings("unchecked")
          Map<String, Object> decoded = new ObjectMapper().readValue(
            new String(Base64.getUrlDecoder().decode(seg[1]), StandardCharsets.UTF_8),
            Map.class
          );
          String decodedEnv = decoded.get("env") == null ? null : String.valueOf(decoded.get("env"));
          String decodedSession = decoded.get("session") == null ? null : String.valueOf(decoded.get("session"));
          Long exp = decoded.get("exp") instanceof Number n ? n.longValue() : null;
          if (env != null && decodedEnv != null && !env.equals(decodedEnv)) {
            detail = "Environment mismatch: token has env \"" + decodedEnv + "\" but request has env \"" + env + "\". Use the same env as when the session was created.";
          } else if (parts.tag() != null && decodedSession != null && !parts.tag().equals(decodedSession)) {
            detail = "Session tag mismatch: token tag \"" + decodedSession + "\" does not match \"" + parts.tag() + "\".";
          } else if (exp != null && exp * 1000 < System.currentTimeMillis()) {
            detail = "Token has expired.";
          } else {
            detail = "JWT signature verification failed. Ensure the request uses the same product and workspace as when the session was created (e.g. publishable key must resolve to that workspace).";
          }
        }
      } catch (Exception ignored) {}
      return new SessionVerificationResult(false, null, null, "Session token verification failed. " + detail);
    }

    // The selector only affects which value becomes the context identifier; sessionData is
    // returned as verified.
    var context = SessionsResolver.extractSessionContext(sessionData, selector);
    return new SessionVerificationResult(true, sessionData, context, null);
  }

  public static SessionLogFields getSessionLogFields(SessionsResolver.SessionContext context) {
    if (context == null) return new SessionLogFields(null, null, null);
    return new SessionLogFields(context.identifier(), context.session_id(), context.session_tag());
  }

  /**
   * Returns the same input object when there is no session or no reference anywhere. Otherwise
   * lists and maps come back as new ArrayList/LinkedHashMap copies with string keys, and
   * unresolved references stay as text.
   */
  public static <T> T resolveSessionReferences(T input, SessionsResolver.SessionData sessionData) {
    if (sessionData == null || !SessionsResolver.mightContainSessions(input)) return input;
    var resolver = SessionsResolver.createSessionsResolver(sessionData);
    var out = resolver.resolveObject().apply(input);
    @SuppressWarnings("unchecked")
    T value = (T) out.value();
    return value;
  }

  /**
   * A blank token short-circuits before any selector lookup or verification. An explicit non-blank
   * selector always wins over fetchSessionSelector.
   */
  public static <T> ProcessSessionResult processSessionForExecution(
    String sessionToken,
    String privateKey,
    T input,
    String env,
    String selector,
    Function<String, String> fetchSessionSelector
  ) {
    if (sessionToken == null || sessionToken.isBlank()) {
      return new ProcessSessionResult(input, new SessionLogFields(null, null, null), null, null);
    }

    String finalSelector = selector;
    // The fetcher is called with the token's tag. It is skipped if the token cannot be parsed, and
    // verification then reports the format error.
    if ((finalSelector == null || finalSelector.isBlank()) && fetchSessionSelector != null) {
      var parts = SessionsResolver.parseSessionToken(sessionToken);
      if (parts != null) {
        finalSelector = fetchSessionSelector.apply(parts.tag());
      }
    }

    var verification = verifyAndExtractSession(sessionToken, privateKey, env, finalSelector);
    if (!verification.valid()) {
      // On failure the original input is still returned, with empty log fields and the
      // verification error.
      return new ProcessSessionResult(input, new SessionLogFields(null, null, null), null, verification.error());
    }

    var resolved = resolveSessionReferences(input, verification.sessionData());
    return new ProcessSessionResult(resolved, getSessionLogFields(verification.context()), verification.sessionData(), null);
  }

  /**
   * A null options object behaves as if no selector and no fetcher were given.
   */
  public static <T> ProcessSessionResult processSessionForExecution(
    String sessionToken,
    String privateKey,
    T input,
    String env,
    ProcessSessionOptions options
  ) {
    String selector = options == null ? null : options.selector();
    Function<String, String> fetchSelector = options == null ? null : options.fetchSessionSelector();
    return processSessionForExecution(sessionToken, privateKey, input, env, selector, fetchSelector);
  }
}
