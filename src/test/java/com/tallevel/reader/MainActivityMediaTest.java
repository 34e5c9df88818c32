/*
 * Drives the library screen through its media downloads: book audio, video packs, a picked video
 * pack file and a game. Each test starts the sample stub host, places one packed MATH7-SB book and
 * its zip cache in app storage, and only then builds MainActivity, so the first screen already has
 * a row for that book. Buttons are found by their row tag and label and clicked, and the test then
 * polls the rendered screen text until the expected status line appears. Two tests go past the
 * library: one into the book reader's video bridge, one to the game's download checksum.
 */
package com.tallevel.reader;

import static com.tallevel.reader.TestSupport.find;
import static com.tallevel.reader.TestSupport.screenText;
import static com.tallevel.reader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.tallevel.stubs.StubHost;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMediaTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private StubHost host;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        host = StubHost.startSample();
        // Storing the current time as "last_check" marks the daily update check as just done, so
        // the launch does not run it.
        context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putLong("last_check", System.currentTimeMillis()).commit();
        File book = new File(context.getFilesDir(), "books/MATH7-SB.ppbook");
        book.getParentFile().mkdirs();
        // The zip cache is built before the activity exists, so the library finds MATH7-SB already
        // in storage when it first draws its rows.
        new BookPackage(context).ensureZipCache(TestSupport.packSample("MATH7-SB", book), new File(context.getFilesDir(), "book_cache"), null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The game entry comes from the online catalog, so its presence shows the catalog has
        // loaded before any test clicks.
        waitFor("the library", () -> screen().contains("Game: Number Race"));
    }

    @After
    public void stopHost() {
        // One test stops the host itself, so a second stop here is wrapped and anything it throws
        // is ignored, so it cannot fail the run.
        try { host.stop(); } catch (Throwable ignored) {}
    }

    private String screen() {
        return screenText(activity.getWindow().getDecorView());
    }

    /**
     * Reads only the text under the view tagged with the book id, so a status line is checked
     * against that book and not against another row with the same wording.
     */
    private String row(String rowTag) {
        return screenText(activity.getWindow().getDecorView().findViewWithTag(rowTag));
    }

    /**
     * Callers pass null as the tag for buttons that belong to no book row. performClick returns
     * true only when a click listener ran, so a button with no handler fails here.
     */
    private void click(String rowTag, String text) {
        View button = find(activity.getWindow().getDecorView(), rowTag, text);
        assertNotNull(text + " in " + rowTag, button);
        assertTrue(button.performClick());
    }

    @Test
    public void bookAudioIsDownloaded() throws Exception {
        assertTrue(screen().contains("Offline audio: Not scanned"));
        click("MATH7-SB", "Download audio");
        waitFor("the audio", () -> screen().contains("Offline audio: 2 / 2 downloaded"));
    }

    @Test
    public void videoPackIsDownloadedAndStillCountedOffline() throws Exception {
        // Before any download both videos of the pack are counted as missing.
        assertTrue(row("MATH7-SB").contains("Offline videos: 0 / 2"));
        click("MATH7-SB", "Download videos");
        waitFor("the videos", () -> row("MATH7-SB").contains("Offline videos: 2 / 2"));

        // A start without the catalog: the row of the downloaded book keeps its pack's key.
        host.stop();
        // A fresh MainActivity is built after the host stopped, so the library is drawn without a
        // catalog.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the offline library", () -> screen().contains("Online library unavailable"));
        assertTrue(row("MATH7-SB"), row("MATH7-SB").contains("Offline videos: 2 / 2"));
    }

    @Test
    public void listedVideosAreDownloadedAndPlayedByTheReader() throws Exception {
        assertTrue(row("SCI7-SB"), row("SCI7-SB").contains("Offline videos: 0 / 2"));
        click("SCI7-SB", "Download videos");
        waitFor("the videos", () -> row("SCI7-SB").contains("Offline videos: 2 / 2"));

        // The reader as MainActivity starts it: a videos list is kept under the book's own key.
        File zip = new BookPackage(context).ensureZipCache(TestSupport.packSample("SCI7-SB", new File(context.getCacheDir(), "SCI7-SB.ppbook")), new File(context.getFilesDir(), "book_cache"), null);
        // The extras name the zip, the book, its entitlement, its video list and its licence
        // target, as the reader needs them to serve the page and find stored videos.
        Intent open = new Intent(context, BookViewActivity.class).putExtra("zipPath", zip.getAbsolutePath()).putExtra("bookId", "SCI7-SB")
                .putExtra("entitlementId", "SCI7").putExtra("videoPackId", "SCI7-SB").putExtra("licenseTargetId", "SCI7-SB");
        BookViewActivity reader = Robolectric.buildActivity(BookViewActivity.class, open).setup().get();
        // The shadow returns the object the reader registered on its WebView under this name, the
        // same one page script would call.
        Object bridge = shadowOf(TestSupport.first(reader.getWindow().getDecorView(), WebView.class)).getJavascriptInterface("TalleVelVideoBridge");
        // The method is called by reflection because the bridge's type is not referenced from the
        // test; setAccessible lets the call through even if that type is not public.
        Method play = bridge.getClass().getMethod("playVimeo", String.class);
        play.setAccessible(true);
        // The id must be one of the two videos just stored for SCI7-SB; the player is then
        // expected to start with that video's title, "Plants".
        play.invoke(bridge, "700000012");
        // Runs main-looper work due within the next 200 ms, so a player launch the bridge posts to
        // the UI thread has happened before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(OfflineVideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Plants", started.getStringExtra("title"));
        reader.finish();
    }

    @Test
    public void pickedVideoPackIsImportedAndAnotherFileRefused() throws Exception {
        File pack = new File(context.getCacheDir(), "picked/MATH7-SB-VIDEOS.ppvpack");
        // The pack is fetched from the stub host into the cache folder to stand for the file a
        // user would pick.
        new OnlineLibraryClient(context).downloadToFile("http://127.0.0.1:8770/videos/MATH7-SB-VIDEOS.ppvpack", pack, null);
        click(null, "Import video pack");
        // The import button starts a document picker for a result; the recorded intent is read
        // back so the answer can be sent to the same request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Delivering RESULT_OK with the pack's file URI is what the activity would get back from
        // the picker.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pack)));
        waitFor("the import", () -> screen().contains("Imported MATH7-SB videos: 2 videos"));
        assertTrue(screen().contains("Offline videos: 2 / 2"));

        // A JSON file is offered where a pack is expected; the relative path resolves against the
        // working directory, so getAbsoluteFile is used to give Uri.fromFile a full path.
        File notPack = new File("stubs/sample/notices.json");
        click(null, "Import video pack");
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notPack.getAbsoluteFile())));
        waitFor("the refusal", () -> screen().contains("Import failed"));
        // The refusal is also expected as an alert dialog, not only as screen text.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void gameIsDownloadedAndPlayed() throws Exception {
        click("MATH7-GAME", "Download");
        // The Play button only appears once the download has finished, so its presence is the
        // signal that the game is stored.
        waitFor("the game", () -> find(activity.getWindow().getDecorView(), "MATH7-GAME", "Play") != null);
        click("MATH7-GAME", "Play");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Number Race", play.getStringExtra("title"));
        File zip = new File(play.getStringExtra("gamePath"));
        OnlineLibraryClient client = new OnlineLibraryClient(context);
        // The stored zip is checked against the sha256 of the catalog's first game, which the test
        // takes to be Number Race; the host is still running, so the catalog can be fetched again.
        assertTrue(client.verifySha256IfProvided(zip, client.fetchCatalog().games.get(0).sha256));
    }
}
