/*
 * Robolectric tests of the paid and ad-backed parts: the remove-ads screen when the store offers
 * nothing, PurchaseVerifier's signature check, and the link from About to the terms. They also
 * cover how ad slots behave when every ad load ends in no fill, as the ad classes on this test
 * classpath arrange. Those failures arrive through a post to the main looper. So the tests settle
 * before reading the views the failures hide.
 */
package com.valsalix.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.valsalix.screenrecorder.ads.PurchaseVerifier;
import com.valsalix.screenrecorder.ui.AboutActivity;
import com.valsalix.screenrecorder.ui.DialogResultActivity;
import com.valsalix.screenrecorder.ui.RemoveAdsActivity;
import com.valsalix.screenrecorder.ui.TermsConditionsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import app.ads.AdManager;

/** Jobs 21 to 23: remove ads, the ad slots, About and Terms. */
public class StoreAndAdsTest extends AppTestSupport {

    @Test
    public void removeAdsWaitsForTheStoreAndStaysUnpaid() throws Exception {
        RemoveAdsActivity screen = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        // Gives the store connection time to answer; with no products the status text stays
        // visible and no plan rows are added.
        settle(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_status).getVisibility());
        assertEquals(0, ((android.view.ViewGroup) screen.findViewById(R.id.ll_plans)).getChildCount());
        // Restore must not grant premium when the store returns nothing.
        screen.findViewById(R.id.btn_restore).performClick();
        settle(200);
        assertFalse(App.refreshPremium());
    }

    @Test
    public void purchasesAreRefusedWithoutTheStoreKeyAndCheckedForRealWithOne() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit RSA pair signs a sample purchase JSON with SHA1withRSA, the scheme
        // verifyPurchase accepts in the second assertion.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String data = "{\"productId\":\"one_month\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        // Both the signature and the key go in as Base64.DEFAULT text, which breaks long output
        // into lines.
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        // getEncoded gives the X.509 form of the public key, so this is the key encoding
        // verifyPurchase is shown to read.
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
        // The built-in PUBLIC_KEY did not make this signature, so the purchase must be refused.
        assertFalse(PurchaseVerifier.verifyPurchase(PurchaseVerifier.PUBLIC_KEY, data, signature));
        assertTrue(PurchaseVerifier.verifyPurchase(key, data, signature));
        // Changing one product id in the signed data must break the check, so the data itself is
        // verified and not only the key.
        assertFalse(PurchaseVerifier.verifyPurchase(key, data.replace("one_month", "one_year"), signature));
    }

    @Test
    public void adSlotsWithNoFillHideAndInterstitialsFallThrough() throws Exception {
        Intent intent = new Intent(app, DialogResultActivity.class).putExtra("path", "/none.mp4");
        DialogResultActivity popup = Robolectric.buildActivity(DialogResultActivity.class, intent).setup().get();
        // The no-fill failures are posted to the main looper, so the shimmer and the container
        // only hide once it has run.
        settle(300);
        assertEquals(View.GONE, popup.findViewById(R.id.native_shimmer).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.native_ad_container).getVisibility());
        // The interstitial load also ends in no fill, leaving nothing loaded.
        AdManager.getInstance().loadInterstitialAd(app, "unit");
        settle(100);
        assertFalse(AdManager.getInstance().isInterstitialLoaded());
        // A one-element array lets the lambda record the call, since a captured local must be
        // effectively final.
        boolean[] closed = {false};
        // With no interstitial loaded, the close callback must run at once, before
        // showInterstitialAd returns.
        AdManager.getInstance().showInterstitialAd(popup, () -> closed[0] = true);
        assertTrue(closed[0]);
    }

    @Test
    public void premiumUsersGetNoAdSlot() throws Exception {
        // There is no settle here: with the premium flag set, the banner slot is already hidden
        // when the screen is built.
        App.isPremium = true;
        Intent intent = new Intent(app, DialogResultActivity.class).putExtra("path", "/none.mp4");
        DialogResultActivity popup = Robolectric.buildActivity(DialogResultActivity.class, intent).setup().get();
        assertEquals(View.GONE, popup.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void aboutOpensTheTerms() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.tv_terms).performClick();
        // Only the intent is checked here; it is then used to build the terms screen directly.
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(TermsConditionsActivity.class.getName(), terms.getComponent().getClassName());
        TermsConditionsActivity screen = Robolectric.buildActivity(TermsConditionsActivity.class, terms).setup().get();
        // The terms screen must show a phrase from its body text.
        assertTrue(visibleText(screen.getWindow().getDecorView()).contains("records your screen"));
    }
}
