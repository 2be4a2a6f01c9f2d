/*
 * Hosts the game's native code in a full-screen NativeActivity and gives that code Java services:
 * device and locale details, storage and expansion-file paths, haptics, wake locks, blocking alert
 * dialogs, gamepad discovery, OAuth sign-in and Play subscription billing. Native code calls the
 * public methods, and asynchronous results come back through the static native callbacks. Billing
 * runs as a chain: startGetBillingProducts connects the client, then owned purchases are queried,
 * then product details, and GetBillingProductsFinished gets the merged result. Sign-in must finish
 * (onActivityResult stores authState) before doCRTokenRequest can exchange the code.
 * CheckForJoystick fills per-slot axis and button tables that the getGamepad* accessors return by
 * slot.
 */
package com.elbenia.gv.spidersaurs.game;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.Preconditions;
import net.openid.appauth.TokenResponse;

import org.fmod.FMOD;

/*
Main native activity.
 */
public class MainActivity extends NativeActivity
{
    // FMOD Studio
    static
    {
        // Runs once when the class is initialized, before any instance exists, so both FMOD
        // libraries are loaded before onCreate calls FMOD.init.
        System.loadLibrary("fmod");
        System.loadLibrary("fmodstudio");
    }

    /**
     * Request code passed to startActivityForResult by doCRAuthentication; onActivityResult
     * ignores results carrying any other code.
     */
    private static final Integer RC_AUTH = 5;

    /**
     * The order of this table fixes the order of key codes in each gamepadButtonIndices entry, so
     * native code that reads those arrays by position depends on it staying the same.
     */
    static int[] gamepadButtonMapping = {
        KeyEvent.KEYCODE_BUTTON_1,
        KeyEvent.KEYCODE_BUTTON_2,
        KeyEvent.KEYCODE_BUTTON_3,
        KeyEvent.KEYCODE_BUTTON_4,
        KeyEvent.KEYCODE_BUTTON_5,
        KeyEvent.KEYCODE_BUTTON_6,
        KeyEvent.KEYCODE_BUTTON_7,
        KeyEvent.KEYCODE_BUTTON_8,
        KeyEvent.KEYCODE_BUTTON_9,
        KeyEvent.KEYCODE_BUTTON_10,
        KeyEvent.KEYCODE_BUTTON_11,
        KeyEvent.KEYCODE_BUTTON_12,
        KeyEvent.KEYCODE_BUTTON_13,
        KeyEvent.KEYCODE_BUTTON_14,
        KeyEvent.KEYCODE_BUTTON_15,
        KeyEvent.KEYCODE_BUTTON_16,
        KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_BUTTON_B,
        KeyEvent.KEYCODE_BUTTON_C,
        KeyEvent.KEYCODE_BUTTON_X,
        KeyEvent.KEYCODE_BUTTON_Y,
        KeyEvent.KEYCODE_BUTTON_Z,
        KeyEvent.KEYCODE_BUTTON_L1,
        KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_BUTTON_R1,
        KeyEvent.KEYCODE_BUTTON_R2,
        KeyEvent.KEYCODE_BUTTON_START,
        KeyEvent.KEYCODE_BUTTON_SELECT,
        KeyEvent.KEYCODE_BUTTON_MODE,
        KeyEvent.KEYCODE_HOME,
        KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_DPAD_CENTER
    };

    /**
     * Indexed by the type argument of triggerHaptic: 0 to 2 give a key press, 3 confirm, 4 and 5
     * reject, 6 a context click; seven entries make 6 the highest valid type.
     */
    static int[] HapticFeedbackTypes = {
            HapticFeedbackConstants.KEYBOARD_PRESS,
            HapticFeedbackConstants.KEYBOARD_PRESS,
            HapticFeedbackConstants.KEYBOARD_PRESS,
            HapticFeedbackConstants.CONFIRM,
            HapticFeedbackConstants.REJECT,
            HapticFeedbackConstants.REJECT,
            HapticFeedbackConstants.CONTEXT_CLICK
    };

    /**
     * Product record passed to native code in an array by GetBillingProductsFinished; its fields
     * are filled in handleGetBillingProductsDetails.
     */
    public static class wfCRBillingProductDetails
    {
        ProductDetails productDetails;

        /**
         * Set only when the product lists at least one subscription offer; otherwise it stays
         * false and the price string stays null.
         */
        boolean availableToPurchase = false;
        /**
         * True when a matching owned purchase carries a non-empty receipt JSON.
         */
        boolean hasReceipt = false;

        String localizedPriceString;
        String productId;
    }

    /**
     * One purchase as reported to native code, from purchase updates or from the owned-purchases
     * query.
     */
    public static class wfCRBillingPurchased
    {
        String[] productIds;
        /**
         * Holds the Play Billing purchase state constant unchanged.
         */
        int purchaseState;
        /**
         * The purchase's original JSON from Play Billing.
         */
        String receipt;
    }

