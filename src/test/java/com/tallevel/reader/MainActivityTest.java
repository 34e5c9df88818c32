/*
 * Covers the main screen against the sample stub host: device id and clipboard, catalog and
 * offline library, downloads with a checksum, activation, locked books, notices, app updates,
 * copied device data, a clock set back and the reader's media log. launch builds MainActivity and
 * waits until either the catalog or an "unavailable" status is drawn, so it works with the host up
 * or stopped. Dialogs are found by title through the newest alert dialog, and buttons are pressed
 * followed by idling the main looper so any follow-up dialog has been shown. Several tests also
 * start BookViewActivity directly with the extras MainActivity would send.
 */
package com.tallevel.reader;

import static com.tallevel.reader.TestSupport.find;
import static com.tallevel.reader.TestSupport.screenText;
import static com.tallevel.reader.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.tallevel.stubs.StubHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private StubHost host;

    @Before
    public void startHost() throws Exception {
        host = StubHost.startSample();
        // The daily update check stays for the update test alone.
        context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putLong("last_check", System.currentTimeMillis()).commit();
    }

    @After
    public void stopHost() {
        try { host.stop(); } catch (Throwable ignored) {}
    }

    private MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Either text ends the wait: the workbook title once the catalog arrives, "unavailable"
        // once the host cannot be reached.
        waitFor("the library", () -> screen(activity).contains("Mathematics 7 Workbook") || screen(activity).contains("unavailable"));
        return activity;
    }

    private static String screen(MainActivity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    private static void click(MainActivity activity, String rowTag, String text) {
        View button = find(activity.getWindow().getDecorView(), rowTag, text);
        assertNotNull(text + " in " + rowTag, button);
        assertTrue(button.performClick());
    }

    /**
     * A packed sample placed at files/books/<id>.ppbook is what the library treats as a downloaded
     * book, so its row offers Open without any download.
     */
    private File placeBook(String bookId) throws Exception {
        File file = new File(context.getFilesDir(), "books/" + bookId + ".ppbook");
        file.getParentFile().mkdirs();
        return TestSupport.packSample(bookId, file);
    }

    /**
     * Polls because dialogs appear after background work; String.valueOf turns a missing title
     * into "null", which never equals a requested title, so the wait simply goes on.
     */
    private static AlertDialog dialogTitled(String title) throws Exception {
        waitFor("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The idle after the click runs whatever the button posted, so a dialog opened in answer is
     * already shown when the caller looks for it.
     */
    private static void press(AlertDialog dialog, int which) {
        assertTrue(dialog.getButton(which).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void startShowsDeviceIdAndCopiesIt() throws Exception {
        MainActivity activity = launch();
        // The id is read from LicenseManager, so the screen must show the same value the licence
        // code uses.
        String deviceId = new LicenseManager(context).getDeviceId();
        assertTrue(screen(activity).contains("Device ID: " + deviceId));
        click(activity, null, "Copy");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(deviceId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The guard's first check runs after its start delay and reports to the monitor line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the licence monitor", () -> !screen(activity).contains("Licence monitor: starting"));
        // With no licences stored, the monitor line is expected to report zero active and zero
        // restricted.
        assertTrue(screen(activity), screen(activity).contains("| active 0 | restricted 0"));
    }

    @Test
    public void libraryListsTheCatalogAndKeepsDownloadedBooksOffline() throws Exception {
        placeBook("MATH7-WB");
        MainActivity activity = launch();
        String text = screen(activity);
        // The student book was never placed, so its row reads as neither downloaded nor activated,
        // while the placed workbook offers Open.
        assertTrue(text, text.contains("Mathematics 7\nMathematics 7 Student Book\nNot downloaded. Not activated."));
        assertTrue(text.contains("Game: Number Race"));
        assertNotNull(find(activity.getWindow().getDecorView(), "MATH7-WB", "Open"));

        host.stop();
        // With the host stopped, Refresh must fall back to the offline library and still keep the
        // placed workbook openable.
        click(activity, null, "Refresh");
        waitFor("the offline status", () -> screen(activity).contains("Online library unavailable"));
        assertNotNull(find(activity.getWindow().getDecorView(), "MATH7-WB", "Open"));
    }

    @Test
    public void downloadedBookIsCheckedAndATamperedOneRefused() throws Exception {
        MainActivity activity = launch();
        click(activity, "MATH7-WB", "Download");
        waitFor("the downloaded book", () -> find(activity.getWindow().getDecorView(), "MATH7-WB", "Open") != null);
        // A freshly downloaded book has no verified licence yet, so its row asks for one online
        // check.
        assertTrue(screen(activity).contains("Connect to the Internet once to verify this book license."));
        assertTrue(new File(context.getFilesDir(), "books/MATH7-WB.ppbook").exists());

        // The file under target/stub-site is the copy the next download fetches; flipping the
        // lowest bit of its middle byte keeps its length but changes its content and so its
        // checksum. A second seek is needed because read moved the pointer one byte on.
        try (RandomAccessFile raf = new RandomAccessFile("target/stub-site/books/MATH7-SB.ppbook", "rw")) {
            raf.seek(raf.length() / 2);
            int b = raf.read();
            raf.seek(raf.length() / 2);
            raf.write(b ^ 1);
        }
        click(activity, "MATH7-SB", "Download");
        assertTrue(message(dialogTitled("Download failed")).contains("checksum"));
        // A failed check must leave no book file behind.
        assertFalse(new File(context.getFilesDir(), "books/MATH7-SB.ppbook").exists());
    }

    @Test
    public void emptyAndForeignCodesAreRefused() throws Exception {
        placeBook("MATH7-SB");
        MainActivity activity = launch();
        // The empty code is refused before any server check and gets a dialog titled "Activation";
        // the other code gets "Activation failed". Neither may store a licence.
        for (String code : new String[] {"", "PP5.AAAAAAAA.BBBBBBBB"}) {
            click(activity, "MATH7-SB", "Activate");
            AlertDialog ask = dialogTitled("Activate Mathematics 7 Student Book");
            TestSupport.first(ask.getWindow().getDecorView(), EditText.class).setText(code);
            press(ask, DialogInterface.BUTTON_POSITIVE);
            AlertDialog answer = dialogTitled(code.isEmpty() ? "Activation" : "Activation failed");
            assertFalse(message(answer).isEmpty());
            // Dismissing the answer closes it before the next round opens a new ask dialog.
            answer.dismiss();
        }
        assertTrue(new LicenseManager(context).listStoredLicenseTargets().isEmpty());
    }

    @Test
    public void lockedBookIsNotOpenedAndTheReaderClosesItsLockedBook() throws Exception {
        File book = placeBook("MATH7-SB");
        MainActivity activity = launch();
        click(activity, "MATH7-SB", "Open");
        AlertDialog locked = dialogTitled("Book is locked");
        // Opening a book without a licence shows the locked dialog, and its positive button leads
        // straight to activation; no reader is started.
        assertEquals("Not activated.", message(locked));
        press(locked, DialogInterface.BUTTON_POSITIVE);
        dialogTitled("Activate Mathematics 7 Student Book");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Behind the check: the reader started as MainActivity starts it.
        File zip = new BookPackage(context).ensureZipCache(book, new File(context.getFilesDir(), "book_cache"), null);
        // Started directly, the reader bypasses the library's check, so the test can see whether
        // the reader closes an unlicensed book on its own.
        Intent open = new Intent(context, BookViewActivity.class).putExtra("title", "Mathematics 7 Student Book")
                .putExtra("zipPath", zip.getAbsolutePath()).putExtra("bookId", "MATH7-SB").putExtra("entitlementId", "MATH7")
                .putExtra("videoPackId", "MATH7-SB-VIDEOS").putExtra("licenseTargetId", "MATH7-SB");
        BookViewActivity reader = Robolectric.buildActivity(BookViewActivity.class, open).setup().get();
        String url = shadowOf(TestSupport.first(reader.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // The reader serves the book from a local loopback server, whose page must carry the
        // book's title.
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        String page = new String(TestSupport.body(TestSupport.get(url, null)), StandardCharsets.UTF_8);
        assertTrue(page.contains("Mathematics 7 Student Book"));
        // 1500 ms lies past the reader's own licence watch, which starts no earlier than 1200 ms,
        // so by then it has found the book locked and is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void noticesAreShownAndDismissed() throws Exception {
        MainActivity activity = launch();
        waitFor("notices", () -> screen(activity).contains("Maintenance"));
        assertTrue(screen(activity).contains("Welcome\nThe new school year's books are in the library.\nDismiss"));
        click(activity, null, "Dismiss");
        // A dismissed notice disappears at once; the second launch shows it stays hidden while the
        // other notice still shows.
        assertFalse(screen(activity).contains("Welcome"));

        MainActivity again = launch();
        waitFor("notices", () -> screen(again).contains("Maintenance"));
        assertFalse(screen(again).contains("Welcome"));
    }

    @Test
    public void updateIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // Granting install permission up front means the offer goes straight to download and
        // installer without a permission prompt.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = launch();
        click(activity, null, "Check for updates");
        AlertDialog offer = dialogTitled("New version available");
        assertTrue(message(offer).contains("New: 2.7.280w"));
        press(offer, DialogInterface.BUTTON_POSITIVE);
        waitFor("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        Uri uri = install.getData();
        // The installer gets a content URI from the app's own provider, and its bytes must equal
        // the APK the host serves.
        assertEquals("content://com.tallevel.reader.updates/update.apk", uri.toString());
        byte[] served = Files.readAllBytes(new File("stubs/sample/app/TalleVelReader-2.7.280w.apk").toPath());
        assertArrayEquals(served, Utils.readAll(context.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void requiredUpdateIsOfferedAgainWhenInstallPermissionIsRefused() throws Exception {
        java.nio.file.Path manifest = new File("target/stub-site/update.json").toPath();
        String json = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);
        // Putting forceUpdate first in the served manifest marks the update as required; the first
        // "{" becomes "{\"forceUpdate\": true," so the keys that were there follow it.
        Files.write(manifest, json.replaceFirst("\\{", "{\"forceUpdate\": true,").getBytes(StandardCharsets.UTF_8));
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity activity = launch();
        click(activity, null, "Check for updates");
        press(dialogTitled("Update required"), DialogInterface.BUTTON_POSITIVE);
        // Refusing the install permission must not drop a required update: the required dialog is
        // expected to be shown again.
        press(dialogTitled("Allow app updates"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialogTitled("Update required").isShowing());
    }

    @Test
    public void copiedActivationDataIsOfferedForReactivation() throws Exception {
        // The bound id is stored before the first launch, so the app finds activation data already
        // present and is expected to offer reactivation; pressing yes must clear the copied-data
        // state.
        context.getSharedPreferences("tallevel-device", Context.MODE_PRIVATE).edit().putString("deviceIdV3Bound", "PP-0000-0000-0000-0000").commit();
        launch();
        AlertDialog copied = dialogTitled("Copied activation data");
        press(copied, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new LicenseManager(context).isClonedDeviceData());
    }

    @Test
    public void turnedBackClockShowsTheGateAndClosesAnOpenBook() throws Exception {
        // 24 × 3600000 = 86400000 ms, so the last trusted server time lies one day after the
        // device clock, which then reads as turned back.
        TrustedTime.recordServerTime(context, System.currentTimeMillis() + 24L * 3600_000L);
        File zip = new BookPackage(context).ensureZipCache(placeBook("MATH7-SB"), new File(context.getFilesDir(), "book_cache"), null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent open = new Intent(context, BookViewActivity.class).putExtra("zipPath", zip.getAbsolutePath()).putExtra("bookId", "MATH7-SB");
        BookViewActivity reader = Robolectric.buildActivity(BookViewActivity.class, open).setup().get();

        // The guard's first check runs at 800 ms; the reader's own licence watch not before 1200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // The guard broadcast makes the open reader finish before the reader's own watch would
        // run.
        waitFor("the gate broadcast", reader::isFinishing);
        // 200 more ms let the main screen show its gate dialog after the broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(screenText(findGate()).contains("Date & Time Verification Required"));
        main.get().finish();
    }

    @Test
    public void readerMediaLogIsShownAndSaved() throws Exception {
        File zip = new BookPackage(context).ensureZipCache(placeBook("MATH7-SB"), new File(context.getFilesDir(), "book_cache"), null);
        Intent open = new Intent(context, BookViewActivity.class).putExtra("zipPath", zip.getAbsolutePath()).putExtra("bookId", "MATH7-SB");
        BookViewActivity reader = Robolectric.buildActivity(BookViewActivity.class, open).setup().get();
        // A long press on the Back button is what opens the media diagnostics dialog.
        assertTrue(find(reader.getWindow().getDecorView(), null, "‹ Back").performLongClick());
        AlertDialog log = dialogTitled("Media diagnostics");
        press(log, DialogInterface.BUTTON_NEUTRAL);
        // The neutral button asks for a document to save to, and the log is written to whatever
        // URI the result carries.
        Intent create = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());

        File saved = new File(context.getCacheDir(), "saved.log");
        shadowOf(reader).receiveResult(create, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("TalleVel Reader 2.7.273w on Android"));
        assertTrue(text.contains("diagnostic-build"));
    }

    /**
     * The gate is found among all shown dialogs by its "Check Activation" text, since it is not
     * taken from the latest alert dialog like the other dialogs here; an AssertionError is thrown
     * when none matches.
     */
    private static View findGate() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && screenText(dialog.getWindow().getDecorView()).contains("Check Activation")) return dialog.getWindow().getDecorView();
        }
        throw new AssertionError("no gate shown");
    }
}
