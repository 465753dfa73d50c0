/*
 * Imports a Postman v2.1 or OpenAPI v3.0 document as an app. It passes the file bytes, the type's
 * wire string and the caller's options to AppApiService.importApp, together with the stored
 * RequestContext. Every public import method runs inside an SdkTelemetry trace span and returns
 * whatever map the app API call returns.
 */
package app.zalravan.sdk.imports;

import app.zalravan.sdk.api.services.AppApiService;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.observability.SdkTelemetry;

import java.util.Map;

/**
 * Import service — imports Postman v2.1 and OpenAPI v3.0 documents as apps.
 *
 * <p>The {@code appId}, {@code updateIfExists} and {@code adminImport} values
 * are forwarded unchanged to the app API.</p>
 */
public class ImportService {
    private final RequestContext auth;
    private final AppApiService appApi;

    /** Document types accepted by the import endpoint. */
    public enum DocType {
        /**
         * Each constant carries the exact string sent to the import endpoint as the document type;
         * the constant's own name is not what goes on the wire.
         */
        POSTMAN_V21 ("PostmanV2.1"),
        OPENAPI_V30 ("OpenApiV3.0");

        private final String wire;
        DocType(String wire) { this.wire = wire; }
        public String wire() { return wire; }
    }

    public ImportService(EnvType env, RequestContext auth) {
        // Builds its own AppApiService for the given environment, while the second constructor
        // lets a caller supply a ready-made one.
        this(auth, new AppApiService(env));
    }

    public ImportService(RequestContext auth, AppApiService appApi) {
        this.auth = auth; this.appApi = appApi;
    }

    public Map<String, Object> importApp(byte[] file, DocType type,
                                         String version, boolean updateIfExists,
                                         String appId) {
        // Behaves like the six-argument overload with adminImport fixed to false, and both record
        // the same span name.
        return SdkTelemetry.trace("ImportService.importApp", () ->
                importAppInternal(file, type, version, updateIfExists, appId, false));
    }

    public Map<String, Object> importApp(byte[] file, DocType type,
                                         String version, boolean updateIfExists,
                                         String appId, boolean adminImport) {
        return SdkTelemetry.trace("ImportService.importApp", () ->
                importAppInternal(file, type, version, updateIfExists, appId, adminImport));
    }

    private Map<String, Object> importAppInternal(byte[] file, DocType type,
                                          String version, boolean updateIfExists,
                                          String appId, boolean adminImport) {
        // A null type is rejected before any remote call. The file, version and appId are passed
        // through without checks, and the fourth argument to the app API is null on this path.
        if (type == null) throw new IllegalArgumentException("type is required (PostmanV2.1 or OpenApiV3.0)");
        // Wire value of appId is preserved verbatim — empty string is forwarded as-is.
        return appApi.importApp(appId, type.wire(), file, null, version, updateIfExists, auth, adminImport);
    }

    /** Convenience wrapper for Postman imports. */
    public Map<String, Object> importPostmanV21(byte[] file, String version, boolean updateIfExists, String appId, boolean adminImport) {
        // Calls the app API directly with a fixed type, so it needs no null-type check, and it
        // traces under its own span name instead of ImportService.importApp.
        return SdkTelemetry.trace("ImportService.importPostmanV21", () ->
                appApi.importApp(appId, DocType.POSTMAN_V21.wire(), file, null, version, updateIfExists, auth, adminImport));
    }

    /** Convenience wrapper for OpenAPI imports. */
    public Map<String, Object> importOpenAPIV3(byte[] file, String version, boolean updateIfExists, String appId, boolean adminImport) {
        return SdkTelemetry.trace("ImportService.importOpenAPIV3", () ->
                appApi.importApp(appId, DocType.OPENAPI_V30.wire(), file, null, version, updateIfExists, auth, adminImport));
    }

    /**
     * Exposes the context that each import call sends with its request.
     */
    public RequestContext auth() { return auth; }
}
