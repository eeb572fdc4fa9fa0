/*
 * Decides at start whether the game can launch at once or a disc image must be supplied first, and
 * if so builds a plain screen in code from which the user picks a file through the system document
 * picker. The picked file is streamed on a background thread into a temporary file in the game
 * folder, checked for size, sector layout and an ISO9660 volume, and only then renamed over the
 * existing disc copy. The copying flag, the views and the main-thread handler are shared between
 * the UI thread and the worker, and every view change made during a copy is posted back to the
 * main looper. A problem note in the game folder keeps this screen in front until a good copy
 * deletes it.
 */
package io.github.minonia.jadecocoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

// Gathers the player's own disc image. The picked .bin is copied, on a worker thread,
// into the game folder as disc.bin, then the game launches; from the next start the
// copy step is skipped.
public class DiscActivity extends Activity {

    // Where the source, the licence and the third-party notices are.
    static final String SOURCE = "https://code.example/jade-cocoon-bevy-public-v1";

    // The copy of the disc image in the game folder.
    static final String DISC = "disc.bin";

    // A note on why the last image could not be used; while it is there, this screen
    // comes up instead of the game.
    static final String PROBLEM = "disc_problem.txt";

    // The extra that asks for a disc even when a copy is already there.
    static final String ASK = "ask";

    // Local settings, removed when a new disc is copied in.
    static final String LOCAL_CONFIG = "jc.local.toml";

    /**
     * Request code that ties the picker's answer in onActivityResult back to pick(); results with
     * any other code are ignored.
     */
    private static final int PICK = 1;

    // The disc's native sector size, and the ISO9660 volume descriptor position inside it.
    private static final int SECTOR = 2352, VOLUME_SECTOR = 16;

    /**
     * Bound to the main looper, so the copy thread can hand progress and the final result to the
     * UI thread without touching views itself.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * True from the start of a copy until its result is posted back; while it is set, pick() opens
     * no second picker, so only one copy runs at a time.
     */
    private volatile boolean copying;

    /**
     * Created only by buildScreen(); they stay null when onCreate went straight to the game, which
     * is why onNewIntent builds the screen before using them.
     */
    private TextView said, problem;
    private ProgressBar progress;
    private Button choose;

    // The game folder: app-specific storage on the sdcard, where the saves and the plain
    // settings file go and where a PC can get them over USB.
    static File gameFolder(Context context) {
        File folder = context.getExternalFilesDir(null);
        if (folder == null) folder = context.getFilesDir();  // no external storage available
        // The result of mkdirs is not checked, since the folder usually exists already and a
        // missing folder shows up later as a failed copy.
        folder.mkdirs();
        return folder;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        File folder = gameFolder(this);
        // The screen appears when the caller asks for a disc, when no disc.bin exists yet, or when
        // a problem note is present; only a disc.bin with no note and no ask goes straight to
        // startGame().
        if (getIntent().getBooleanExtra(ASK, false)
                || !new File(folder, DISC).isFile()
                || new File(folder, PROBLEM).isFile()) {
            buildScreen();
            // readProblem returns null without a note, so on a first run the red problem line
            // stays hidden.
            String why = readProblem(folder);
            if (why != null) { problem.setText(why); problem.setVisibility(View.VISIBLE); }
            return;
        }
        startGame();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent() calls see its extras, such as ASK.
        setIntent(intent);
        // said doubles as the marker that the screen already exists, so the views are built at
        // most once.
        if (said == null) { buildScreen(); }
        String why = readProblem(gameFolder(this));
        if (why != null) { problem.setText(why); problem.setVisibility(View.VISIBLE); }
    }

