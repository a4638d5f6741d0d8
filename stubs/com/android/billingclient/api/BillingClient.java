// Stand-in for Play Billing's BillingClient: connects at once, owns nothing unless a test buys, and a purchase flow ends cancelled unless a test bought its product.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    /** The in-app purchases of the signed-in Play account; only addTestPurchase adds one. */
    private static final List<Purchase> purchases = new ArrayList<>();
    private static int purchaseCount = 0;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the real client uses it to connect to Google Play.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, while the real build throws unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks, while the real build throws when no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Test only: the Play account buys productId (an in-app product), purchased and not yet
     * acknowledged. The app sees it on its next purchases query, or at the end of a purchase flow
     * for that product.
     */
    public static void addTestPurchase(String productId) {
        synchronized (purchases) {
            purchases.add(new Purchase(productId, "test-purchase-token-" + (++purchaseCount)));
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static Purchase findPurchase(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The connection here is never lost, so onBillingServiceDisconnected is never called, unlike
     * with the real client.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    /**
     * Makes up details for every requested id, while the real client leaves out unknown products.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /**
     * The flow starts. The user pays only for a product a test bought (addTestPurchase): the
     * listener hears OK with that purchase; otherwise the user leaves without paying and the
     * listener hears USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        List<Purchase> bought = new ArrayList<>();
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(productId)) {
                    bought.add(purchase);
                }
            }
        }
        if (!bought.isEmpty()) {
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), bought));
        } else {
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null));
        }
        // Returns OK even when the client is not ready, while the real client then returns
        // SERVICE_DISCONNECTED.
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (purchases) {
            if (ProductType.INAPP.equals(params.productType)) {
                owned.addAll(purchases);
            }
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult billingResult;
        synchronized (purchases) {
            Purchase purchase = findPurchase(params.purchaseToken);
            if (purchase == null) {
                billingResult = result(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token.");
            } else {
                purchase.acknowledged = true;
                billingResult = result(BillingResponseCode.OK, "");
            }
        }
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(billingResult));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult billingResult;
        synchronized (purchases) {
            Purchase purchase = findPurchase(params.purchaseToken);
            if (purchase == null) {
                billingResult = result(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token.");
            } else {
                purchases.remove(purchase);
                billingResult = result(BillingResponseCode.OK, "");
            }
        }
        mainHandler.post(() -> responseListener.onConsumeResponse(billingResult, params.purchaseToken));
    }
}
