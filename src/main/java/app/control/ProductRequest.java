/*
 * A billing request variant that exchanges JSON through sendRequest, inherited from
 * BillingRequest. parseProductList calls the "product" endpoint, stores each product's
 * subscription length, quota and type in the details map keyed by product ID, and returns the IDs.
 * sendPurchase posts a receipt and its signature to the "purchase" endpoint. Each purchase is
 * identified either by an authentication token or by a license key.
 */
package app.control;

import com.fsecure.billing.v3.IabException;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class ProductRequest extends BillingRequest {
   ProductRequest(String first, String second, String third, String fourth) {
      super(first, second, third, fourth);
   }

   @Override
   protected final List<String> parseProductList() throws IabException {
      JSONObject response = this.sendRequest("product", (JSONObject)null, this.uuid);
      // details is replaced on every call, so products from an earlier response do not carry over.
      this.details = new HashMap<>();

      try {
         JSONObject productList = response.getJSONObject("product_list");
         productList.length();
         Iterator<String> keys = productList.keys();
         List<String> productIds = new LinkedList<>();

         while(keys.hasNext()) {
            String productId = keys.next();
            productIds.add(productId);
            JSONObject product = productList.getJSONObject(productId);
            AbstractMap<String, String> productDetails = new HashMap<>();
            // optString returns an empty string for missing fields, so every product gets all
            // three keys.
            String length = product.optString("subscription_length");
            productDetails.put("subscription_length", length);
            String quota = product.optString("subscription_quota");
            productDetails.put("subscription_quota", quota);
            String type = product.optString("subscription_type");
            productDetails.put("subscription_type", type);
            this.details.put(productId, productDetails);
         }

         return productIds;
      } catch (JSONException e) {
         String message = e.toString();
         throw new IabException(-2002, message);
      }
   }

   @Override
   protected final boolean sendPurchase(String receipt, String signature, String licenseKey) {
      boolean sent;
      try {
         JSONObject request = new JSONObject();
         JSONObject receiptJson = new JSONObject(receipt);
         JSONObject purchaseData = new JSONObject();
         purchaseData.put("receipt", receipt);
         purchaseData.put("signature", signature);
         request.put("purchase_data", purchaseData);
         String productId = receiptJson.getString("productId");
         request.put("product_id", productId);
         // An auth token takes precedence; without one, the licenseKey argument is used, or a key
         // derived from the receipt's developerPayload when that argument is null, and the uuid is
         // added only in this license-key branch.
         if(this.authToken != null) {
            JSONObject identification = new JSONObject();
            String token = this.authToken;
            identification.put("authentication_token", token);
            request.put("identification", identification);
         } else {
            JSONObject identification = new JSONObject();
            String key;
            if(licenseKey == null) {
               String payload = receiptJson.getString("developerPayload");
               key = Purchase.licenseKeyFrom(payload);
            } else {
               key = licenseKey;
            }

            identification.put("license_key", key);
            if(this.uuid != null) {
               String deviceUuid = this.uuid;
               identification.put("uuid", deviceUuid);
            }

            request.put("identification", identification);
         }

         this.sendRequest("purchase", request, (String)null);
         sent = true;
      } catch (JSONException e) {
         sent = false;
      } catch (IabException e) {
         sent = false;
      }

      return sent;
   }
}
