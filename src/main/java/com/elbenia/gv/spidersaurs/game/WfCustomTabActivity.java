/*
 * Runs one AppAuth authorization in a Custom Tab and returns its outcome to the caller. On the
 * first resume it takes the service and request from WfAppAuthHelper and starts the authorization
 * intent for result; a saved flag stops later resumes or recreation from starting it again. When
 * the result arrives, its data and extras are copied into an intent aimed at the helper's activity
 * class, set as this activity's result, and the activity finishes.
 */
package com.elbenia.gv.spidersaurs.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;

public class WfCustomTabActivity extends Activity {

    private static final String KEY_CUSTOMTAB_STARTED = "customTabStarted";

    private static final Integer RC_AUTH = 5;

    /**
     * Set before the tab is launched, so the resume that follows the tab's return does not start a
     * second authorization.
     */
    private boolean mCustomTabStarted = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        WfAppAuthHelper wfAppAuthHelper = WfAppAuthHelper.getInstance();
        if (requestCode == RC_AUTH && intent != null && wfAppAuthHelper != null) {
            Intent newIntent = new Intent(this, wfAppAuthHelper.getActivityClassToLaunch());

            newIntent.setData(intent.getData());
            newIntent.putExtras(intent);
            setResult(RC_AUTH, newIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // Without saved state, the flag can come from the launching intent's extras; if
            // neither exists it defaults to false.
            savedInstanceState = getIntent().getExtras();
        }

        if (savedInstanceState != null) {
            mCustomTabStarted = savedInstanceState.getBoolean(KEY_CUSTOMTAB_STARTED, false);
        } else {
            mCustomTabStarted = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WfAppAuthHelper wfAppAuthHelper = WfAppAuthHelper.getInstance();

        if (wfAppAuthHelper != null && !mCustomTabStarted) {
            AuthorizationService authService = wfAppAuthHelper.getAuthService();
            AuthorizationRequest authRequest = wfAppAuthHelper.getAuthRequest();

            if (authService != null && authRequest != null) {
                Intent authIntent = authService.getAuthorizationRequestIntent(authRequest,
                        authService.createCustomTabsIntentBuilder(authRequest.toUri()).build());
                mCustomTabStarted = true;
                startActivityForResult(authIntent, RC_AUTH);
            } else {
                // With no prepared service or request there is nothing to authorize, so the
                // activity closes without setting a result.
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(KEY_CUSTOMTAB_STARTED, mCustomTabStarted);
    }
}
