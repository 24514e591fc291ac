/*
 * Shows the remove-ads plans the store reports and turns a purchase into premium status. onCreate
 * finds the views and then creates the BillingManager with this activity as both context and
 * listener. Each product the manager reports becomes one tappable row, and a tap starts the
 * purchase flow for that product. A finished purchase and a verified restored purchase both end in
 * savePurchase, which records the purchase, announces it and closes the screen. Callbacks are
 * moved onto the UI thread with runOnUiThread before they touch views or start the save.
 */
package com.valsalix.screenrecorder.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.valsalix.screenrecorder.App;
import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.ads.BillingManager;
import com.valsalix.screenrecorder.ads.ProductType;
import com.valsalix.screenrecorder.ads.PurchaseVerifier;

import java.util.List;

import app.prefs.PurchasePrefs;
import events.AppEvent;
import events.AppEventType;
import events.EventBus;

/**
 * Lists the remove-ads subscriptions that the store offers, starts the purchase of the chosen one
 * and restores owned ones. A verified purchase makes the user premium.
 */
public class RemoveAdsActivity extends AppCompatActivity implements BillingManager.BillingListener {
    private BillingManager billingManager;
    private LinearLayout plansLayout;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        plansLayout = findViewById(R.id.ll_plans);
        statusText = findViewById(R.id.tv_status);
        // The lambda reads billingManager when the button is clicked, not when the listener is
        // set, so creating the manager on the next line is enough.
        findViewById(R.id.btn_restore).setOnClickListener(v -> billingManager.queryOwnedSubscriptions());
        // Created last, so the views that the billing callbacks use are already found when it is
        // created.
        billingManager = new BillingManager(this, this);
    }

    @Override
    public void onSkuDetailsLoaded(SkuDetails skuDetails, ProductType type) {
        runOnUiThread(() -> {
            // The status text goes away as soon as the first product arrives; each later call only
            // appends another row.
            statusText.setVisibility(View.GONE);
            View row = LayoutInflater.from(this).inflate(R.layout.item_plan, plansLayout, false);
            ((TextView) row.findViewById(R.id.tv_plan_title)).setText(skuDetails.getTitle());
            ((TextView) row.findViewById(R.id.tv_plan_price)).setText(skuDetails.getPrice());
            // The lambda captures this product's sku and type, so each row buys its own plan.
            row.setOnClickListener(v -> billingManager.launchPurchaseFlow(skuDetails.getSku(), type));
            plansLayout.addView(row);
        });
    }

    @Override
    public void onPurchased(Purchase purchase) {
        runOnUiThread(() -> savePurchase(purchase));
    }

    @Override
    public void onPurchasesRestored(ProductType productType, List<Purchase> purchaseList) {
        runOnUiThread(() -> {
            // Only the first purchase whose signature checks out is saved, and the return skips
            // the toast; an empty list or one with no valid signature shows "nothing to restore".
            for (Purchase purchase : purchaseList) {
                if (PurchaseVerifier.verifyPurchase(PurchaseVerifier.PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature())) {
                    savePurchase(purchase);
                    return;
                }
            }
            Toast.makeText(this, R.string.nothing_to_restore, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Writes active, not expired and the purchase time as a string of its millisecond value, then
     * refreshes premium and posts the event, so both come after the prefs hold the purchase.
     * finish then leads to onDestroy, which closes the billing connection.
     */
    private void savePurchase(Purchase purchase) {
        PurchasePrefs prefs = PurchasePrefs.getInstance(this);
        prefs.setActive(true);
        prefs.setExpired(false);
        prefs.setTime(String.valueOf(purchase.getPurchaseTime()));
        App.refreshPremium();
        EventBus.getInstance().post(new AppEvent(AppEventType.APP_PURCHASED_COMPLETED, null));
        Toast.makeText(this, R.string.purchase_thanks, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        // billingManager is still null if onCreate stopped before it was created.
        if (billingManager != null) {
            billingManager.endConnection();
        }
        super.onDestroy();
    }
}
