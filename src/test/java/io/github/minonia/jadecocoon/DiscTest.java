/*
 * Drives the disc screen under Robolectric: a test content provider serves a synthetic raw image
 * as if the system picker had chosen it, and the tests check the picker request, the copy into the
 * game folder, the image check and the problem note. image builds raw 2352-byte-sector images with
 * or without a primary volume descriptor, serve registers the provider and writes the bytes it
 * serves, and pickAndCopy clicks the button and feeds the picker's answer back. The copy runs off
 * the UI thread, so tests that need its outcome poll with await.
 */
package io.github.minonia.jadecocoon;

import static io.github.minonia.jadecocoon.StartTest.APP;
import static io.github.minonia.jadecocoon.StartTest.await;
import static io.github.minonia.jadecocoon.StartTest.inGameFolder;
import static io.github.minonia.jadecocoon.StartTest.launch;
import static io.github.minonia.jadecocoon.StartTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

// The disc screen: the picker, the copy and its check, and the problem note.
@RunWith(RobolectricTestRunner.class)
public class DiscTest {
    /**
     * The tests find the button by this text through shown, so it must match the screen's label at
     * least in part.
     */
    static final String CHOOSE = "Choose disc image (.bin)";

    // A document provider, as the system picker's answer points to one: it serves the file
    // "picked" in its cache folder, with its name and size.
    public static class Picked extends ContentProvider {
        /**
         * The authority "picked" is the one serve registers the provider under, so a resolver call
         * on this URI lands in Picked.
         */
        static final Uri URI = Uri.parse("content://picked/document/7");

        /**
         * Resolved on each call against the application cache folder; serve writes the image here
         * before the picker's answer arrives.
         */
        static File file() {
            return new File(APP.getCacheDir(), "picked");
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Answers only the columns asked for: SIZE gets the file's current length and
                // every other requested column gets "mine.bin", which the screen shows as the
                // name, as in "Copying mine.bin ...". One row is returned.
                row[i] = columns[i].equals(OpenableColumns.SIZE) ? file().length() : "mine.bin";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A read-only descriptor on the cache file, so the copy reads exactly the bytes serve
            // wrote.
            return ParcelFileDescriptor.open(file(), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
    }

    // A raw image of the given number of 2352-byte sectors, with a primary ISO9660 volume
    // descriptor in sector 16 when volume is set.
    static byte[] image(int sectors, boolean volume) {
        // Example: 18 sectors give 42336 bytes; the descriptor bytes end at 2352*16+30 = 37662, so
        // at least 17 sectors (39984 bytes) are needed to hold them.
        byte[] image = new byte[sectors * 2352];
        // A repeating nonzero pattern, so a copy that drops, shifts or zeroes bytes fails the
        // byte-for-byte comparisons.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 31);
        // The descriptor is placed 24 bytes into sector 16; type byte 1 there marks a primary
        // volume descriptor.
        image[2352 * 16 + 24] = 1;
        // CD001 is the ISO9660 standard identifier; CD002 keeps the layout but leaves no
        // recognisable volume, the rejected case.
        byte[] id = (volume ? "CD001" : "CD002").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, image, 2352 * 16 + 25, id.length);
        return image;
    }

    static File written(File file, byte[] bytes) throws Exception {
        Files.write(file.toPath(), bytes);
        return file;
    }

    // Registers the provider, serving the image given.
    private static void serve(byte[] picked) throws Exception {
        // Registered under "picked" to match URI; the file is written afterwards but before any
        // picker answer, so it exists when the screen opens it.
        Robolectric.setupContentProvider(Picked.class, "picked");
        written(Picked.file(), picked);
    }

