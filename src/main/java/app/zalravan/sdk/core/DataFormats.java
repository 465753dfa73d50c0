/*
 * Lists data formats; JSON is its only constant.
 */
package app.zalravan.sdk.core;

public enum DataFormats {
    JSON;
}
