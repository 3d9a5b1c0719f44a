package app.control;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its JSON and that JSON's signature.
 */
public final class Purchase {
    final String itemType;
    final String purchaseData;
    final String signature;
    final String sku;
    final String token;

    Purchase(String itemType, String purchaseData, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        this.itemType = itemType;
        this.purchaseData = purchaseData;
        this.signature = signature;
        this.sku = json.getString("productId");
        this.token = json.getString("purchaseToken");
    }

    // The developer payload is JSON that carries the licence key.
    static String licenseKeyFrom(String developerPayload) throws JSONException {
        return new JSONObject(developerPayload).getString("license_key");
    }
}
