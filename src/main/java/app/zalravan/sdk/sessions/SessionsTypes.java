/*
 * Groups the immutable record types that carry session service settings, per-call options and
 * returned results, while the class itself cannot be instantiated. The option records share
 * product, env and tag fields, and the result records carry tokens, expiry strings and paged
 * session listings.
 */
package app.zalravan.sdk.sessions;

import java.util.List;
import java.util.Map;

/** Session option and result types. */
public final class SessionsTypes {

	private SessionsTypes() {}

	/**
	 * The redis_client component is typed Object, so any client object can be passed without a
	 * compile-time dependency.
	 */
	public record SessionServiceConfig(
		String workspace_id,
		String public_key,
		String user_id,
		String token,
		String env_type,
		Object redis_client,
		String access_key,
		String workspace_private_key
	) {}

	public record CreateSessionOptions(
		String product,
		String env,
		String tag,
		Map<String, Object> data,
		String cache
	) {}

	public record RefreshSessionOptions(
		String product,
		String env,
		String tag,
		String refreshToken,
		String cache
	) {}

	public record VerifySessionOptions(
		String product,
		String env,
		String tag,
		String token,
		String cache
	) {}

	public record RevokeSessionOptions(
		String product,
		String env,
		String tag,
		String sessionId,
		String identifier
	) {}

	public record ListSessionsOptions(
		String product,
		String env,
		String tag,
		String identifier,
		Integer page,
		Integer limit,
		String cache
	) {}

	public record SessionResult(
		String token,
		String refreshToken,
		String expiresAt,
		String sessionId
	) {}

	public record VerifyResult(
		boolean valid,
		Map<String, Object> data,
		String sessionId,
		String expiresAt
	) {}

	public record SessionInfo(
		String sessionId,
		String identifier,
		String startAt,
		String endAt,
		String sessionTag,
		boolean active
	) {}

	public record ListSessionsResult(
		List<SessionInfo> sessions,
		long total,
		int page,
		int limit
	) {}

	/**
	 * The required field is a boxed Boolean, so besides true and false it may also be null.
	 */
	public record SessionSchemaField(String type, Boolean required, String description) {}

	/**
	 * The expiry field is a primitive long and cannot be null, while schemaData maps String keys
	 * to SessionSchemaField entries.
	 */
	public record SessionSchema(
		String tag,
		String name,
		String description,
		String selector,
		long expiry,
		String period,
		Map<String, SessionSchemaField> schemaData
	) {}

	public record SessionUser(
		String _id,
		String zalravan_user_id,
		String product_tag,
		String session_tag,
		String identifier,
		String last_seen,
		String env,
		String first_seen,
		String createdAt,
		String updatedAt
	) {}
}
