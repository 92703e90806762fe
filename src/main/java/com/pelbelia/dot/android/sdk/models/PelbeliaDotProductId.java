package com.pelbelia.dot.android.sdk.models;

/**
 * The product ID's of Pelbelia DOT.
 */
public final class PelbeliaDotProductId {
    /** Product id v1. */
    public static final String V1 = "XS-T01";
    /** Product id v2. */
    public static final String V2 = "XS-T02";
    /**
     * A plain lowercase word, not in the XS-T form of V1 and V2.
     */
    public static final String UNKNOWN = "unknown";
}
