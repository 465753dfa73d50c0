package app.zalravan.sdk.api.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Path and query helpers for the API services. */
public final class StringUtils {
    private StringUtils() {}

    /**
     * Replaces the path segment {@code placeholder} (for example ":app_id") with {@code value} as
     * given, with no encoding: some callers pass values that are already URL-encoded.
     */
    public static String parameterize(String template, String placeholder, String value) {
        return template.replaceAll(Pattern.quote(placeholder) + "(?=/|\\?|$)",
                Matcher.quoteReplacement(String.valueOf(value)));
    }

    /** "?k=v&..." in map order, keys and values URL-encoded, null values skipped; "" when none is left. */
    public static String buildQueryString(Map<String, Object> query) {
        StringJoiner joiner = new StringJoiner("&", "?", "");
        joiner.setEmptyValue("");
        if (query != null) {
            for (Map.Entry<String, Object> e : query.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                joiner.add(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            }
        }
        return joiner.toString();
    }
}
