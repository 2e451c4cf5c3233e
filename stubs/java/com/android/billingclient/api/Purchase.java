/*
 * Stand-in for the Play billing library's purchase (com.android.billingclient, not served by any
 * registry): the store's receipt, its signed JSON and the signature over it.
 */
package com.android.billingclient.api;

public class Purchase {

    private final String originalJson;
    private final String signature;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
