// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener: told of an acknowledgement.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
