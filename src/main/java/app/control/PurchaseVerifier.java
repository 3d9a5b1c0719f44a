/*
 * Each billing or backend call runs on a new thread named "billing", and its outcome is posted to
 * a main-looper Handler. connect() must come first: the binding stores the service interface in
 * activeConnection, which a SkuQuery reads when it starts. On connection, checkEnabled and
 * skuQuery decide which queries run, after the optional listener.
 */
package app.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.fsecure.billing.v3.IabException;
import com.fsecure.ufo.util.FileUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play billing service and to the billing backend for a PurchaseCallbacks. The calls
 * run off the main thread; the callbacks are answered on it.
 */
final class PurchaseVerifier {
    static final int BILLING_API_VERSION = 3;

    interface PurchaseCallbacks {
        void onTokenChanged(String token);

        void onProductIdsLoaded(Billing.Result result, List<String> productIds);

        void onSkuDetailsLoaded(Billing.Result result, FileUtility inventory);

        void onPurchaseResult(Billing.Result result, Purchase purchase);

        void onConsumeResult(Purchase purchase, Billing.Result result);

        void onVerifyStarted();
    }

    interface VerifyCallback {
        void onVerified(boolean verified);
    }

    private final Context context;
    private final PurchaseCallbacks callbacks;
    private final BillingRequest request;
    private final Handler main = new Handler(Looper.getMainLooper());
    boolean checkEnabled;
    IInAppBillingService activeConnection;
    SkuQuery skuQuery;

    PurchaseVerifier(Context context, PurchaseCallbacks callbacks, BillingRequest request) {
        this.context = context;
        this.callbacks = callbacks;
        this.request = request;
    }

    /**
     * Binds the billing service. Once connected, the listener (if any) runs, the product-id query
     * starts when checkEnabled is set, and a query that was waiting for the connection starts.
     */
    void connect(final Runnable listener) {
        // setPackage makes the intent explicit, as the platform requires for bindService from API
        // 21 on.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Stored before the follow-ups run, because SkuQuery.start reads activeConnection.
                activeConnection = IInAppBillingService.Stub.asInterface(service);
                if (listener != null) {
                    listener.run();
                }
                if (checkEnabled) {
                    queryProductIds();
                }
                if (skuQuery != null) {
                    skuQuery.start();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                activeConnection = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    void queryProductIds() {
        new Thread(() -> {
            Billing.Result result;
            List<String> ids = null;
            try {
                // On failure, an IabException becomes a result carrying its code and message, and
                // ids stays null.
                ids = request.parseProductList();
                result = new Billing.Result(0, "OK");
            } catch (IabException e) {
                result = new Billing.Result(e.code, e.getMessage());
            }
            // Copied into effectively final locals so the lambda posted to the main thread can
            // capture them.
            Billing.Result answer = result;
            List<String> productIds = ids;
            main.post(() -> callbacks.onProductIdsLoaded(answer, productIds));
        }, "billing").start();
    }

    void verify(String purchaseData, String signature, String payload, VerifyCallback callback) {
        new Thread(() -> {
            // sendPurchase runs on this worker thread, and only its boolean result is posted back
            // to the main thread.
            boolean verified = request.sendPurchase(purchaseData, signature, payload);
            main.post(() -> callback.onVerified(verified));
        }, "billing").start();
    }

    /**
     * Asks the billing service for the owned subscriptions among the product ids, with their
     * purchase data and signatures, as the inventory.
     */
    final class SkuQuery {
        private final List<String> productIds;

        SkuQuery(List<String> productIds) {
            this.productIds = productIds;
        }

        void start() {
            // Reads the connection once on the calling thread, so the worker keeps that service
            // even if activeConnection changes later.
            final IInAppBillingService service = activeConnection;
            new Thread(() -> {
                Billing.Result result;
                FileUtility inventory = null;
                try {
                    // Asks only for subscription purchases ("subs"), with a null continuation
                    // token, so only the first page the service returns is read.
                    Bundle owned = service.getPurchases(BILLING_API_VERSION, context.getPackageName(), "subs", null);
                    int code = owned.getInt(IInAppBillingService.RESPONSE_CODE);
                    // Response code 0 means success. Any other code becomes the result with a
                    // generic message and no inventory.
                    result = new Billing.Result(code, code == 0 ? "OK" : "getPurchases failed");
                    if (code == 0) {
                        inventory = new FileUtility();
                        ArrayList<String> data = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
                        ArrayList<String> signatures = owned.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
                        // The data and signature lists are read in step, with index i of one
                        // pairing with index i of the other.
                        for (int i = 0; i < data.size(); i++) {
                            Purchase purchase = new Purchase("subs", data.get(i), signatures.get(i));
                            // Purchases whose productId is not among the requested ids are
                            // dropped, and a later purchase with the same sku replaces an earlier
                            // one.
                            if (productIds.contains(purchase.sku)) {
                                inventory.purchases.put(purchase.sku, purchase);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as bad purchase JSON or a missing list, yields BAD_REPLY
                    // with the exception text and no inventory, even if some purchases were
                    // already added.
                    result = new Billing.Result(BillingRequest.BAD_REPLY, e.toString());
                    inventory = null;
                }
                Billing.Result answer = result;
                FileUtility loaded = inventory;
                main.post(() -> callbacks.onSkuDetailsLoaded(answer, loaded));
            }, "billing").start();
        }
    }
}
