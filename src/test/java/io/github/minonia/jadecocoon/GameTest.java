/*
 * Starts the game activity as the disc screen does, by putting a disc file in the game folder,
 * launching, and rebuilding MainActivity from the intent that launch started; the tests then check
 * its window setup, process teardown, clipboard, vibration and the route back to the disc screen.
 * Calls the native game makes from its own thread go through onGameThread, which keeps the main
 * looper turning so work the activity posts to the UI thread can complete.
 */
package io.github.minonia.jadecocoon;

import static io.github.minonia.jadecocoon.StartTest.await;
import static io.github.minonia.jadecocoon.StartTest.inGameFolder;
import static io.github.minonia.jadecocoon.StartTest.launch;
import static io.github.minonia.jadecocoon.StartTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVibrator;

// The game screen, started as the disc screen starts it.
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private static ActivityController<MainActivity> startGame() throws Exception {
        // Only the file's presence matters; it makes the launch forward to MainActivity with the
        // flags and extras the disc screen sets.
        inGameFolder(DiscActivity.DISC, "disc");
        Intent game = shadowOf(launch(new Intent()).get()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, game).setup();
    }

    // Runs a call of the game's on a thread of its own, as the native game makes it, while the UI
    // thread serves the queue.
    private static <T> T onGameThread(Callable<T> call) throws Exception {
        // get rethrows a call's exception wrapped in ExecutionException, so a failure on the game
        // thread fails the test; a call that never finishes makes await fail after its timeout.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        await(task::isDone);
        return task.get();
    }

    @Test
    public void hostsTheGameFullscreenUntilDestroyed() throws Exception {
        ActivityController<MainActivity> controller = startGame();
        MainActivity game = controller.get();
        // /proc/self/maps lists the files mapped into this process, so this checks that the native
        // library was really loaded.
        String maps = new String(Files.readAllBytes(Paths.get("/proc/self/maps")));
        assertTrue(maps.contains("libjadecocoon.so"));
        WindowManager.LayoutParams window = game.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                window.layoutInDisplayCutoutMode);
        WindowInsetsController bars = game.getWindow().getInsetsController();
        int systemBars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // Zero in both bits means status and navigation bars are both requested hidden.
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                bars.getSystemBarsBehavior());
        // After the bars are shown, as a swipe would, regaining focus must hide them again.
        bars.show(systemBars);
        game.onWindowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);

        // Back must not leave the game.
        game.onBackPressed();
        assertFalse(game.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity kills the whole process, which ShadowProcess records instead of
        // ending the test run.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void clipboardServesTheGame() throws Exception {
        MainActivity game = startGame().get();
        // Before any set the clipboard reads null; each get and set runs on a separate thread, as
        // the game makes them.
        assertNull(onGameThread(game::getClipboard));
        onGameThread(() -> { game.setClipboard("first"); return null; });
        assertEquals("first", onGameThread(game::getClipboard));
        onGameThread(() -> { game.setClipboard("second"); return null; });
        assertEquals("second", onGameThread(game::getClipboard));
    }

    @Test
    public void tickPlaysThePredefinedTick() throws Exception {
        MainActivity game = startGame().get();
        Vibrator vibrator = game.getSystemService(Vibrator.class);
        // What the vibrator played last; the shadow keeps no public record of a predefined effect
        // on this SDK.
        Field played = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
        played.setAccessible(true);
        // Without a vibrator tick must play nothing, so the record stays an empty list.
        shadowOf(vibrator).setHasVibrator(false);
        game.tick();
        // The field is static, hence get(null).
        assertEquals(List.of(), played.get(null));
        shadowOf(vibrator).setHasVibrator(true);
        game.tick();
        VibrationEffect tick = VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK);
        // A predefined tick is a Composed effect; equal segments show that tick played exactly
        // this predefined effect.
        assertEquals(((VibrationEffect.Composed) tick).getSegments(), played.get(null));
    }

    @Test
    public void askForDiscShowsTheDiscScreenInAFreshTask() throws Exception {
        MainActivity game = startGame().get();
        game.askForDisc();
        Intent ask = shadowOf(game).getNextStartedActivity();
        assertEquals(DiscActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(ask.getBooleanExtra(DiscActivity.ASK, false));
        int fresh = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags and comparing to both checks that each is set: the disc screen
        // opens as a new task, with any existing task for it cleared.
        assertEquals(fresh, ask.getFlags() & fresh);
        // Built from that intent, the disc screen stays open despite the disc in the folder,
        // because ASK is set.
        DiscActivity disc = Robolectric.buildActivity(DiscActivity.class, ask).setup().get();
        assertFalse(disc.isFinishing());
        assertTrue(shown(disc, DiscTest.CHOOSE) != null);
    }
}
