/*
 * Runs in-app billing for premium and writes the result into the shared PremiumStore flag.
 * getInstance builds one instance on the application context, and its constructor opens the
 * billing connection; only a successful setup triggers the product-details and owned-purchase
 * queries. Both the purchase-update listener and the purchase query feed processPurchases. It sets
 * premium true when a completed purchase includes a known product id, acknowledging it if needed,
 * and false otherwise. purchasePremium picks a product id from remote config, and
 * launchBillingFlow needs the details cache filled by the earlier query.
 */
package app.premium;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PremiumHelper {
    private static PremiumHelper instance = null;
    private final PremiumStore premiumStore;
    private final BillingClient billingClient;
    /**
     * Known premium product ids, used both to request product details and to recognise owned
     * purchases in processPurchases.
     */
    private final List<String> premiumSkus = new ArrayList<>(Arrays.asList("premium", "premium_sub", "premium_ultra"));
    /**
     * Product id to details cache, refilled on each successful details response; launchBillingFlow
     * refuses to start while it is empty.
     */
    private final HashMap<String, ProductDetails> productDetailsMap = new HashMap<>();
    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    private PremiumHelper(Context context) {

        crashlytics.log("Initializing PremiumIab...");

        premiumStore = PremiumStore.getInstance(context);
        // Every purchase result from a billing flow reaches onPurchasesUpdated through this
        // listener.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases()
                .build();
        if (!billingClient.isReady()) {
            crashlytics.log("BillingClient: Start connection...");
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    crashlytics.log("onBillingSetupFinished: " + responseCode + " " + debugMessage);
                    // On any other code neither query runs, so the cache stays empty and the
                    // stored premium flag keeps its previous value.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        queryProductDetails();
                        queryPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    crashlytics.log("onBillingServiceDisconnected");
                }
            });
        }
    }

    public static PremiumHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the long-lived billing client does not hold on to
            // an activity.
            instance = new PremiumHelper(context.getApplicationContext());
        }
        return instance;
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        crashlytics.log("onPurchasesUpdated: " + responseCode + " " + debugMessage);
        // Only OK processes purchases; the other listed codes are logged, and codes not listed
        // fall through with just the earlier log line.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // The list can be null here; processPurchases returns early in that case without
                // touching the flag.
                processPurchases(purchases);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                crashlytics.log("onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                crashlytics.log("onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                crashlytics.log("onPurchasesUpdated: BillingResponseCode.DEVELOPER_ERROR.");
                break;
        }
    }

    // Consumes only the first returned purchase, then clears the premium flag.
    private void consumeItem(ConsumeResponseListener consumeResponseListener, BillingResult billingResult,
                             List purchaseHistoryRecordList) {
        Iterator iterator = purchaseHistoryRecordList.iterator();
        if (iterator.hasNext()) {
            // The list holds Purchase objects from queryPurchasesAsync despite the parameter name,
            // so this cast holds.
            Purchase purchase = (Purchase) iterator.next();
            crashlytics.log("Consuming " + purchase.getProducts());
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            // The consume result goes to the caller's listener, not to this class.
            billingClient.consumeAsync(consumeParams, consumeResponseListener);
        }
        premiumStore.setPremium(false);
    }

    /**
     * The acknowledgement result is only logged; nothing is retried from here.
     */
    private void onAcknowledged(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        crashlytics.log("acknowledgePurchase: " + responseCode + " " + debugMessage);
    }

    private void onProductDetailsResponse(BillingResult billingResult,
                                          List productDetailsList) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Cleared only on OK, so a failed response leaves the previous cache in place.
            productDetailsMap.clear();

            for (Object productDetailsObj : productDetailsList) {
                ProductDetails productDetails = (ProductDetails) productDetailsObj;
                // Keyed by product id, which must match the id purchasePremium asks for; for
                // example, asking for premium_sub needs an entry under exactly that id.
                productDetailsMap.put(productDetails.getProductId(), productDetails);
            }
        }

        crashlytics.log("onProductDetailsResponse: " + responseCode + " " + debugMessage);
    }

    private void onQueryPurchasesResponse(BillingResult billingResult,
                                          List purchasesList) {
        // The result code is not checked; the list goes straight to processPurchases, which stores
        // premium false when no owned premium product is found.
        processPurchases(purchasesList);
    }

    private void launchBillingFlow(Activity activity, String productId) {
        // Needs both a connected client and loaded details; if either is missing, an exception is
        // logged and a retry toast is shown, and no purchase starts.
        if (!billingClient.isReady() || productDetailsMap.isEmpty()) {
            String message = "Not ready to start purchase flow! isReady: "
                    + (billingClient.isReady() ? "true" : "false") + " | products empty: "
                    + (productDetailsMap.isEmpty() ? "true" : "false");

            crashlytics.recordException(new RuntimeException(message));

            Toast.makeText(activity, "Please try again.", Toast.LENGTH_LONG).show();
            return;
        }

        ProductDetails productDetails = productDetailsMap.get(productId);
        // An id missing from the cache stops here, for example when the details query returned
        // only some of the products; the cache contents are logged first.
        if (productDetails == null) {
            String error = "productDetails was null.";
            crashlytics.log(productDetailsMap.toString());
            crashlytics.recordException(new NullPointerException(error));
            Toast.makeText(activity, "Please try again.", Toast.LENGTH_LONG).show();
            return;
        }

        // Exactly one product goes into the flow, built from its cached details.
        BillingFlowParams.ProductDetailsParams productDetailsParamsList =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build();

        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(ImmutableList.of(productDetailsParamsList))
                        .build();

        // Returns as soon as the flow is launched; the purchase outcome arrives later in
        // onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        crashlytics.log("launchBillingFlow: " + responseCode + " - " + debugMessage);

        // A non-OK launch result becomes an unchecked exception thrown back to purchasePremium's
        // caller.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            throw new RuntimeException("Bad BillingClient response code: " + responseCode);
        }
    }

    private void processPurchases(List<Purchase> purchases) {
        if (purchases == null) {
            crashlytics.log("processPurchases: with no purchases");
            return;
        }
        crashlytics.log("processPurchases: num " + purchases.size());

        // Records whether any completed purchase matched, so the flag is cleared only after the
        // whole list has been checked.
        boolean foundPremium = false;
        for (Purchase purchase : purchases) {
            // Pending and other incomplete purchases are skipped and never count as premium.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                crashlytics.log("processPurchases: purchase not completed, state "
                        + purchase.getPurchaseState());
                continue;
            }
            // A purchase can list several products; any one found in premiumSkus makes the user
            // premium.
            for (String sku : purchase.getProducts()) {
                if (premiumSkus.contains(sku)) {
                    premiumStore.setPremium(true);
                    foundPremium = true;
                    // Unacknowledged purchases are acknowledged with their token, and the result
                    // only reaches onAcknowledged for logging.
                    if (!purchase.isAcknowledged()) {
                        crashlytics.log("acknowledgePurchase");

                        AcknowledgePurchaseParams params =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        billingClient.acknowledgePurchase(params, this::onAcknowledged);
                    }
                }
            }
        }

        // Example: an empty list, or one holding only a pending premium purchase, ends here and
        // stores premium false.
        if (!foundPremium) {
            premiumStore.setPremium(false);
        }
    }

    private void queryProductDetails() {
        crashlytics.log("queryProductDetails");

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Each id is requested as a one-time INAPP product, and the answer arrives in
        // onProductDetailsResponse.
        for (String sku : premiumSkus) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(params, this::onProductDetailsResponse);
    }

    private void queryPurchases() {
        // Readiness is only logged here; the query is sent either way.
        if (!billingClient.isReady()) {
            String error = "queryPurchases: BillingClient is not ready";
            crashlytics.log(error);
        }

        crashlytics.log("queryPurchases: INAPPS");

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // Results go to onQueryPurchasesResponse, which passes them to processPurchases.
        billingClient.queryPurchasesAsync(params, this::onQueryPurchasesResponse);

    }

    /**
     * Queries owned one-time purchases and hands them to consumeItem; the caller's listener
     * receives the consume result.
     */
    public void consumePurchases(ConsumeResponseListener consumeResponseListener) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(params,
                (billingResult, purchaseHistoryRecordList) -> consumeItem(consumeResponseListener,
                        billingResult,
                        purchaseHistoryRecordList));
    }

    public void purchasePremium(Activity activity) {
        String productId = "";

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The remote value is used only when it is non-empty and in premiumSkus. Example:
        // premium_ultra is used as it is, while gold falls back to premium.
        String premiumProductId = remoteConfig.getString("config_premium_sku");
        if (!premiumProductId.isEmpty() && premiumSkus.contains(premiumProductId)) {
            productId = premiumProductId;
            crashlytics.log("Attempting with product " + productId);
        } else {
            crashlytics.log("Failed. Now attempting with default product.");

            productId = "premium";
        }
        // Failures inside launchBillingFlow show a toast, except a non-OK launch code, which
        // throws.
        launchBillingFlow(activity, productId);
    }
}
