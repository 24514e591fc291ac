/*
 * Wraps a Play Billing client for subscription purchases. The constructor builds the client with a
 * purchase listener and starts a connection. A successful setup sets isConnected and queries
 * details for the subscription ids, handing each result to the BillingListener.
 * acknowledgePurchase and queryOwnedSubscriptions go through runWhenConnected, so they act only
 * while isConnected is true. launchPurchaseFlow instead checks billingClient.isReady.
 * endConnection releases the client and sets it to null, so the manager is not reused afterwards.
 */
package com.valsalix.screenrecorder.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

public class BillingManager {
    private String tag = BillingManager.class.getSimpleName();
    private BillingClient billingClient;
    /**
     * Set only by the setup callback on an OK result and cleared on service disconnect; the
     * constructor's isReady check does not touch it.
     */
    boolean isConnected = false;
    private BillingListener listener;
    private Context context;

    public BillingManager(Context context, BillingListener listener) {
        this.context = context;
        this.listener = listener;
        // The client is built on the application context; the context passed in is kept separately
        // for launchBillingFlow.
        billingClient = BillingClient.newBuilder(context.getApplicationContext()).
                enablePendingPurchases().
                setListener(createPurchasesListener()).
                build();

        if (!billingClient.isReady()) {
            Log.d(tag, "BillingClient: Start connection...");
            startConnection();
        }
    }

    /*
     * Runs the code only while connected to the billing service.
     * Otherwise a new connection is started and the code is not run.
     */
    private void runWhenConnected(Runnable runnable) {
        if (isConnected) {
            runnable.run();
        } else {
            // If not connected, try to connect.
            startConnection();
        }
    }

    private PurchasesUpdatedListener createPurchasesListener(){
        return (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases);
    }

    /**
     * The purchase JSON is checked against its signature with PurchaseVerifier and the key it
     * holds.
     */
    private boolean isPurchaseVerified(Purchase purchase) {
        return PurchaseVerifier.verifyPurchase(
                PurchaseVerifier.PUBLIC_KEY,
                purchase.getOriginalJson(),
                purchase.getSignature());
    }

    /**
     * Only an OK result with a non-null list is processed. A purchase is acknowledged only when
     * purchase.getSkus() contains one of the three subscription ids; the in-app id is not matched here.
     */
    private void onPurchasesUpdated(BillingResult billingResult,List purchasesList) {
        final int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchasesList != null) {
            // Process the result.
            for (Purchase purchase : (List<Purchase>)purchasesList) {
                if (purchase.getSkus().contains("one_month") || purchase.getSkus().contains("three_months") || purchase.getSkus().contains("one_year")) {
                    acknowledgePurchase(purchase);
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(tag, "user cancelled");
        } else if (responseCode == -1) {
            Log.d(tag, "service disconnected");
            startConnection();
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.d(tag, "ITEM_ALREADY_OWNED" + responseCode);
        } else {
            Log.d(tag, "Other code" + responseCode);
        }
    }

    private void startConnection(){
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                final int responseCode = billingResult.getResponseCode();
                Log.d(tag, "onBillingSetupFinished: " + billingResult.getResponseCode());
                // A non-OK setup leaves isConnected false and is not retried here; the next
                // runWhenConnected call starts another attempt.
                if(responseCode == BillingClient.BillingResponseCode.OK){
                    isConnected = true;
                    //Retrieving list of available subs
                    querySubscriptionDetails();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(tag, "onBillingServiceDisconnected: ");
                isConnected = false;
            }
        });
    }

    /**
     * Only purchases in the PURCHASED state whose signature verifies are acknowledged; pending or
     * unverified ones are ignored. The listener's onPurchased is called right after the
     * acknowledge request is sent, without waiting for its result, and a non-OK acknowledgment
     * produces no log.
     */
    public void acknowledgePurchase(Purchase purchase) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if(isPurchaseVerified(purchase)) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult acknowledgePurchaseResponseResult) {
                                if (acknowledgePurchaseResponseResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                                    Log.d("purchase", "Purchase Acknowledged");
                                }
                            }
                        });
                        if (listener != null)
                            listener.onPurchased(purchase);
                    }
                }
            }
        });
    }

    public void endConnection(){
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            // The client is nulled only when it was ready; a client that is not ready is left in
            // place.
            billingClient = null;
        }
    }

    /*
     * Query Google Play Billing for existing subscriptions.
     */
    public void queryOwnedSubscriptions() {
        runWhenConnected(new Runnable() {
            // The listener hears about restored subscriptions only for an OK result with a
            // non-empty list; otherwise nothing is reported.
            private void onSubsRestored(BillingResult billingResult, List purchasesList){
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchasesList == null || purchasesList.isEmpty()){
                    return ;
                }
                if (listener != null)
                    listener.onPurchasesRestored(ProductType.SUBS,purchasesList);
            }
            @Override
            public void run() {
                // When subscriptions are reported unsupported, the query is skipped and nothing is
                // reported.
                if(isSubscriptionSupported()){
                    billingClient.queryPurchasesAsync("subs", (billingResult, purchasesList) -> {
                        onSubsRestored(billingResult, purchasesList);
                    });
                }
            }
        });
    }

    public void querySubscriptionDetails() {
        // Get subscriptions
        Map<String, SkuDetails> subscriptionsDetails = new HashMap<>();
        // All three ids in ProductIds.SUBS_SKUS are requested in one query.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(ProductIds.SUBS_SKUS)
                .build();
        // Unlike the other queries, this one does not check isConnected before using the client.
        billingClient.querySkuDetailsAsync(params,new SkuDetailsResponseListener(){
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        subscriptionsDetails.put(skuDetails.getSku(), skuDetails);
                        if (listener != null)
                            listener.onSkuDetailsLoaded(skuDetails, ProductType.SUBS);
                    }
                }
            }
        });
    }

    /**
     * The client is asked synchronously, and only an OK response counts as supported.
     */
    public boolean isSubscriptionSupported() {
        return billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode()
                == BillingClient.BillingResponseCode.OK;
    }

    public interface BillingListener {
        void onSkuDetailsLoaded(SkuDetails skuDetails, ProductType type);
        void onPurchased(Purchase purchase);
        void onPurchasesRestored(ProductType productType, List<Purchase> purchaseList);
    }

    public void launchPurchaseFlow(String productId, ProductType productType) {
        // When billingClient.isReady() is false, the call does nothing and nothing is reported.
        if (billingClient.isReady()) {
            List<String> skuList = new ArrayList<>();
            skuList.add(productId);
            // NONE matches neither branch, so params is still null when the query is made.
            SkuDetailsParams params = null;
            if(productType.equals(ProductType.INAPP)){
                params = SkuDetailsParams.newBuilder()
                        .setType(BillingClient.SkuType.INAPP).setSkusList(skuList)
                        .build();
            }
            else if(productType.equals(ProductType.SUBS)) {
                params = SkuDetailsParams.newBuilder()
                        .setType(BillingClient.SkuType.SUBS).setSkusList(skuList)
                        .build();
            }

            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            // Only the three subscription ids start a billing flow; an INAPP
                            // request such as remove_ads can return details but launches nothing.
                            if (skuDetails.getSku().equals("one_month") || skuDetails.getSku().equals("three_months") || skuDetails.getSku().equals("one_year")) {
                                BillingFlowParams billingFlowParams =
                                        BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails)
                                                .build();
                                // The cast requires that the context given to the constructor is
                                // an Activity.
                                billingClient.launchBillingFlow((Activity) context, billingFlowParams);
                            }
                        }
                    }
                }
            });
        }
    }
}
