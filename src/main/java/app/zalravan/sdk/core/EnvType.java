package app.zalravan.sdk.core;

public enum EnvType {
    PRODUCTION,
    SELF;

    public static EnvType fromSystem() {
        String v = System.getenv("ZALRAVAN_LOCAL");
        // ZALRAVAN_LOCAL set to "1" or "true" (any case) selects SELF. Unset or any other value
        // gives PRODUCTION.
        if (v != null && (v.equals("1") || v.equalsIgnoreCase("true"))) return SELF;
        return PRODUCTION;
    }
}
