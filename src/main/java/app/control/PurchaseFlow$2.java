/*
 * Verification callback for one purchase, reporting to its PurchaseFlow through onPurchaseResult:
 * success becomes result code 0, and failure becomes code -1003 with the SKU in the message.
 */
package app.control;

final class PurchaseFlow$2 implements PurchaseVerifier.VerifyCallback {
   private PurchaseFlow owner;
   private Purchase purchase;

   PurchaseFlow$2(PurchaseFlow owner, Purchase purchase) {
      this.owner = owner;
      this.purchase = purchase;
   }

   @Override
   public final void onVerified(boolean verified) {
      if(verified) {
         Billing.Result success = new Billing.Result(0, "Success");
         this.owner.onPurchaseResult(success, this.purchase);
      } else {
         StringBuilder message = (new StringBuilder("Signature verification failed for sku ")).append(this.purchase.sku);
         Billing.Result failure = new Billing.Result(-1003, message.toString());
         this.owner.onPurchaseResult(failure, this.purchase);
      }
   }
}
