/*
 * Checks what a launcher start does and holds the helpers the other screen tests share: launch
 * builds whatever activity the package's launch intent names, inGameFolder writes a file into the
 * game folder, await drives the main looper while worker threads finish, and shown searches the
 * visible view tree by text. The cases cover three paths: no disc shows the disc screen, a disc
 * goes straight to the game, and an ASK extra or a problem note keeps the disc screen.
 */
package io.github.minonia.jadecocoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The start: the launcher's MAIN/LAUNCHER activity, as the manifest names it.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The Robolectric application, used for the package manager, the cache folder and the game
     * folder.
     */
    static final Context APP = RuntimeEnvironment.getApplication();

    // Starts what the launcher starts, with the extras given.
    static ActivityController<? extends Activity> launch(Intent extras) throws Exception {
        // Taken from the package manager, so the tests follow whichever activity the manifest
        // marks as launcher instead of naming one.
        Intent start = APP.getPackageManager().getLaunchIntentForPackage(APP.getPackageName());
        start.putExtras(extras);
        // The component class is loaded by name and narrowed to Activity; setup then runs the
        // activity through create, start and resume.
        Class<? extends Activity> type =
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, start).setup();
    }

    static File inGameFolder(String name, String text) throws Exception {
        File file = new File(DiscActivity.gameFolder(APP), name);
        // UTF-8, so notes with non-ASCII text reach the screen as written; an existing file is
        // replaced.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    // Runs the UI thread's queue until a worker thread has posted what is awaited.
    static void await(BooleanSupplier done) throws Exception {
        // At most 1000 rounds of a 10 ms sleep plus a looper idle, about 10 seconds; idling runs
        // what workers posted to the UI thread.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so a timeout fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    // The first shown text view (buttons included) whose text holds the part, or null.
    static TextView shown(Activity activity, String part) {
        return shown(activity.getWindow().getDecorView(), part);
    }

    private static TextView shown(View view, String part) {
        // A hidden view hides its whole subtree, so nothing under an invisible or gone parent
        // counts as shown.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return (TextView) view;
        }
        if (!(view instanceof ViewGroup)) return null;
        // Depth-first in child order, with a parent tested before its children; the first match
        // wins.
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), part);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void emptyFolderShowsTheDiscScreen() throws Exception {
        Activity disc = launch(new Intent()).get();
        assertTrue(disc instanceof DiscActivity);
        assertFalse(disc.isFinishing());
        assertTrue(shown(disc, "Choose disc image (.bin)").isClickable());
        // The screen shows the game folder's absolute path.
        assertTrue(shown(disc, DiscActivity.gameFolder(APP).getAbsolutePath()) != null);
        // The manifest's versionName.
        assertTrue(shown(disc, " on Bevy 1.0, a free, unofficial") != null);
        assertNull(shown(disc, "could not use"));
    }

    @Test
    public void discGoesStraightToTheGame() throws Exception {
        inGameFolder(DiscActivity.DISC, "disc");
        Activity disc = launch(new Intent()).get();
        Intent game = shadowOf(disc).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        // The game starts in a new task and the start screen finishes behind it.
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(disc.isFinishing());
    }

    @Test
    public void askOrProblemNoteKeepsTheDiscScreen() throws Exception {
        inGameFolder(DiscActivity.DISC, "disc");
        // ASK keeps the disc screen although a disc is present, and nothing else is started.
        Activity asked = launch(new Intent().putExtra(DiscActivity.ASK, true)).get();
        assertFalse(asked.isFinishing());
        assertNull(shadowOf(asked).getNextStartedActivity());
        assertNull(shown(asked, "could not use"));

        // A non-ASCII note checks the UTF-8 round trip from file to screen, under the fixed
        // prefix.
        inGameFolder(DiscActivity.PROBLEM, "Sector 99 is unreadable – é");
        Activity noted = launch(new Intent()).get();
        assertFalse(noted.isFinishing());
        assertNull(shadowOf(noted).getNextStartedActivity());
        assertEquals("The game could not use the last image:\nSector 99 is unreadable – é",
                shown(noted, "could not use").getText().toString());
    }
}
