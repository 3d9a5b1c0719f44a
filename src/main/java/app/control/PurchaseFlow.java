/*
 * Runs a subscription lookup as a state machine over PurchaseState, with PurchaseVerifier calling
 * back into it. Construction connects the verifier and waits in QUERY_PRODUCT_IDS. Loaded product
 * IDs start a SKU query, and the first subscription purchase in the loaded inventory is sent for
 * signature verification. The listener gets that purchase's token after a successful verification
 * and null on every failure or no-subscription path. Each callback asserts the state it expects,
 * so a callback in the wrong state throws an assertion error.
 */
package app.control;

import android.content.Context;

import com.fsecure.ufo.util.FileUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public final class PurchaseFlow implements PurchaseVerifier.PurchaseCallbacks {
   /**
    * Passed to the verifier with the purchase being checked; it stays null unless a caller assigns
    * it before the inventory arrives.
    */
   public String developerPayload;
   private final boolean initialized;
   public final Listener listener;
   public final PurchaseVerifier purchaseManager;
   public PurchaseFlow.PurchaseState state;

   public PurchaseFlow(Context context, String endpoint, String authToken, PurchaseFlow.Listener listener, String uuid) {
      this.initialized = true;
      BillingRequest request = BillingRequest.create(endpoint, 2, authToken, (String)null, uuid);
      request.verifySignature = true;
      this.purchaseManager = new PurchaseVerifier(context, this, request);
      this.purchaseManager.checkEnabled = true;
      this.listener = listener;
      this.purchaseManager.connect(null);
      // The verifier asks for the product IDs once connected, since checkEnabled is set.
      this.state = PurchaseFlow.PurchaseState.QUERY_PRODUCT_IDS;
   }

   @Override
   public final void onTokenChanged(String token) {
   }

   @Override
   public final void onProductIdsLoaded(Billing.Result result, List<String> productIds) {
      Assert.assertTrue(this.state == PurchaseFlow.PurchaseState.QUERY_PRODUCT_IDS);
      if(result.code != 0) {
         this.state = PurchaseFlow.PurchaseState.IDLE;
         this.listener.onPurchaseToken(null);
      } else {
         this.state = PurchaseFlow.PurchaseState.QUERY_SKUS;
         PurchaseVerifier verifier = this.purchaseManager;
         verifier.skuQuery = verifier.new SkuQuery(productIds);
         if(verifier.activeConnection != null) {
            verifier.skuQuery.start();
         }
      }
   }

   @Override
   public final void onSkuDetailsLoaded(Billing.Result result, FileUtility inventory) {
      Assert.assertTrue(this.state == PurchaseFlow.PurchaseState.QUERY_SKUS);
      if(inventory != null) {
         new ArrayList<>(inventory.purchases.values());
      }

      if(inventory != null) {
         Iterator iterator = new ArrayList<>(inventory.purchases.values()).iterator();

         while(iterator.hasNext()) {
            Purchase purchase = (Purchase)iterator.next();
            // Only the first subscription purchase is verified
            if(purchase.itemType.equals("subs")) {
               this.state = PurchaseFlow.PurchaseState.PURCHASING;
               boolean purchasing;
               if(this.state == PurchaseFlow.PurchaseState.PURCHASING) {
                  purchasing = true;
               } else {
                  purchasing = false;
               }

               Assert.assertTrue(purchasing);
               // The flow waits in VERIFYING until PurchaseFlow$2 reports back through
               // onPurchaseResult, which accepts both PURCHASING and VERIFYING.
               this.state = PurchaseFlow.PurchaseState.VERIFYING;
               PurchaseVerifier verifier = this.purchaseManager;
               String purchaseData = purchase.purchaseData;
               String signature = purchase.signature;
               String payload = this.developerPayload;
               PurchaseFlow$2 callback = new PurchaseFlow$2(this, purchase);
               verifier.verify(purchaseData, signature, payload, callback);
               return;
            }
         }
      }

      this.listener.onPurchaseToken((String)null);
   }

   @Override
   public final void onPurchaseResult(Billing.Result result, Purchase purchase) {
      Assert.assertTrue(this.state == PurchaseFlow.PurchaseState.PURCHASING || this.state == PurchaseFlow.PurchaseState.VERIFYING);
      // Any non-zero code, such as -1003 from a failed signature check, yields a null token.
      this.listener.onPurchaseToken(result.code == 0 ? purchase.token : null);
      this.state = PurchaseFlow.PurchaseState.IDLE;
   }

   @Override
   public final void onConsumeResult(Purchase purchase, Billing.Result result) {
      Assert.assertTrue(this.state == PurchaseFlow.PurchaseState.CONSUMING);
      this.listener.onPurchaseToken((String)null);
      this.state = PurchaseFlow.PurchaseState.IDLE;
   }

   @Override
   public final void onVerifyStarted() {
      Assert.assertTrue(this.state == PurchaseFlow.PurchaseState.PURCHASING);
      this.state = PurchaseFlow.PurchaseState.VERIFYING;
   }

   public interface Listener {
      void onPurchaseToken(String token);
   }

   public static enum PurchaseState {
      IDLE,
      QUERY_PRODUCT_IDS,
      QUERY_SKUS,
      WAIT_USER_PRODUCT_PROMPT,
      PURCHASING,
      VERIFYING,
      CONSUMING;
   }
}
