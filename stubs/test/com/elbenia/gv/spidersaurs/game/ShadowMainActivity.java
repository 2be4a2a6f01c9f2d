package com.elbenia.gv.spidersaurs.game;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine: receives MainActivity's seven native callbacks, keeps each call
 * (its name, then its arguments) in the order they came, and logs it. Registering it also makes
 * MainActivity's System.loadLibrary calls no-ops, so no native library is needed.
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowNativeActivity {
    public static final List<Object[]> calls = new ArrayList<>();

    private static void receive(Object... call) {
        calls.add(call);
        Log.i("NativeEngine", Arrays.deepToString(call));
    }

    @Implementation
    public static void AuthErrorReceived(String provider) {
        receive("AuthErrorReceived", provider);
    }

    @Implementation
    public static void AuthFinished(String provider, String authorizationURL) {
        receive("AuthFinished", provider, authorizationURL);
    }

    @Implementation
    public static void DoBillingProductPurchaseFinished(int responseCode, MainActivity.wfCRBillingPurchased productPurchased) {
        receive("DoBillingProductPurchaseFinished", responseCode, productPurchased);
    }

    @Implementation
    public static void GetBillingProductsFinished(int responseCode, MainActivity.wfCRBillingProductDetails[] products) {
        receive("GetBillingProductsFinished", responseCode, products);
    }

    @Implementation
    public static void RefreshRateChanged(int refreshRate) {
        receive("RefreshRateChanged", refreshRate);
    }

    @Implementation
    public static void TokenRequestErrorReceived(String provider) {
        receive("TokenRequestErrorReceived", provider);
    }

    @Implementation
    public static void TokenRequestFinished(String provider, String refreshToken) {
        receive("TokenRequestFinished", provider, refreshToken);
    }
}