    private void buildScreen() {
        // Density turns dp into pixels: with a density of 2.0, the 24 dp padding becomes 48 px.
        float s = getResources().getDisplayMetrics().density;

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int) (24 * s), (int) (24 * s), (int) (24 * s), (int) (24 * s));
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setBackgroundColor(Color.BLACK);

        TextView title = new TextView(this);
        title.setText("Jade Cocoon");
        title.setTextColor(Color.rgb(0x8b, 0xe0, 0xa8));
        title.setTextSize(28);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        said = new TextView(this);
        said.setText("The game plays from your own disc image of Jade Cocoon: Story of"
                + " the Tamamayu (Europe, SLES-02201), a raw .bin file (MODE2/2352),"
                + " the same file the PC build asks for.\n\n"
                + "Choose it in the next window. It is copied into the game folder"
                + " once (about 700 MB); the next starts go straight to the game.\n\n"
                + "You must lawfully possess an original game copy and have the right to use it.");
        said.setTextColor(Color.rgb(0xdd, 0xdd, 0xdd));
        said.setTextSize(15);
        said.setPadding(0, (int) (12 * s), 0, (int) (12 * s));
        box.addView(said);

        problem = new TextView(this);
        problem.setTextColor(Color.rgb(0xff, 0x90, 0x80));
        problem.setTextSize(14);
        problem.setVisibility(View.GONE);
        problem.setPadding(0, 0, 0, (int) (12 * s));
        box.addView(problem);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A range of 1000 gives steps of a tenth of a percent; the copy loop scales bytes done
        // into this range.
        progress.setMax(1000);
        progress.setVisibility(View.GONE);
        box.addView(progress, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        choose = new Button(this);
        choose.setText("Choose disc image (.bin)");
        choose.setAllCaps(false);
        choose.setTextSize(18);
        // Every click goes through pick(), which ignores it while a copy is running.
        choose.setOnClickListener(view -> pick());
        LinearLayout.LayoutParams pickParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pickParams.topMargin = (int) (12 * s);
        box.addView(choose, pickParams);

        TextView where = new TextView(this);
        where.setText("Game folder (saves, settings, logs): " + gameFolder(this).getAbsolutePath()
                + "\nA PC reaches it over USB, to copy saves both ways.");
        where.setTextColor(Color.rgb(0x88, 0x88, 0x88));
        where.setTextSize(12);
        where.setPadding(0, (int) (24 * s), 0, 0);
        box.addView(where);

        TextView legal = new TextView(this);
        legal.setText("Jade Cocoon on Bevy " + versionName() + ", a free, unofficial fan"
                + " project. GPL-3.0-only, without warranty; no game files are included."
                + " Source, licence and third-party notices: " + SOURCE
                + " (also inside this app: assets/legal).");
        legal.setTextColor(Color.rgb(0x88, 0x88, 0x88));
        legal.setTextSize(12);
        legal.setPadding(0, (int) (12 * s), 0, 0);
        box.addView(legal);

        // The scroller keeps the long text and the button reachable on short screens; fillViewport
        // stretches the box to the full height.
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setBackgroundColor(Color.BLACK);
        scroller.addView(box);
        setContentView(scroller);
    }

    private void pick() {
        if (copying) return;
        Intent chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        chooser.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type is accepted; the file is judged by its content in checkImage after copying, not
        // by its type.
        chooser.setType("*/*");
        startActivityForResult(chooser, PICK);
    }

    @Override
    protected void onActivityResult(int asked, int result, Intent data) {
        super.onActivityResult(asked, result, data);
        // A cancelled picker or an answer without a URI leaves the screen unchanged.
        if (asked != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        copy(data.getData());
    }

    private void copy(Uri source) {
        copying = true;
        choose.setEnabled(false);
        problem.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        // Queried on the UI thread before the worker starts; -1 means unknown, which turns
        // progress updates off.
        long size = sizeOf(source);
        File folder = gameFolder(this);
        // Bytes go to disc.bin.part, so an existing disc.bin stays untouched until the new copy
        // has passed checkImage.
        File copyTo = new File(folder, DISC + ".part");
        File disc = new File(folder, DISC);
        said.setText("Copying " + nameOf(source) + " ...");

        new Thread(() -> {
            String bad = null;
            try (InputStream in = getContentResolver().openInputStream(source);
                 OutputStream out = new FileOutputStream(copyTo)) {
                if (in == null) throw new IOException("the file cannot be opened");
                byte[] buf = new byte[1 << 20];
                long done = 0, lastShown = 0;
                // The loop ends once read returns -1 at end of stream; a return of 0 would also
                // end it.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    // Progress is posted at most once per 8 MiB copied beyond the last update and
                    // never when the size is unknown, which also keeps the division below from
                    // dividing by zero.
                    if (size <= 0 || done - lastShown <= (8L << 20)) continue;
                    lastShown = done;
                    // Worked example: with size 700 MiB and done 9 MiB, part is 9·1000/700 = 12,
                    // so the bar shows 1.2% and the text shows 9 MB of 700 MB.
                    int part = (int) (done * 1000 / size);
                    // Poll-free progress: post the new position, never wait for it.
                    long shown = done >> 20;
                    main.post(() -> {
                        progress.setProgress(part);
                        said.setText("Copying ... " + shown + " MB of " + (size >> 20) + " MB");
                    });
                }
            } catch (IOException rejected) {
                // A provider that returns no stream lands here too, with the message thrown just
                // above.
                bad = "Copying failed: " + rejected.getMessage();
            }
            // The image is checked only after a complete copy, on the file as written, not on the
            // source.
            if (bad == null) bad = checkImage(copyTo);
            if (bad == null) {
                // The old copy is removed first so the rename has a free target; if the rename
                // then fails, no disc.bin remains and the next start shows this screen again.
                disc.delete();
                if (!copyTo.renameTo(disc)) bad = "Cannot move the copy into place.";
            }
            if (bad != null) {
                // Any failure removes the partial or rejected copy, so nothing but a checked image
                // is ever left as disc.bin.
                copyTo.delete();
            } else {
                // A good copy clears the earlier complaint and the local settings.
                new File(folder, PROBLEM).delete();
                new File(folder, LOCAL_CONFIG).delete();
            }
            // An effectively final copy, as the lambda below cannot capture the reassigned bad.
            String finalBad = bad;
            main.post(() -> {
                // Cleared on the UI thread together with re-enabling the button, after which
                // pick() works again.
                copying = false;
                progress.setVisibility(View.GONE);
                choose.setEnabled(true);
                if (finalBad != null) {
                    said.setText("Choose your disc image of Jade Cocoon (Europe,"
                            + " SLES-02201), a raw .bin.");
                    problem.setText(finalBad);
                    problem.setVisibility(View.VISIBLE);
                } else {
                    // On success the game starts and this screen finishes.
                    startGame();
                }
            });
        }).start();
    }

    // Rejects the common mistakes up front, with a message that says what to do: a file
    // too small, an image not of 2352-byte sectors (an .iso, a .cue), and one with no
    // ISO9660 volume.
    static String checkImage(File image) {
        // Returns null when the image passes, or else a message for the problem line; the cheap
        // length checks run before the file is opened.
        long size = image.length();
        // The image must at least reach the end of the sector with the volume descriptor.
        if (size < 17L * SECTOR) {
            return "The file is too small to be a disc image (" + size + " bytes).";
        }
        // A length that is not a whole number of raw sectors is rejected: 39984 bytes (17 sectors)
        // passes, 40000 bytes leaves 16 over and fails.
        if (size % SECTOR != 0) {
            return "This is not a raw disc image of "
                    + SECTOR + "-byte sectors (a .bin of MODE2/" + SECTOR + "). An .iso of"
                    + " 2048-byte sectors or a .cue does not work: choose the .bin.";
        }
        // The first ISO9660 volume descriptor sits in sector 16, behind the 24 bytes of
        // sync, header and subheader of a raw MODE2 sector.
        try (RandomAccessFile file = new RandomAccessFile(image, "r")) {
            byte[] vd = new byte[6];
            // Worked offset: 2352·16 + 24 = 37656; the six bytes read are the descriptor's type
            // byte followed by its five-character standard identifier.
            file.seek(SECTOR * VOLUME_SECTOR + 24);
            file.readFully(vd);
            String id = new String(vd, 1, 5, StandardCharsets.US_ASCII);
            // Type 1 marks the primary volume descriptor, and CD001 is the identifier ISO9660
            // requires there.
            if (vd[0] != 1 || !id.equals("CD001")) {
                return "This file is not a PlayStation disc image (no ISO9660 volume found).";
            }
        } catch (IOException e) {
            return "Cannot read the copy: " + e.getMessage();
        }
        return null;
    }

    private void startGame() {
        Intent game = new Intent(this, MainActivity.class);
        // finish() right after the start removes the disc screen, so it does not remain behind the
        // game.
        game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(game);
        finish();
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException rare) {
            return "";
        }
    }

    private static String readProblem(File folder) {
        File note = new File(folder, PROBLEM);
        // No note means no problem to show, signalled by null.
        if (!note.isFile()) return null;
        try (InputStream in = new FileInputStream(note)) {
            // The note's text is shown as UTF-8 after a fixed lead-in; a read error returns null,
            // which keeps the problem line hidden.
            return "The game could not use the last image:\n"
                    + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException rare) {
            return null;
        }
    }

    /**
     * Asks the provider for OpenableColumns.SIZE; returns -1 when there is no cursor, no row or a
     * null size, or the query throws.
     */
    private long sizeOf(Uri source) {
        try (Cursor cursor = getContentResolver().query(
                source, new String[] { android.provider.OpenableColumns.SIZE }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (RuntimeException rare) {
            // The size is only used for a progress bar.
        }
        return -1;
    }

    /**
     * Asks the provider for the display name, falling back to a generic phrase on the same
     * failures as sizeOf.
     */
    private String nameOf(Uri source) {
        try (Cursor cursor = getContentResolver().query(
                source, new String[] { android.provider.OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException rare) {
            // A name for the progress line only.
        }
        return "the disc image";
    }
}
