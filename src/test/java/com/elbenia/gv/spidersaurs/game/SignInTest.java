/*
 * Runs the whole sign-in path. MainActivity starts WfCustomTabActivity for a result; that activity
 * starts AppAuth's AuthorizationManagementActivity for a result, which opens the browser installed
 * in setUp on the provider's authorize page. Robolectric only records started activities and
 * delivers no results, so the test builds each activity from the intent its parent started. It
 * then fetches the authorize page over HTTP, feeds the redirect through
 * RedirectUriReceiverActivity and hands results back up the chain. What reaches the engine is read
 * from ShadowMainActivity.calls.
 */
package com.elbenia.gv.spidersaurs.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

/** Sign-in through WfCustomTabActivity, AppAuth and a browser, against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String BROWSER = "org.example.browser";
    private SignInServer provider;
    private MainActivity game;
    private IntentForResult toTab;
    private ActivityController<WfCustomTabActivity> tab;
    private IntentForResult toAuth;
    private ActivityController<AuthorizationManagementActivity> auth;
    private Intent toBrowser;

    @Before
    public void setUp() throws Exception {
        ShadowMainActivity.calls.clear();
        provider = new SignInServer();
        // AppAuth picks its browser from packages that answer browsable http and https VIEW
        // intents. So a package with a signature is installed, with an activity whose filter
        // covers both schemes and the BROWSABLE and DEFAULT categories.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER;
        browser.signatures = new Signature[] {new Signature("0102")};
        packages.installPackage(browser);
        ComponentName browserActivity = new ComponentName(BROWSER, BROWSER + ".Browser");
        packages.addActivityIfNotPresent(browserActivity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browserActivity, filter);
    }

    @After
    public void tearDown() {
        provider.close();
    }

    /** Sign-in up to the browser showing the provider's page. */
    private void openBrowser() {
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first argument is the name later passed to doCRTokenRequest; the two URLs point at
        // the provider's authorize and token paths.
        game.doCRAuthentication("provider", provider.url("/authorize"), provider.url("/token"), "game-client", "code",
                "com.elbenia.gv.spidersaurs.game:/oauth2redirect", null, null);
        toTab = shadowOf(game).getNextStartedActivityForResult();
        tab = Robolectric.buildActivity(WfCustomTabActivity.class, toTab.intent).setup();
        toAuth = shadowOf(tab.get()).getNextStartedActivityForResult();
        auth = Robolectric.buildActivity(AuthorizationManagementActivity.class, toAuth.intent).setup();
        toBrowser = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals(BROWSER, toBrowser.getPackage());
        // The browser now covers the auth activity, so it is paused and stopped as it would be on
        // a device.
        auth.pause().stop();
    }

    /** The host hands each finished activity's result to the one that asked for it. */
    private void handBackResults() {
        // Order matters: the tab must receive the auth activity's result before its own result can
        // be handed to the game.
        shadowOf(tab.get()).receiveResult(toAuth.intent, shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
        shadowOf(game).receiveResult(toTab.intent, shadowOf(tab.get()).getResultCode(), shadowOf(tab.get()).getResultIntent());
    }

    private void signIn() throws Exception {
        openBrowser();
        HttpURLConnection page = (HttpURLConnection) new URL(toBrowser.getData().toString()).openConnection();
        // The 302 itself is wanted, since its Location header is the redirect that carries the
        // issued code.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))).create().get();
        // The receiver forwards the redirect to the auth activity as a new intent; restarting and
        // resuming that activity lets AppAuth finish with the code.
        auth.newIntent(shadowOf(receiver).getNextStartedActivity()).restart().resume();
        handBackResults();
    }

    private Object[] awaitEngine() throws InterruptedException {
        // The token reply is expected to arrive later, so the loop polls up to 500 times at 10 ms
        // each, idling the main looper every time. If no call arrives, remove(0) throws
        // IndexOutOfBoundsException. Removing the entry lets the next awaitEngine read the next
        // report.
        for (int i = 0; i < 500 && ShadowMainActivity.calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowMainActivity.calls.remove(0);
    }

    @Test
    public void signInEndsInTheRedirectWithTheIssuedCode() throws Exception {
        signIn();
        assertArrayEquals(new Object[] {"AuthFinished", "Unknown", "com.elbenia.gv.spidersaurs.game:/oauth2redirect?code=" + provider.lastCode},
                ShadowMainActivity.calls.get(0));
    }

    @Test
    public void closingTheBrowserIsAnAuthError() {
        openBrowser();
        // Resuming without a new intent is how AppAuth sees the browser closed with no redirect.
        auth.restart().resume();
        handBackResults();
        assertArrayEquals(new Object[] {"AuthErrorReceived", "Unknown"}, ShadowMainActivity.calls.get(0));
    }

    @Test
    public void customTabOpensTheBrowserOnceAndFinishesWithNothingToAuthorize() {
        openBrowser();
        shadowOf(tab.get()).clearNextStartedActivities();
        // Recreating the tab after clearing its started activities checks that it does not start
        // the auth activity a second time.
        tab.recreate();
        assertNull(shadowOf(tab.get()).getNextStartedActivityForResult());

        // With the service info cleared, a new tab has nothing to authorize and must finish at
        // once.
        WfAppAuthHelper.getInstance().setServiceInfo(null, null, null);
        assertTrue(Robolectric.buildActivity(WfCustomTabActivity.class).setup().get().isFinishing());
    }

    @Test
    public void tokenRequestExchangesTheCodeOnce() throws Exception {
        signIn();
        ShadowMainActivity.calls.clear();
        game.doCRTokenRequest("provider");
        Object[] finished = awaitEngine();
        assertArrayEquals(new Object[] {"TokenRequestFinished", "Unknown", provider.lastAccessToken}, finished);
        // The same code is exchanged again, and the test expects that to end in an error.
        game.doCRTokenRequest("provider");
        assertArrayEquals(new Object[] {"TokenRequestErrorReceived", "Unknown"}, awaitEngine());
    }
}
