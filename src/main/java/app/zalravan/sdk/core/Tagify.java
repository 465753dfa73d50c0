package app.zalravan.sdk.core;

/** Turns a display name (workspace, app) into a tag: lower case, runs of other characters as one "-". */
public final class Tagify {
    private Tagify() {}

    public static String apply(String name) {
        if (name == null) {
            return "";
        }
        return name.trim().toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("(^-+|-+$)", "");
    }
}
