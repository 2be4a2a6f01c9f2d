/*
 * Checks the getters and actions the engine calls on MainActivity. Each test first shapes the
 * device through Robolectric shadows, settings and the application context, then launches the
 * activity and reads its answers. Calls the activity sends back to the engine are recorded in
 * ShadowMainActivity.calls, which is cleared before every test so counts start at zero. Work
 * posted to the main looper runs only when a test idles that looper, which the refresh-rate and
 * dialog tests do explicitly.
 */
package com.elbenia.gv.spidersaurs.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

/** The engine's calls into a launched MainActivity, on a device that each test sets up. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clearEngine() {
        ShadowMainActivity.calls.clear();
    }

    /**
     * A null intent launches with no VIEW data, which deviceInformation expects to mean no launch
     * URL.
     */
    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void deviceInformation() {
        Settings.Global.putString(context.getContentResolver(), "device_name", "Living room");
        Settings.Secure.putString(context.getContentResolver(), "android_id", "1a2b");
        Locale.setDefault(Locale.FRANCE);
        ShadowBuild.setModel("Model X");
        ShadowBuild.setVersionRelease("15");
        shadowOf(context.getSystemService(AudioManager.class)).setIsMusicActive(true);
        MainActivity game = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://invite/42")));

        assertEquals(context.getExternalFilesDir(null).getAbsolutePath(), game.getDataDirectory());
        assertEquals("Model X", game.getDeviceModel());
        assertEquals("Living room", game.getDeviceName());
        // Locale.FRANCE has language fr and country FR, so the expected form is the language, an
        // underscore, then the country.
        assertEquals("fr_FR", game.getDeviceLanguage());
        assertEquals("15", game.getDeviceOS());
        // The Android id is read as hex: 1a2b gives 0x1a2b, that is 6699.
        assertEquals(0x1a2b, game.getUniqueId());
        assertTrue(game.getNativeMusicPlaying());
        assertTrue(game.getHasLaunchURL());
        assertNotNull(game.getAssetManager());
        assertFalse(game.mightBeTablet());

        Locale.setDefault(new Locale("", "US"));
        // A locale with an empty language and country US is expected to fall back to en.
        assertEquals("en", game.getDeviceLanguage());
        Settings.Secure.putString(context.getContentResolver(), "android_id", "not-hex");
        // An id that is not hex is expected to give 0 rather than an exception.
        assertEquals(0, game.getUniqueId());
        assertFalse(launch(null).getHasLaunchURL());
    }

    @Test
    public void largeScreenOfSevenInchesIsTablet() {
        // At mdpi one dp is one pixel at 160 dpi, so 1280 by 800 dp is 8 by 5 inches, a diagonal
        // of about 9.4 inches, on an xlarge screen.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-mdpi");
        assertTrue(launch(null).mightBeTablet());
    }

    @Test
    public void obbPath() {
        File storage = ShadowEnvironment.addExternalDir("sdcard");
        MainActivity game = launch(null);
        // The expected path sits in Android/obb/<package> under the external dir the shadow added,
        // and the package name appears again inside the file name.
        assertEquals(storage + "/Android/obb/com.elbenia.gv.spidersaurs.game/main.1.com.elbenia.gv.spidersaurs.game.obb", game.getOBBPath());
    }

    @Test
    public void refreshRateChangesReachTheEngineOnce() {
        MainActivity game = launch(null);
        assertEquals(60, game.getRefreshRate());
        Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);

        shadowOf(display).setRefreshRate(90f);
        shadowOf(Looper.getMainLooper()).idle();
        // Renaming the display fires another display change with the rate still at 90, which must
        // not reach the engine a second time.
        shadowOf(display).setName("same rate");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(90, game.getRefreshRate());
        // Exactly one engine call is expected, carrying the rate as the int 90.
        assertEquals(1, ShadowMainActivity.calls.size());
        assertArrayEquals(new Object[] {"RefreshRateChanged", 90}, ShadowMainActivity.calls.get(0));
    }

    @Test
    public void gamepadsFillAndFreeSlots() {
        InputManager inputManager = context.getSystemService(InputManager.class);
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(7).setName("Pad").setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
                .addMotionRange(MotionEvent.AXIS_GENERIC_1, InputDevice.SOURCE_TOUCHPAD, 0f, 5f, 0f, 0f, 0f).build();
        // The virtual keyboard also claims the gamepad source but is expected to get no slot, so
        // the pad lands in slot 0 and slot 1 stays empty.
        InputDevice virtual = InputDeviceBuilder.newBuilder().setId(KeyCharacterMap.VIRTUAL_KEYBOARD).setName("Virtual")
                .setSources(InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_GAMEPAD).build();
        shadowOf(inputManager).addInputDevice(virtual);
        shadowOf(inputManager).addInputDevice(pad);
        // KeyCharacterMap.deviceHasKey asks the virtual keyboard (id -1), which stands for any device
        shadowOf(inputManager).addInputDeviceKeys(KeyCharacterMap.VIRTUAL_KEYBOARD, new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_START});
        MainActivity game = launch(null);

        assertTrue(game.hasJoystick(0));
        assertFalse(game.hasJoystick(1));
        // The touchpad axis is reported with index -1, while its range still fills the min and max
        // arrays, so all three arrays keep the same order and length.
        assertArrayEquals(new int[] {MotionEvent.AXIS_X, -1}, game.getGamepadAxisIndices(0));
        assertArrayEquals(new float[] {-1f, 0f}, game.getGamepadAxisMinVals(0), 0f);
        assertArrayEquals(new float[] {1f, 5f}, game.getGamepadAxisMaxVals(0), 0f);
        assertArrayEquals(new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_START}, game.getGamepadButtonIndices(0));

        // Removing the pad is expected to free slot 0 without any looper idling.
        shadowOf(inputManager).removeInputDevice(7);
        assertFalse(game.hasJoystick(0));
    }

    @Test
    public void externalUrlOpensInAViewIntent() {
        MainActivity game = launch(null);
        game.launchExternalURL("https://example.org/news");
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/news"), started.getData());
    }

    @Test
    public void alertDialogBlocksTheEngineThreadUntilDismissed() throws Exception {
        MainActivity game = launch(null);
        // showAlertDialog is called off the main thread, as the engine calls it, and is expected
        // to block that thread.
        Thread engine = new Thread(() -> game.showAlertDialog("Saved", "Your game was saved."));
        engine.start();
        AlertDialog dialog = null;
        // The dialog can only appear when this thread idles the main looper. The loop therefore
        // polls up to 500 times at 10 ms each, about five seconds; if the dialog is still null
        // after that, isShowing throws a NullPointerException.
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertTrue(dialog.isShowing());
        assertEquals("Saved", shadowOf(dialog).getTitle());
        assertEquals("Your game was saved.", shadowOf(dialog).getMessage());
        // After 100 ms the engine thread must still be waiting for the dismissal.
        engine.join(100);
        assertTrue(engine.isAlive());

        dialog.dismiss();
        // Idling lets the dismissal be processed before the test waits up to five seconds for the
        // engine thread to end.
        shadowOf(Looper.getMainLooper()).idle();
        engine.join(5000);
        assertFalse(engine.isAlive());
    }

    @Test
    public void hapticsMapValidTypesOnly() {
        MainActivity game = launch(null);
        View decor = game.getWindow().getDecorView();
        game.triggerHaptic(3);
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(decor).lastHapticFeedbackPerformed());
        // -1 and 7 are expected to be ignored, so the last feedback stays CONFIRM from type 3.
        game.triggerHaptic(-1);
        game.triggerHaptic(7);
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(decor).lastHapticFeedbackPerformed());
        // Type 6 is accepted and maps to CONTEXT_CLICK.
        game.triggerHaptic(6);
        assertEquals(HapticFeedbackConstants.CONTEXT_CLICK, shadowOf(decor).lastHapticFeedbackPerformed());
    }

    @Test
    public void homeScreenMovesTheTaskToBack() {
        MainActivity game = launch(null);
        game.triggerHomeScreen();
        assertTrue(shadowOf(game).isTaskMovedToBack());
    }
}
