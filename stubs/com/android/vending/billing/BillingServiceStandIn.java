/*
 * Stand-in for the Play Store's billing service, which can't be had here. The host's part
 * registers it for the billing BIND intent. It answers as for a user who hasn't paid: no
 * purchases. Only a test's own call to addPurchase gives it one.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public final class BillingServiceStandIn extends IInAppBillingService.Stub {
    private final ArrayList<String> types = new ArrayList<>();
    private final ArrayList<String> data = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();

    public synchronized void addPurchase(String type, String purchaseJson, String signature) {
        types.add(type);
        data.add(purchaseJson);
        signatures.add(signature);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> ownedData = new ArrayList<>();
        ArrayList<String> ownedSignatures = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).equals(type)) {
                ownedData.add(data.get(i));
                ownedSignatures.add(signatures.get(i));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, 0);
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, ownedData);
        answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, ownedSignatures);
        return answer;
    }
}