    // Clicks the button and answers the picker with the picked document.
    private static Activity pickAndCopy(byte[] picked) throws Exception {
        serve(picked);
        // ASK keeps the disc screen open even when a disc already sits in the game folder.
        Activity disc = launch(new Intent().putExtra(DiscActivity.ASK, true)).get();
        shown(disc, CHOOSE).performClick();
        IntentForResult pick = shadowOf(disc).getNextStartedActivityForResult();
        // receiveResult routes the answer back under the picker's own request code; it only starts
        // the copy, which runs on a worker, so callers must await its outcome.
        shadowOf(disc).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Picked.URI));
        return disc;
    }

    @Test
    public void buttonOpensThePickerAndIgnoresCancelledOrForeignAnswers() throws Exception {
        Activity disc = launch(new Intent()).get();
        TextView choose = shown(disc, CHOOSE);
        choose.performClick();
        IntentForResult pick = shadowOf(disc).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", pick.intent.getType());
        // Request code 1 is the one the screen acts on; a foreign code is tried below.
        assertEquals(1, pick.requestCode);

        // The provider is ready with a good image, so only the screen's filtering can explain that
        // no copy starts.
        serve(image(17, true));
        // Three answers to ignore: cancelled, OK without data, and a proper URI under request code
        // 2, which receiveResult cannot send since it reuses the picker's code, hence the direct
        // call.
        shadowOf(disc).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(disc).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        ((DiscActivity) disc).onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Picked.URI));
        // Ignored answers leave the button enabled, create no .part file and show no Copying line.
        assertTrue(choose.isEnabled());
        assertFalse(new File(DiscActivity.gameFolder(APP), DiscActivity.DISC + ".part").exists());
        assertNull(shown(disc, "Copying"));
    }

    @Test
    public void goodImageBecomesTheDiscAndStartsTheGame() throws Exception {
        File folder = DiscActivity.gameFolder(APP);
        // An existing disc that differs from the picked one, so its replacement shows in the
        // bytes.
        written(new File(folder, DiscActivity.DISC), image(20, false));
        // The old problem note and local config must both be deleted once a new disc is in place.
        File note = inGameFolder(DiscActivity.PROBLEM, "old");
        File local = inGameFolder(DiscActivity.LOCAL_CONFIG, "x = 1");
        byte[] picked = image(18, true);
        Activity disc = pickAndCopy(picked);
        assertTrue(shown(disc, "Copying mine.bin ...") != null);
        // No second picker while the copy runs.
        shown(disc, CHOOSE).performClick();
        assertNull(shadowOf(disc).getNextStartedActivityForResult());

        // The screen finishes only after the copy and its check succeed.
        await(disc::isFinishing);
        assertArrayEquals(picked, Files.readAllBytes(new File(folder, DiscActivity.DISC).toPath()));
        assertFalse(note.exists() || local.exists());
        // The copy is written as DISC + ".part" and must not be left behind.
        assertFalse(new File(folder, DiscActivity.DISC + ".part").exists());
        assertEquals(MainActivity.class.getName(),
                shadowOf(disc).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badImageShowsWhyAndKeepsTheOldDisc() throws Exception {
        // The old disc is itself a valid image, so keeping it is observable by its bytes.
        byte[] old = image(20, true);
        File disc = written(new File(DiscActivity.gameFolder(APP), DiscActivity.DISC), old);
        Activity screen = pickAndCopy(image(18, false));
        TextView choose = shown(screen, CHOOSE);
        // The button comes back once the check has failed, which marks the end of the worker's
        // run.
        await(choose::isEnabled);
        assertTrue(shown(screen, "no ISO9660 volume found") != null);
        assertArrayEquals(old, Files.readAllBytes(disc.toPath()));
        assertFalse(new File(disc.getPath() + ".part").exists());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void checkImageRejectsTheCommonMistakes() throws Exception {
        File dir = APP.getCacheDir();
        // 16 sectors make 37632 bytes, too short to reach the descriptor in sector 16, and the
        // message names that byte count.
        assertEquals("The file is too small to be a disc image (37632 bytes).",
                DiscActivity.checkImage(written(new File(dir, "small"), new byte[2352 * 16])));
        byte[] iso = image(18, true);
        // 18 sectors plus 16 bytes make 42352 bytes, not a whole number of 2352-byte sectors; the
        // test expects the "not a raw disc image" message.
        assertTrue(DiscActivity.checkImage(written(new File(dir, "iso"),
                Arrays.copyOf(iso, iso.length + 16))).startsWith("This is not a raw disc image"));
        assertTrue(DiscActivity.checkImage(written(new File(dir, "novolume"), image(17, false)))
                .contains("no ISO9660 volume"));
        byte[] type2 = image(17, true);
        // Type 2 instead of 1 at the type byte: CD001 is present but the descriptor is not
        // primary, so still no volume.
        type2[2352 * 16 + 24] = 2;
        assertTrue(DiscActivity.checkImage(written(new File(dir, "type2"), type2))
                .contains("no ISO9660 volume"));
        // null means the image passed; 17 sectors is the smallest count that holds the descriptor.
        assertNull(DiscActivity.checkImage(written(new File(dir, "good"), image(17, true))));
    }

    @Test
    public void newIntentShowsAProblemNoteWrittenMeanwhile() throws Exception {
        // Launched before any note exists, so the note can only be seen through the new intent.
        ActivityController<? extends Activity> disc = launch(new Intent());
        assertNull(shown(disc.get(), "could not use"));
        inGameFolder(DiscActivity.PROBLEM, "The game stopped at sector 12.");
        // Delivers onNewIntent to the running activity, which must read the folder again to find
        // the note.
        disc.newIntent(new Intent());
        assertEquals("The game could not use the last image:\nThe game stopped at sector 12.",
                shown(disc.get(), "could not use").getText().toString());
    }
}
