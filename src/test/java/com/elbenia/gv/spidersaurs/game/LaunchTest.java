/*
 * Steps one MainActivity through its lifecycle with an ActivityController. It checks three things:
 * the wake lock the activity takes is held only while it is resumed, the window keeps the screen
 * on, and regaining window focus puts the full immersive flag set back on the decor view.
 */
package com.elbenia.gv.spidersaurs.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** Launch and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * This is compared with assertEquals, so the decor view must carry exactly these six flags and
     * no others.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    @Test
    public void wakeLockFollowsTheLifecycleAndFocusRestoresImmersiveMode() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity game = controller.get();
        View decor = game.getWindow().getDecorView();
        // The most recent wake lock, which the test takes to be the one the activity acquired
        // during setup.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        assertTrue(wakeLock.isHeld());
        assertNotEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        controller.pause();
        assertFalse(wakeLock.isHeld());
        controller.resume();
        assertTrue(wakeLock.isHeld());

        decor.setSystemUiVisibility(0);
        controller.windowFocusChanged(false);
        // Losing focus is expected to leave the cleared flags alone.
        assertEquals(0, decor.getSystemUiVisibility());
        controller.windowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        controller.pause();
        // Acquiring while paused must still be undone by stop.
        game.acquireWakeLock();
        controller.stop();
        assertFalse(wakeLock.isHeld());
    }
}
