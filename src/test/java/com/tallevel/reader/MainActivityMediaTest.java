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
import android.view.View;

import com.tallevel.stubs.StubHost;

import java.io.File;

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
        context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putLong("last_check", System.currentTimeMillis()).commit();
        File book = new File(context.getFilesDir(), "books/MATH7-SB.ppbook");
        book.getParentFile().mkdirs();
        new BookPackage(context).ensureZipCache(TestSupport.packSample("MATH7-SB", book), new File(context.getFilesDir(), "book_cache"), null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the library", () -> screen().contains("Game: Number Race"));
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private String screen() {
        return screenText(activity.getWindow().getDecorView());
    }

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
    public void videoPackIsDownloaded() throws Exception {
        assertTrue(screen().contains("Offline videos: 0 / 2"));
        click("MATH7-SB", "Download videos");
        waitFor("the videos", () -> screen().contains("Offline videos: 2 / 2"));
    }

    @Test
    public void pickedVideoPackIsImportedAndAnotherFileRefused() throws Exception {
        File pack = new File(context.getCacheDir(), "picked/MATH7-SB-VIDEOS.ppvpack");
        new OnlineLibraryClient(context).downloadToFile("http://127.0.0.1:8770/videos/MATH7-SB-VIDEOS.ppvpack", pack, null);
        click(null, "Import video pack");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pack)));
        waitFor("the import", () -> screen().contains("Imported MATH7-SB videos: 2 videos"));
        assertTrue(screen().contains("Offline videos: 2 / 2"));

        File notPack = new File("stubs/sample/notices.json");
        click(null, "Import video pack");
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notPack.getAbsoluteFile())));
        waitFor("the refusal", () -> screen().contains("Import failed"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void gameIsDownloadedAndPlayed() throws Exception {
        click("MATH7-GAME", "Download");
        waitFor("the game", () -> find(activity.getWindow().getDecorView(), "MATH7-GAME", "Play") != null);
        click("MATH7-GAME", "Play");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Number Race", play.getStringExtra("title"));
        File zip = new File(play.getStringExtra("gamePath"));
        OnlineLibraryClient client = new OnlineLibraryClient(context);
        assertTrue(client.verifySha256IfProvided(zip, client.fetchCatalog().games.get(0).sha256));
    }
}
