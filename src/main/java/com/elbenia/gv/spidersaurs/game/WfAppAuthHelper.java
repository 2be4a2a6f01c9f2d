/*
 * Holds one process-wide AuthorizationService, AuthorizationRequest and target activity class, so
 * the code that prepares a sign-in can hand them to WfCustomTabActivity, which reads them when it
 * resumes. setServiceInfo must run before that activity starts, or it finds nulls and finishes.
 */
package com.elbenia.gv.spidersaurs.game;

import android.app.Activity;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;

public class WfAppAuthHelper {
    /**
     * Created lazily by getInstance; the synchronized accessors keep all three fields read and
     * written under the same lock.
     */
    private static WfAppAuthHelper instance = null;

    private AuthorizationService curAuthService = null;
    private AuthorizationRequest curAuthRequest = null;
    private Class<? extends Activity> activityClassToLaunch = null;

    private WfAppAuthHelper() {
    }

    public static synchronized WfAppAuthHelper getInstance() {
        if (instance == null) {
            instance = new WfAppAuthHelper();
        }
        return instance;
    }

    public synchronized Class<? extends Activity> getActivityClassToLaunch() {
        return activityClassToLaunch;
    }

    public synchronized AuthorizationRequest getAuthRequest() {
        return curAuthRequest;
    }

    public synchronized AuthorizationService getAuthService() {
        return curAuthService;
    }

    public synchronized void setServiceInfo(AuthorizationService authService, AuthorizationRequest authRequest, Class<? extends Activity> activityClassToLaunch) {
        curAuthService = authService;
        curAuthRequest = authRequest;
        this.activityClassToLaunch = activityClassToLaunch;
    }
}