    private Handler mDisplayHandler;
    /**
     * Created and registered in onCreate and unregistered in onDestroy; getRefreshRate reads its
     * current value.
     */
    private wfDisplayListener mDisplayListener;

    /**
     * Tracks the integer refresh rate of whichever display changed and tells native code only when
     * that integer differs from the last one.
     */
    private static class wfDisplayListener implements DisplayManager.DisplayListener
    {
        /**
         * Stays 60 until the first display-change event, since nothing reads the actual rate at
         * registration.
         */
        public int mCurrentRefreshRate = 60;
        public DisplayManager mDisplayManager;

        @Override
        public void onDisplayAdded(int displayId) {}

        @Override
        public void onDisplayChanged(int displayId)
        {
            Display curDisplay = mDisplayManager.getDisplay(displayId);
            // The cast truncates, so a 59.94 Hz panel reports 59 and small drifts within one whole
            // number raise no callback.
            int newRefreshRate = (int)curDisplay.getRefreshRate();

            if (mCurrentRefreshRate != newRefreshRate)
            {
                mCurrentRefreshRate = newRefreshRate;
                Log.d(TAG, "onDisplayChanged with "+mCurrentRefreshRate);
                // Called on the handler given at registration, which is the looper of the thread
                // that ran onCreate.
                RefreshRateChanged(mCurrentRefreshRate);
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {}
    }

    // Implemented in native code
    public static native void AuthErrorReceived(String provider);
    public static native void AuthFinished(String provider, String authorizationURL);
    /**
     * productPurchased is null when launching the flow failed or when an update came back non-OK
     * or with no list.
     */
    public static native void DoBillingProductPurchaseFinished(int responseCode, wfCRBillingPurchased productPurchased);
    /**
     * products is null when billing setup failed; otherwise it is the whole wfProducts list as an
     * array.
     */
    public static native void GetBillingProductsFinished(int responseCode, wfCRBillingProductDetails[] products);
    public static native void RefreshRateChanged(int refreshRate);
    public static native void TokenRequestErrorReceived(String provider);
    public static native void TokenRequestFinished(String provider, String refreshToken);

    /**
     * The isHeld check keeps the lock from being acquired twice; wake locks are reference counted
     * by default, so a second acquire would need a second release.
     */
    public void acquireWakeLock()
    {
        if( m_wakeLock != null && m_wakeLock.isHeld() == false )
            m_wakeLock.acquire();
    }

    /**
     * Starts an OAuth authorization request and returns at once; the answer arrives later in
     * onActivityResult under RC_AUTH.
     */
    public void doCRAuthentication(String providerID, String authEP, String tokenEP, String clientID, String responseType, String redirectURL, String responseMode, String prompt)
    {
        // Clears any earlier state so doCRTokenRequest fails its precondition until a new
        // authorization response has been stored.
        authState = null;

        Log.d(TAG, "doCRAuthentication()" );

        MainActivity curActivity = this;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
                        Uri.parse(authEP), // authorization endpoint
                        Uri.parse(tokenEP)); // token endpoint

                AuthorizationRequest.Builder builderAR = new AuthorizationRequest.Builder(serviceConfig, clientID, responseType, Uri.parse(redirectURL));

                // An empty or null response mode or prompt is passed as null so the parameter is
                // left out of the request.
                if (responseMode != null && !responseMode.isEmpty()) {
                    builderAR.setResponseMode(responseMode);
                } else {
                    builderAR.setResponseMode(null);
                }

                if (prompt != null && !prompt.isEmpty()) {
                    builderAR.setPrompt(prompt);
                } else {
                    builderAR.setPrompt(null);
                }

                // Setting these to null removes the state, nonce and PKCE code verifier that the
                // AppAuth builder would otherwise generate, so the request carries none of them.
                builderAR.setState(null);
                builderAR.setNonce(null);
                builderAR.setCodeVerifier(null);

                AuthorizationRequest authReq = builderAR.build();
                authService = new AuthorizationService(curActivity);
                // Hands the service, the request and this activity's class to the helper singleton
                // before starting WfCustomTabActivity, which is launched for a result under
                // RC_AUTH.
                WfAppAuthHelper.getInstance().setServiceInfo(authService, authReq, curActivity.getClass()/*passing actual class of current activity*/);
                Intent customTabsIntent = new Intent(curActivity, WfCustomTabActivity.class);
                startActivityForResult(customTabsIntent, RC_AUTH);
            }
        });
    }

    /**
     * Exchanges the stored authorization code for tokens; it must follow a successful
     * authorization, and the precondition checks throw NullPointerException otherwise.
     */
    public void doCRTokenRequest(String providerID)
    {

        Preconditions.checkNotNull(authService, "authService is null, invalid to call doCRTokenRequest");
        Preconditions.checkNotNull(authState, "authState is null, invalid to call doCRTokenRequest");
        AuthorizationResponse curAuthResponse = authState.getLastAuthorizationResponse();
        Preconditions.checkNotNull(authState, "authState.getLastAuthorizationResponse() is null, invalid to call doCRTokenRequest");

        authService.performTokenRequest(curAuthResponse.createTokenExchangeRequest(), new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(TokenResponse response, AuthorizationException error) {
                Log.d(TAG, "onTokenRequestCompleted with error: " + (error != null ? error.errorDescription : ""));
                // The token response or error is merged into authState before branching, so later
                // fresh-token calls see the exchanged tokens.
                authState.update(response, error);
                if (error != null) {
                    TokenRequestErrorReceived("Unknown");
                } else {
                    // exchange authorization code for access token
                    authState.performActionWithFreshTokens(authService, new AuthState.AuthStateAction() {
                        @Override
                        public void execute(String accessToken, String idToken, AuthorizationException ex) {
                            if (ex != null) {
                                Log.e(TAG, "Error fetching fresh tokens: " + ex.errorDescription);
                                TokenRequestErrorReceived("Unknown");
                            } else {
                                Log.d(TAG, "performActionWithFreshTokens called");
                                // Native code receives the access token here, in the parameter
                                // named refreshToken.
                                TokenRequestFinished("Unknown", accessToken);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the path cached in onCreate when it exists; otherwise it asks for the external files
     * directory each call without caching it, and returns null when storage is unavailable.
     */
    public String getDataDirectory()
    {
        if( m_externalPath == null )
        {
            Log.d( "DataDirectory", "Is Null" );

            File externalDirectory = MainActivity.this.getExternalFilesDir(null);
            if( externalDirectory != null )
            {
                String externalFullPath = externalDirectory.toString();
                Log.d( TAG, "DataDirectory: " + externalFullPath);

                return externalFullPath;
            }

            Log.d(TAG, "DataDirectory: Invalid!" );
            return null;
        }
        else
        {
            Log.d(TAG, "DataDirectory: exists?" );

            return m_externalPath;
        }
    }

    public String getDeviceModel()
    {
        return Build.MODEL;
    }

    /**
     * Returns the user-set device name from global settings, or null when the setting is missing
     * or reading it throws.
     */
    public String getDeviceName()
    {
        ContentResolver cr = getContentResolver();
        String deviceName = null;
        try
        {
            deviceName = Settings.Global.getString(cr, "device_name");
        }
        catch( Exception ex )
        {

        }

        return deviceName;
    }

    /**
     * Locale.toString gives forms like "en_US"; a locale with an empty language but a country,
     * such as "_US", starts with an underscore and is replaced by "en".
     */
    public String getDeviceLanguage()
    {
        Locale l = Locale.getDefault();
        String lang = l.toString();

        if (lang.startsWith("_"))
            lang = "en";

        Log.i("LANGUAGE", "Returning locale: " + lang);

        return lang;
    }

    public String getDeviceOS()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Parses the hex android_id as an unsigned 64-bit value, so "1f" gives 31 and sixteen f digits
     * give -1 as a signed long; a null or non-hex id leaves the result 0.
     */
    public long getUniqueId() {
        ContentResolver cr = getContentResolver();
        long id = 0;
        try {
            String res = Settings.Secure.getString(cr, "android_id");
            id = Long.parseUnsignedLong(res, 16);
        } catch (Exception ex) { }

        return id;
    }

    /**
     * Builds an expansion file name from type, version and package, e.g. main with version 12 in
     * package com.example.app gives "main.12.com.example.app.obb".
     */
    public String getExpansionAPKFileName(Context c, boolean main, long fileVersion)
    {
        String packageName = c.getPackageName();
        return (main ? "main." : "patch.") + fileVersion + "." + packageName + ".obb";
    }

    public String getOBBPath()
    {
        // Falls back to version 1 when the package lookup fails, so a path is still built.
        long mainFileVersion = 1;
        try
        {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            mainFileVersion = packageInfo.getLongVersionCode();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        String mainFileName = getExpansionAPKFileName(this, true /* i.e. it's a main file */, mainFileVersion);

        File obbDir = getObbDir();

        final String obbFilePath = obbDir + File.separator + mainFileName;
        Log.d(TAG, "NCT_OBB: " + obbFilePath);
        // Existence is only logged; the path is returned whether or not the file is there.
        Log.d(TAG, "NCT_OBB: fileexists: " + new File(obbFilePath).exists());

        return obbFilePath;
    }

    /**
     * Reports 60 until a display-change event has been seen, and also when the listener was never
     * created.
     */
    public int getRefreshRate()
    {
        if (mDisplayListener != null)
            return mDisplayListener.mCurrentRefreshRate;

        return 60;
    }

    /**
     * Rescans input devices first so the answer reflects devices attached right now; ids of 4 or
     * more return false.
     */
    public boolean hasJoystick( int id )
    {
        CheckForJoystick();
        return id < NUM_JOYSTICKS && hasJoystick[id];
    }

    /**
     * startActivity throws ActivityNotFoundException when no installed app can open the URL.
     */
    public void launchExternalURL(String url)
    {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * Needs both a large-or-bigger screen layout and a diagonal of at least 7 inches; any
     * exception yields false.
     */
    public boolean mightBeTablet()
    {
        try
        {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;
            // Pixels divided by dots per inch gives inches, e.g. 1600 by 2560 pixels at 320 dpi on
            // both axes is 5 by 8 inches, a diagonal near 9.43.
            float widthDp = widthPixels / metrics.xdpi;
            float heightDp = heightPixels / metrics.ydpi;
            double screenInches = Math.sqrt((widthDp * widthDp) + (heightDp * heightDp));
            int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE && screenInches >= 7.0)
                return true;
        }
        catch( Exception ex )
        {
            Log.d(TAG, "mightBeTablet threw an exception" + ex.toString());
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.d(TAG, "onActivityResult called w/ "+requestCode+", "+resultCode+", "+intent);

        // A null intent, as when the flow returns no data, reports neither success nor error to
        // native code.
        if (requestCode == RC_AUTH) {
            if( intent != null )
            {
                AuthorizationResponse resp = AuthorizationResponse.fromIntent(intent);
                AuthorizationException ex = AuthorizationException.fromIntent(intent);
                if (resp != null) {
                    Uri returnUrl = intent.getData();
                    Log.d(TAG, "Authorization successfull!");

                    // This stored state is what doCRTokenRequest later reads its authorization
                    // response from.
                    authState = new AuthState(resp, ex);
                    AuthFinished("Unknown", returnUrl != null ? returnUrl.toString() : null);
                } else {
                    // authorization failed, check ex for more details
                    Log.d(TAG,"Authorization Failed with " + (ex != null ? ex.error : "") + " / " + (ex != null ? ex.errorDescription : ""));
                    AuthErrorReceived("Unknown");
                }
            }
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Records only whether the launch intent carried a data URI; getHasLaunchURL returns this
        // flag.
        if( getIntent() != null && getIntent().getData() != null )
            m_hasLaunchUrl = true;

        FMOD.init(this);

        // Throws when the external files directory is unavailable, since requireNonNull rejects a
        // null directory.
        m_externalPath = Objects.requireNonNull(this.getExternalFilesDir(null)).getAbsolutePath();

        final int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility( uiOptions );

        // Fetched once here and reused by getAssetManager; onDestroy closes it and clears the
        // field.
        if( m_assetManager == null )
            m_assetManager = getAssets();

        AudioManager manager = (AudioManager)getSystemService( AUDIO_SERVICE );
        // Sampled once at creation, so getNativeMusicPlaying reports whether other music was
        // playing at launch, not later.
        m_nativeMusicPlaying = manager.isMusicActive();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is created before acquireWakeLock runs, so the first acquire happens here;
        // FLAG_KEEP_SCREEN_ON below also keeps the screen on while the window is visible.
        m_wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |PowerManager.ON_AFTER_RELEASE, TAG + ":wakeLock");
        acquireWakeLock();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        CheckForJoystick();

        // Uses the looper of the thread running onCreate, so display callbacks arrive on that
        // thread.
        mDisplayHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
        DisplayManager dMgr = this.getSystemService(DisplayManager.class);
        mDisplayListener = new wfDisplayListener();
        mDisplayListener.mDisplayManager = dMgr;
        // Registered after the listener holds its DisplayManager, which onDisplayChanged
        // dereferences.
        dMgr.registerDisplayListener(mDisplayListener, mDisplayHandler);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        FMOD.close();

        // The listener keeps its own DisplayManager reference, which is used here to unregister
        // it.
        if( mDisplayListener != null )
            mDisplayListener.mDisplayManager.unregisterDisplayListener(mDisplayListener);

        if( m_assetManager != null )
        {
            m_assetManager.close();
            // Nulling the field lets getAssetManager fetch a fresh manager if it is asked for one
            // again.
            m_assetManager = null;
        }
    }

    @Override
    public void onPause()
    {
        // Remembers that the lock was held so onResume can take it again; onStop releases it
        // without touching the flag, since onPause always runs first.
        if( m_wakeLock.isHeld() )
        {
            releaseWakeLock();
            m_wasWakeLock = true;
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if( m_wasWakeLock )
        {
            m_wasWakeLock = false;
            acquireWakeLock();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        releaseWakeLock();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );
        // The immersive flags are set again each time focus returns, so the system bars hide again
        // after dialogs or other windows.
        if( hasFocus )
        {
            final int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;

            getWindow().getDecorView().setSystemUiVisibility( uiOptions );
        }
    }

    public void releaseWakeLock()
    {
        if( m_wakeLock != null && m_wakeLock.isHeld() )
            m_wakeLock.release();
    }

    /**
     * Shows a dialog on the UI thread and blocks the calling thread until it is dismissed, so it
     * must be called from another thread; on the UI thread the loop would block the dismiss
     * listener that ends the wait.
     */
    public void showAlertDialog(String titleStr, String msgStr)
    {
        alertIsActive = true;

        MainActivity curActivity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(curActivity);
                builder.setMessage(msgStr).setTitle(titleStr);

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on the UI thread and is the only normal way the waiting loop below
                        // ends.
                        alertIsActive = false;
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        synchronized( this )
        {
            while( alertIsActive )
            {
                try
                {
                    // wait releases this object's monitor and wakes every 2 ms to check the flag;
                    // an interrupt ends the wait as if the dialog were dismissed.
                    wait(2);
                }
                catch (InterruptedException e)
                {
                    alertIsActive = false;
                }
            }
        }
    }

    /**
     * Stores the single product id to query, then either connects, with onBillingSetupFinished
     * continuing the chain, or queries purchases directly.
     */
    public void startGetBillingProducts(String productsIn)
    {
        billingProductId = productsIn;

        createBillingClient();

        if (!startBillingConnection())
        {
            // startBillingConnection returns false when the client is not disconnected or closed,
            // so the setup callback will not fire and the chain is started here.
            handleGetBillingProductsPurchased();
        }
    }

    /**
     * Looks the id up among products already fetched by startGetBillingProducts; a product found
     * there starts the Play purchase sheet.
     */
    public void startGetBillingPurchase(String productId)
    {
        Log.d(TAG, "startGetBillingPurchase");

        ProductDetails productDetails = null;

        for (wfCRBillingProductDetails productDetailsInfo : wfProducts) {
            if (productDetailsInfo.productId.equals(productId)) {
                Log.d(TAG, "startGetBillingPurchase found product");
                productDetails = productDetailsInfo.productDetails;
                break;
            }
        }

        if (productDetails != null) {
            Log.d(TAG, "startGetBillingPurchase try to purchase");
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    List.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(productDetails)
                                    // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                    // for a list of offers that are available to the user
                                    .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                    .build()
                    );

// Launch the billing flow
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
            int responseCode = billingResult.getResponseCode();

            if (responseCode != BillingClient.BillingResponseCode.OK)
            {
                Log.d(TAG, "startGetBillingPurchase launchBillingFlow failed");
                // Only a failed launch is reported here; the outcome of a launched flow arrives
                // through purchasesUpdatedListener.
                DoBillingProductPurchaseFinished(responseCode, null);
            }
        }
    }

    public void triggerHaptic( int type )
    {
        if( type < 0 || type >= HapticFeedbackTypes.length )
        {
            Log.e(TAG, "triggerHaptic given invalid type");
            return;
        }

        final View decorView = getWindow().getDecorView();
        decorView.performHapticFeedback(HapticFeedbackTypes[type]);
    }

    public void triggerHomeScreen()
    {
        // Passing true moves the task to the background even when this activity is not its root,
        // without finishing it.
        moveTaskToBack(true);
    }

    public AssetManager getAssetManager()
    {
        if( m_assetManager == null )
            m_assetManager = getAssets();

        return m_assetManager;
    }

    public boolean getNativeMusicPlaying()
    {
        return m_nativeMusicPlaying;
    }

    public boolean getHasLaunchURL()
    {
        return m_hasLaunchUrl;
    }

    /**
     * Log tag, also used to name the wake lock.
     */
    private static final String TAG = "wfEngineActivity";
    /**
     * Set in onCreate and returned by getDataDirectory.
     */
    private String m_externalPath = null;
    private boolean m_nativeMusicPlaying = false;
    private boolean m_hasLaunchUrl = false;
    private AssetManager m_assetManager = null;
    /**
     * Shared between the thread waiting in showAlertDialog and the UI thread's dismiss listener.
     */
    private boolean alertIsActive = false;

    private static final int NUM_JOYSTICKS = 4;
    /**
     * Per-slot attachment flags for slots 0 to 3, compared with a fresh scan in CheckForJoystick
     * to detect attach and detach.
     */
    private boolean hasJoystick[] = { false, false, false, false };

    /**
     * Input device id per slot, or -1 for an empty slot.
     */
    public int[] joystickIds = { -1, -1, -1, -1 };
    /**
     * Each of these lists holds one entry per slot, padded with nulls on first use, and each entry
     * is filled when a joystick attaches to that slot.
     */
    public ArrayList<int[]> gamepadAxisIndices = new ArrayList<int[]>(NUM_JOYSTICKS);
    public ArrayList<float[]> gamepadAxisMinVals = new ArrayList<float[]>(NUM_JOYSTICKS);
    public ArrayList<float[]> gamepadAxisMaxVals = new ArrayList<float[]>(NUM_JOYSTICKS);
    public ArrayList<int[]> gamepadButtonIndices = new ArrayList<int[]>(NUM_JOYSTICKS);

    /**
     * Set by onPause when it released a held lock, so onResume knows to take it back.
     */
    private boolean m_wasWakeLock = false;
    private PowerManager.WakeLock m_wakeLock = null;

    /**
     * Slots are the first four devices in the found list, by position; only changes in a slot's
     * attached state do any work.
     */
    private void CheckForJoystick()
    {
        InputDevice[] joysticks = this.findJoysticks(); //only do this search once, it isn't all that quick
        boolean hasJoystickNow[] = { false, false, false, false };
        for( int i = 0; i < NUM_JOYSTICKS; ++i )
            hasJoystickNow[i] = joysticks != null && i < joysticks.length && joysticks[i] != null;

        for( int i = 0; i < hasJoystickNow.length; ++i )
        {
            if( !hasJoystick[i] && hasJoystickNow[i] )
            {
                String dumpText = "DeviceInfo #" + i;
                dumpText += "\n";
                hasJoystick[i] = true;
                // On attach the id is recorded and the axis and button tables are built;
                // dumpJoystickInfo runs first because it pads the lists that dumpGamepadButtons
                // sets into.
                joystickIds[i] = joysticks[i].getId();
                dumpText += "Joystick attached: " + joysticks[i].getName() + "\n";
                dumpText += dumpJoystickInfo(joysticks[i], i);
                dumpText += "\n";
                dumpText += dumpGamepadButtons(i);
            }
            else if( hasJoystick[i] && !hasJoystickNow[i] )
            {
                hasJoystick[i] = false;
                // On detach only the flag and id are reset; the slot's axis and button arrays stay
                // as they were.
                joystickIds[i] = -1;
            }
        }
    }

    /**
     * Pads the list with four nulls on first use, so a slot never filled returns null; an index
     * outside 0 to 3 throws.
     */
    public int[] getGamepadAxisIndices(int i) //for this to work we assume that the order things are found will be the same every time
    {
        if (gamepadAxisIndices.isEmpty()) {
            for (int j = 0; j < NUM_JOYSTICKS; j++) {
                gamepadAxisIndices.add(null);
            }
        }
        return gamepadAxisIndices.get(i);
    }

    public float[] getGamepadAxisMinVals(int i) // this works for MotionRanges and pretty much only MotionRanges
    {
        if (gamepadAxisMinVals.isEmpty()) {
            for (int j = 0; j < NUM_JOYSTICKS; j++) {
                gamepadAxisMinVals.add(null);
            }
        }
        return gamepadAxisMinVals.get(i);
    }

    public float[] getGamepadAxisMaxVals(int i)
    {
        if (gamepadAxisMaxVals.isEmpty()) { //we assume that the order things are found will be the same every time
            for (int j = 0; j < NUM_JOYSTICKS; j++) {
                gamepadAxisMaxVals.add(null);
            }
        }
        return gamepadAxisMaxVals.get(i);
    }

    public int[] getGamepadButtonIndices(int i)  //we assume that the order things are found will be the same every time
    //in particular we'll look through gamepadButtonMapping in the same order and it should always be the case that
    //the buttons that exist on the device remain the same
    {
        if (gamepadButtonIndices.isEmpty()) {
            for (int j = 0; j < NUM_JOYSTICKS; j++) {
                gamepadButtonIndices.add(null);
            }
        }
        return gamepadButtonIndices.get(i);
    }

    /**
     * Builds one axis array set for a slot, sized to the device's motion ranges, where position n
     * describes the nth range; it also returns a readable text dump.
     */
    public String dumpJoystickInfo( InputDevice input, int index)
    {
        String info = "";
        List<InputDevice.MotionRange> ranges = input.getMotionRanges();
        int numAxes = ranges.size();
        // The padding check looks only at the axis list but pads all four lists together, so they
        // stay the same length.
        if (gamepadAxisIndices.isEmpty()) { //If there are no arrays yet, make a slot for each joystick
            for (int j = 0; j < NUM_JOYSTICKS; j++) {
                gamepadAxisIndices.add(null);
                gamepadAxisMinVals.add(null);
                gamepadAxisMaxVals.add(null);
                gamepadButtonIndices.add(null);
            }
        }
        gamepadAxisIndices.set(index, new int[numAxes]); //set the index location and make arrays of the length we expect
        gamepadAxisMinVals.set(index, new float[numAxes]);
        gamepadAxisMaxVals.set(index, new float[numAxes]);

        boolean has_axes = true;
        int axisNo = 0;
        for( InputDevice.MotionRange range : ranges )
        {
            // The header is added once, before the first range.
            if( has_axes )
                info += "\tAxes:\n";

            has_axes = false;
            info += "\t\t" + MotionEvent.axisToString(range.getAxis())
                    + " (" + range.getMin() + ", " + range.getMax() + ") - " + range.getSource() + "\n";
            if ((range.getSource() & 0x1000600) != 0) { // joystick, gamepad or dpad source bits
                gamepadAxisIndices.get(index)[axisNo] = range.getAxis(); //So we know what each axis is
                gamepadAxisMinVals.get(index)[axisNo] = range.getMin(); //know the max and min
                gamepadAxisMaxVals.get(index)[axisNo] = range.getMax(); //for each axis
            } else {
                // Ranges outside the accepted sources get index -1 but keep their min and max, so
                // positions still line up with the range list.
                gamepadAxisIndices.get(index)[axisNo] = -1;
                gamepadAxisMinVals.get(index)[axisNo] = range.getMin(); //I'll still collect other motion ranges so remember count and order
                gamepadAxisMaxVals.get(index)[axisNo] = range.getMax();
            }
            axisNo++;
        }

        info += "\n"; //new line for new joystick

        return info;
    }

    /**
     * Counts present buttons first to size the slot's array, then fills it in gamepadButtonMapping
     * order; e.g. if only A, B and DPAD_UP report present the array is A, B, DPAD_UP.
     */
    public String dumpGamepadButtons(int index)
    {
        String info = "";

        boolean has_buttons = true;
        int numButtons = 0;
        for (int i = 0; i < gamepadButtonMapping.length; i++) {
            // deviceHasKey asks about keys on any attached input device, not on this one, so every
            // slot gets the same button list.
            boolean device_has_key = KeyCharacterMap.deviceHasKey(gamepadButtonMapping[i]);
            if (device_has_key)
                numButtons++;
        }
        gamepadButtonIndices.set(index, new int[numButtons]);
        int buttonNo = 0;
        for (int i = 0; i < gamepadButtonMapping.length; i++) {
            int testButton = gamepadButtonMapping[i];

            boolean device_has_key = KeyCharacterMap.deviceHasKey(testButton);

            if (device_has_key)
            {
                if( has_buttons )
                    info += "Has Buttons: ";

                has_buttons = false;
                info += KeyEvent.keyCodeToString(testButton) + " ";
                gamepadButtonIndices.get(index)[buttonNo] = testButton;
                buttonNo++;
            }
        }
        return info;
    }

    /**
     * Returns true only when it has started a connection, from the disconnected or closed state;
     * the setup listener then continues the product query.
     */
    private boolean startBillingConnection() {

        int connectionState = billingClient.getConnectionState();

        if (connectionState != BillingClient.ConnectionState.DISCONNECTED &&
                connectionState != BillingClient.ConnectionState.CLOSED)
            return false;

        Log.d(TAG, "billingClient.startConnection");
        billingClient.startConnection(billingStateListener);

        return true;
    }

    /**
     * findBySource clears each device's low eight class bits before masking, so for a keyboard
     * with sources 0x101 the test sees 0x100, which shares no bit with this mask, even though it
     * shares the button class bit with a gamepad.
     */
    private final int ALLOWED_SOURCE_TYPES = InputDevice.SOURCE_DPAD
                                            | InputDevice.SOURCE_GAMEPAD
                                            | InputDevice.SOURCE_JOYSTICK;

    /**
     * Returns every input device whose source bits meet the mask, except those with the three
     * listed names.
     */
    public InputDevice[] findBySource(int nSourceMask) {
        ArrayList<InputDevice> devices = new ArrayList<InputDevice>();
        for (int nID : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(nID );

            if( ((device.getSources() >> 8 << 8) & nSourceMask) != 0
                    && !device.getName().equals("Virtual") // ignore Virtual joysticks
                    && !device.getName().equals("uinput-fpc") // ignore uinput touch devices
                    && !device.getName().equals("uinput-fortsense") // ignore uinput touch devices
            )
                devices.add(device); // add to device list if it is of type nSource or a type within
        }
        // An empty array is returned when nothing matches, never null.
        return devices.toArray(new InputDevice[0]);
    }

    public InputDevice [] findJoysticks() {
        return findBySource(ALLOWED_SOURCE_TYPES);
    }

    /**
     * Product id stored by startGetBillingProducts and read by the details query.
     */
    private String billingProductId;
    private BillingClient billingClient;

    /**
     * Both set during sign-in: the service in doCRAuthentication, the state in onActivityResult;
     * doCRTokenRequest needs both.
     */
    private AuthorizationService authService;
    private AuthState authState;

    /**
     * Receives results of purchase flows started by startGetBillingPurchase.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> list)
        {
            Log.d(TAG, "PurchasesUpdatedListener.onPurchasesUpdated returned");

            // With an OK code and a list, native code gets one callback per purchase; any other
            // code, or an OK with no list, gets a single callback with null.
            if ( result.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                    list != null)
            {
                for (Purchase purchaseInfo : list)
                {
                    wfCRBillingPurchased purchased = new wfCRBillingPurchased();
                    purchased.productIds = purchaseInfo.getProducts().toArray(new String[0]);
                    purchased.purchaseState = purchaseInfo.getPurchaseState();
                    purchased.receipt = purchaseInfo.getOriginalJson();

                    DoBillingProductPurchaseFinished(result.getResponseCode(), purchased);
                }

                return;
            }

            DoBillingProductPurchaseFinished(result.getResponseCode(), null);
        }
    };

    /**
     * Continues the product chain once a connection started by startBillingConnection is ready.
     */
    private final BillingClientStateListener billingStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            // Only logged; a later startGetBillingProducts reconnects, since
            // startBillingConnection accepts the disconnected state.
            Log.d(TAG, "BillingClientStateListener.onBillingServiceDisconnected");
        }

        @Override
        public void onBillingSetupFinished(BillingResult result) {
            Log.d(TAG, "BillingClientStateListener.onBillingSetupFinished");

            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                handleGetBillingProductsPurchased();
            }
            else
            {
                // Setup failure ends the chain here with a null product array.
                GetBillingProductsFinished( result.getResponseCode(), null );
            }
        }
    };

    /**
     * Builds the client once and reuses it; pending purchases are enabled for one-time products.
     */
    private void createBillingClient()
    {
        if (billingClient == null)
        {
            BillingClient.Builder builder = BillingClient.newBuilder(this);
            builder.setListener(purchasesUpdatedListener);
            builder.enablePendingPurchases(
                    PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build());
            billingClient = builder.build();
        }
    }

    /**
     * Queries the stored product id as a subscription, appends a record per returned product to
     * wfProducts, and reports the whole list to native code whatever the response code.
     */
    private void handleGetBillingProductsDetails()
    {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                            List.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(billingProductId)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build()))
                        .build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
                Log.d(TAG, "ProductDetailsResponseListener.onProductDetailsResponse");

                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    for (ProductDetails details : list)
                    {
                        wfCRBillingProductDetails toAdd = new wfCRBillingProductDetails();
                        String productId = details.getProductId();
                        toAdd.productId = productId;
                        toAdd.productDetails = details;

                        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList =
                                details.getSubscriptionOfferDetails();
                        if (offerDetailsList != null && offerDetailsList.size() > 0)
                        {
                            toAdd.availableToPurchase = true;

                            // The break leaves only the inner loop, so when several purchases list
                            // the product the last one in wfPurchasedList decides hasReceipt.
                            for (wfCRBillingPurchased purchase : wfPurchasedList) {
                                for (String s : purchase.productIds) {
                                    if (s.equals(productId)) {
                                        toAdd.hasReceipt = !purchase.receipt.isEmpty();
                                        break;
                                    }
                                }
                            }

                            // the highest price over all pricing phases of all offers is reported
                            long itemPrice = 0;
                            for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList)
                            {
                                ProductDetails.PricingPhases pricingPhases = offerDetails.getPricingPhases();

                                List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                                for (ProductDetails.PricingPhase phase : pricingPhaseList)
                                {
                                    // Prices are in micros; e.g. a free-trial phase of 0 and a
                                    // monthly phase of 4990000 leave 4990000 as itemPrice and
                                    // report that phase's formatted price; if every phase costs 0
                                    // the price string stays null.
                                    long itemCost = phase.getPriceAmountMicros();

                                    if (itemCost > itemPrice)
                                    {
                                        itemPrice = itemCost;
                                        toAdd.localizedPriceString = phase.getFormattedPrice();
                                    }
                                }
                            }
                        }

                        wfProducts.add(toAdd);
                    }
                }

                // Built from wfProducts as it stands, so on a non-OK response native code receives
                // whatever the list already held.
                wfCRBillingProductDetails [] productsInfo = wfProducts.toArray(new wfCRBillingProductDetails[0]);
                GetBillingProductsFinished( result.getResponseCode(), productsInfo );
            }
        };

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Filled by product-details responses and searched by startGetBillingPurchase.
     */
    private List<wfCRBillingProductDetails> wfProducts = new ArrayList<wfCRBillingProductDetails>();
    /**
     * Replaced on each successful owned-purchases query and read when setting hasReceipt.
     */
    private List<wfCRBillingPurchased> wfPurchasedList = new ArrayList<wfCRBillingPurchased>();

    /**
     * Queries owned subscriptions, then always moves on to the product-details query, so details
     * use this result or, on failure, the previous purchase list.
     */
    private void handleGetBillingProductsPurchased()
    {
        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();

        PurchasesResponseListener purchasesResponseListener =
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        Log.d(TAG, "PurchasesResponseListener.onQueryPurchasesResponse");
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK )
                        {
                            wfPurchasedList = new ArrayList<wfCRBillingPurchased>();
                            for (Purchase purchase : purchases)
                            {
                                wfCRBillingPurchased purchased = new wfCRBillingPurchased();
                                purchased.productIds = purchase.getProducts().toArray(new String[0]);
                                purchased.receipt = purchase.getOriginalJson();
                                purchased.purchaseState = purchase.getPurchaseState();

                                wfPurchasedList.add(purchased);
                            }
                        }

                        handleGetBillingProductsDetails();
                    }
                };

        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }
}
