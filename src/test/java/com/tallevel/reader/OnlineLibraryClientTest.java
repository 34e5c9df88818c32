/*
 * Checks end to end that OnlineLibraryClient reads the sample catalog served by StubHost and
 * downloads one listed book into a temporary folder. It then confirms the book's size and SHA-256
 * against its catalog entry. One host is built and started for the whole class and stopped after
 * the last test.
 */
package com.tallevel.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallevel.stubs.StubHost;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineLibraryClientTest {

    private static StubHost host;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The static field lets stopHost reach the same instance that this method started.
     */
    @BeforeClass public static void startHost() throws Exception { host = StubHost.startSample(); }

    @AfterClass public static void stopHost() { host.stop(); }

    @Test
    public void catalogIsReadAndBookDownloadedAndChecked() throws Exception {
        OnlineLibraryClient client = new OnlineLibraryClient(RuntimeEnvironment.getApplication());
        OnlineLibraryClient.Catalog catalog = client.fetchCatalog();

        assertEquals(2, catalog.subjects.size());
        OnlineLibraryClient.SubjectItem subject = catalog.subjects.get(0);
        assertEquals("Mathematics 7", subject.title);
        assertEquals(2, subject.books.size());
        OnlineLibraryClient.BookItem sb = subject.books.get(0);
        assertEquals("MATH7-SB", sb.bookId);
        assertEquals("Mathematics 7 Workbook", subject.books.get(1).title);
        assertEquals("http://127.0.0.1:8770/books/MATH7-SB.ppbook", sb.downloadUrl);
        assertEquals("http://127.0.0.1:8770/covers/MATH7-SB.png", sb.coverUrls.get(0));

        File book = new File(tmp.getRoot(), "MATH7-SB.ppbook");
        client.downloadToFile(sb.downloadUrl, book, null);
        // The expected size was written into the catalog by Packer from the built file, so a short
        // or altered download fails here.
        assertEquals(sb.sizeBytes, book.length());
        assertTrue(client.verifySha256IfProvided(book, sb.sha256));
        // Checking the first book's file against the second book's hash must fail, which shows
        // that a hash given to the check is really compared.
        assertFalse(client.verifySha256IfProvided(book, subject.books.get(1).sha256));
    }
}
