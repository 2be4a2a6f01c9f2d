/*
 * Finds the launcher activity the way a launcher does, through the package manager's launch intent
 * for this package. It builds that activity through setup, visible and window focus, then prints
 * the values the engine reads at start. The cast to MainActivity fails the test if the manifest's
 * launcher is another class; nothing else is asserted.
 */
package com.elbenia.gv.spidersaurs.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: launches the manifest's launcher activity as Android does and prints what the engine reads at start. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Class.forName loads the class named in the manifest, and asSubclass throws if that class
        // is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity game = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().visible().windowFocusChanged(true).get();

        System.out.println("Launched " + launcher.getName());
        System.out.println("data directory:       " + game.getDataDirectory());
        System.out.println("device model:         " + game.getDeviceModel());
        System.out.println("OS version:           " + game.getDeviceOS());
        System.out.println("language:             " + game.getDeviceLanguage());
        System.out.println("refresh rate:         " + game.getRefreshRate());
        System.out.println("music was playing:    " + game.getNativeMusicPlaying());
        System.out.println("launch URL given:     " + game.getHasLaunchURL());
    }
}
