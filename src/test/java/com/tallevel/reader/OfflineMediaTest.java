/*
 * Tests offline audio and video storage and the local servers that hand content to WebViews,
 * against one stub host shared by every test in the class. Book audio is scanned from a prepared
 * book zip, downloaded, and then served either through intercept or from BookCacheServer under
 * /__ppmedia/. Video packs are stored by download and by importing a .ppvpack file, are decrypted
 * for the native player, and an altered pack or stored copy must be refused. A downloaded game zip
 * is served to its WebView over loopback.
 */
package com.tallevel.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.tallevel.stubs.StubHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineMediaTest {

    /**
     * Started once before the class and stopped once after it, so each test talks to the same
     * host.
     */
    private static StubHost host;
    /**
     * The first audio URL the scan is expected to report; intercept is later asked for this exact
     * string.
     */
    private static final String AUDIO_1 = "http://127.0.0.2:8770/audio/MATH7-SB/unit1-listen.mp3";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();

    @BeforeClass public static void startHost() throws Exception { host = StubHost.startSample(); }

    @AfterClass public static void stopHost() { host.stop(); }

    /**
     * Each call packs the sample into the rule's temporary folder, which is fresh for each test,
     * and builds its zip cache there.
     */
    private File preparedZip() throws Exception {
        File book = TestSupport.packSample("MATH7-SB", tmp.newFile("MATH7-SB.ppbook"));
        return new BookPackage(context).ensureZipCache(book, tmp.newFolder("cache"), null);
    }

    @Test
    public void bookAudioIsFoundDownloadedAndServedFromDisk() throws Exception {
        OfflineMediaManager media = new OfflineMediaManager(context);
        File zip = preparedZip();
        ArrayList<OfflineMediaManager.MediaItem> found = media.scanBookZip("MATH7-SB", zip, null);
        assertEquals(2, found.size());
        assertEquals(AUDIO_1, found.get(0).originalUrl);

        media.downloadAll("MATH7-SB", zip, null);
        assertEquals("Offline audio: 2 / 2 downloaded", media.statusText("MATH7-SB"));
        // The runtime map must be prepared after the download, so intercept can answer AUDIO_1
        // from disk.
        media.prepareRuntimeAudioMap("MATH7-SB");
        WebResourceResponse response = media.intercept("MATH7-SB", AUDIO_1);
        assertNotNull(response);
        assertArrayEquals(Files.readAllBytes(new File("stubs/sample/audio/MATH7-SB/unit1-listen.mp3").toPath()), Utils.readAll(response.getData()));
    }

    @Test
    public void bothPackFormatsStoreEveryVideoAndPlay() throws Exception {
        OnlineLibraryClient client = new OnlineLibraryClient(context);
        // The test takes the catalog's first book to be MATH7-SB with its video pack.
        OnlineLibraryClient.VideoPackItem pack = client.fetchCatalog().books.get(0).offlineVideoPack;
        OfflineVideoManager videos = new OfflineVideoManager(context);
        String key = videos.storageKeyFor("MATH7-SB", pack);
        assertEquals("MATH7-SB-VIDEOS", key);

        assertEquals(2, videos.downloadPack(key, pack, client, null).size());
        assertTrue(videos.isPackDownloaded(key, pack));
        assertEquals(2, videos.countPackDownloaded(key, pack));

        File pp2 = new File(tmp.newFolder(), "MATH7-SB-VIDEOS.ppvpack");
        client.downloadToFile("http://127.0.0.1:8770/videos/MATH7-SB-VIDEOS.ppvpack", pp2, null);
        // Deleting the stored videos before the import makes the later count reflect the imported
        // pack alone.
        videos.deleteVideoStorage(key);
        OfflineVideoManager.PackImportResult imported = videos.importPack(pp2, null);
        assertEquals(2, imported.videoCount);
        assertEquals(key, imported.storageKey);
        assertEquals(2, videos.countPackDownloaded(key, null));

        // The launch succeeds only when a stored copy of that id exists under the key.
        assertTrue(videos.launchNativeForVimeoId(key, "700000001"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(OfflineVideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        byte[] plain = Files.readAllBytes(new File("stubs/sample/videos/MATH7-SB-VIDEOS/700000001-Whole-numbers.mp4").toPath());
        // Stored files end in .ppvenc, yet the player is handed a file with the plain mp4's bytes,
        // so the launch decrypts it first.
        assertArrayEquals(plain, Files.readAllBytes(new File(started.getStringExtra("videoPath")).toPath()));

        // A stored copy that no longer decrypts is not answered with the launch page.
        try (RandomAccessFile raf = new RandomAccessFile(new File(videos.bookVideoDir(key), "700000002-Fractions.mp4.ppvenc"), "rw")) {
            raf.setLength(raf.length() - 1);
        }
        assertNull(videos.intercept(key, "https://player.vimeo.com/video/700000002"));
    }

    @Test
    public void alteredProtectedPackIsRefused() throws Exception {
        File pp2 = new File(tmp.newFolder(), "MATH7-SB-VIDEOS.ppvpack");
        new OnlineLibraryClient(context).downloadToFile("http://127.0.0.1:8770/videos/MATH7-SB-VIDEOS.ppvpack", pp2, null);
        try (RandomAccessFile raf = new RandomAccessFile(pp2, "rw")) {
            // The byte 100 from the end is changed by one bit; a second seek is needed because
            // read moved the pointer on.
            raf.seek(raf.length() - 100);
            int b = raf.read();
            raf.seek(raf.length() - 100);
            raf.write(b ^ 1);
        }
        OfflineVideoManager videos = new OfflineVideoManager(context);
        try {
            videos.importPack(pp2, null);
            fail("altered pack imported");
        } catch (Exception expected) {
        }
        // A refused import must store nothing under the pack's key.
        assertEquals(0, videos.countPackDownloaded("MATH7-SB-VIDEOS", null));
    }

    @Test
    public void bookServerServesPagesRangesAndOfflineAudio() throws Exception {
        File zip = preparedZip();
        OfflineMediaManager media = new OfflineMediaManager(context);
        media.downloadAll("MATH7-SB", zip, null);
        // The server is given the book zip, the audio manager and book id, and the video manager
        // and pack key, so it can answer pages, audio and videos from one base URL.
        BookCacheServer server = new BookCacheServer(zip, false, media, "MATH7-SB", new OfflineVideoManager(context), "MATH7-SB-VIDEOS");
        String base = server.start();
        try {
            String index = new String(TestSupport.body(TestSupport.get(base + "/index.html", null)), StandardCharsets.UTF_8);
            assertTrue(index.contains("Mathematics 7 Student Book"));

            byte[] css = Files.readAllBytes(new File("stubs/sample/books/MATH7-SB/style.css").toPath());
            // The range is inclusive: bytes 5 to 14 are 10 bytes, which match copyOfRange(css, 5,
            // 15) since its end is exclusive, and 206 is the partial-content status.
            HttpURLConnection range = TestSupport.get(base + "/style.css", "bytes=5-14");
            assertEquals(206, range.getResponseCode());
            assertArrayEquals(java.util.Arrays.copyOfRange(css, 5, 15), TestSupport.body(range));

            // Audio is fetched by the file name the download manifest gives it, not by its
            // original URL.
            String fileName = media.loadManifest("MATH7-SB").get(0).fileName;
            byte[] audio = TestSupport.body(TestSupport.get(base + "/__ppmedia/" + fileName, null));
            assertArrayEquals(Files.readAllBytes(new File("stubs/sample/audio/MATH7-SB/unit1-listen.mp3").toPath()), audio);
        } finally {
            server.stop();
        }
    }

    @Test
    public void gameIsServedToItsWebView() throws Exception {
        File game = new File(tmp.newFolder(), "MATH7-GAME.zip");
        new OnlineLibraryClient(context).downloadToFile("http://127.0.0.1:8770/games/MATH7-GAME.zip", game, null);
        Intent intent = new Intent(context, GameViewActivity.class).putExtra("title", "Number Race").putExtra("gamePath", game.getAbsolutePath());
        GameViewActivity activity = Robolectric.buildActivity(GameViewActivity.class, intent).setup().get();
        String url = shadowOf(TestSupport.first(activity.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // The port is chosen at run time, so only host, digits and path are matched.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/index\\.html"));
        assertTrue(new String(TestSupport.body(TestSupport.get(url, null)), StandardCharsets.UTF_8).contains("Number Race"));
        activity.finish();
    }
}
