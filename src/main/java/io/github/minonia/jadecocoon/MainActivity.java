/*
 * Hosts the native game on GameActivity, loading its native library when the class is first
 * loaded, keeping the screen awake and hiding the system bars again whenever the window regains
 * focus. Public methods give the game clipboard access, a short haptic tick and a way back to the
 * disc screen; the clipboard methods do their work through runOnUiThread, and getClipboard blocks
 * its caller until the UI thread answers or two seconds pass. Destroying the activity kills the
 * whole process, so a later start loads the native library afresh.
 */
package io.github.minonia.jadecocoon;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.androidgamesdk.GameActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

// The game's activity, on GameActivity, which runs the native game.
public class MainActivity extends GameActivity {
    static {
        // The game's native library.
        System.loadLibrary("jadecocoon");
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Keep the screen on while the game runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideBars();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // End the process together with the activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs again on every gain of focus, so bars that came back while another window had focus
        // are hidden once more.
        if (hasFocus) hideBars();
    }

    // Immersive mode: draw fullscreen edge to edge and hide the system bars, so the
    // game owns the whole screen instead of drawing under a status and nav bar.
    private void hideBars() {
        View decor = getWindow().getDecorView();
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decor);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
                // Let a swipe from an edge re-show the bars briefly, then auto-hide.
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // Use the cutout (notch) area when there is one, for full usable width.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
    }

    public void setClipboard(String text) {
        // Posted to the UI thread and returns at once; the caller learns nothing about whether the
        // clip was set.
        runOnUiThread(() -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Jade Cocoon", text));
        });
    }

    /**
     * Returns null when there is no clip, the clip is empty or has no text, or the UI thread did
     * not answer within the two seconds.
     */
    public String getClipboard() {
        // The clipboard is read on the UI thread; wait for it up to two seconds.
        AtomicReference<String> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        runOnUiThread(() -> {
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null && cm.hasPrimaryClip()) {
                    ClipData clip = cm.getPrimaryClip();
                    if (clip != null && clip.getItemCount() > 0) {
                        // coerceToText turns an item that holds a URI or an intent into text as
                        // well.
                        CharSequence text = clip.getItemAt(0).coerceToText(this);
                        if (text != null) result.set(text.toString());
                    }
                }
            } finally {
                // Counted down in finally, so a throwing clipboard call still releases the waiting
                // caller instead of holding it for the full timeout.
                done.countDown();
            }
        });
        try {
            // The await result is ignored; an answer that arrives after the timeout is not
            // returned, and called from the UI thread itself the task has already run before this
            // line.
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        return result.get();
    }

    public void tick() {
        Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Without a vibrator the tick is silently skipped.
        if (vib == null || !vib.hasVibrator()) return;
        vib.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
    }

    // Brings up the disc screen, asking for a disc image even when a copy is there.
    public void askForDisc() {
        Intent disc = new Intent(this, DiscActivity.class);
        // ASK makes DiscActivity.onCreate show its screen even when disc.bin is already present.
        disc.putExtra(DiscActivity.ASK, true);
        // A fresh task for the disc screen, in place of the game's.
        disc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(disc);
    }

    // Back does nothing here.
    @Override
    public void onBackPressed() { }
}
