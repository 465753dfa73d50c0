/*
 * String constants naming networking modes; CloudRuntimeUtil compares VPC_CONNECTOR against an
 * issued networking mode.
 */
package app.zalravan.sdk.cloud;

public final class CloudNetworkingMode {

    public static final String MANAGED = "managed";
    public static final String CUSTOMER = "customer";
    public static final String VPC_CONNECTOR = "vpc_connector";

    private CloudNetworkingMode() {}
}
