/*
 * Robolectric tests of BookPackage on a .ppbook built by Packer from the sample folder. The first
 * test reads the book info, verifies the package, then checks that the zip cache and the extracted
 * copy both hold an index.html identical to the source. The second copies the package with one
 * byte changed, first in the encrypted payload and then in the signature, and expects
 * verifyPackage to throw SecurityException both times.
 */
package com.tallevel.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tallevel.stubs.Packer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookPackageTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The path is relative, so the tests must run from the folder that contains stubs/.
     */
    private final File source = new File("stubs/sample/books/MATH7-SB");

    @Test
    public void packedBookIsVerifiedAndPrepared() throws Exception {
        File book = tmp.newFile("MATH7-SB.ppbook");
        Packer.packBook(source, "MATH7-SB", "Mathematics 7 Student Book", book);
        BookPackage pkg = new BookPackage(context);

        BookInfo info = pkg.readInfo(book);
        assertEquals("MATH7-SB", info.bookId);
        assertEquals("Mathematics 7 Student Book", info.title);
        pkg.verifyPackage(book);

        byte[] index = Files.readAllBytes(new File(source, "index.html").toPath());
        // The cached zip must return the source index.html byte for byte, which shows the payload
        // was decrypted intact.
        File zip = pkg.ensureZipCache(book, tmp.newFolder("cache"), null);
        try (ZipFile z = new ZipFile(zip)) {
            assertArrayEquals(index, Utils.readAll(z.getInputStream(z.getEntry("index.html"))));
        }
        // ensureExtracted returns the extracted index file itself, compared against the source
        // bytes.
        File extractedIndex = pkg.ensureExtracted(book, tmp.newFolder("books"));
        assertArrayEquals(index, Files.readAllBytes(extractedIndex.toPath()));
    }

    @Test
    public void alteredPayloadOrSignatureIsRefused() throws Exception {
        File book = tmp.newFile("book.ppbook");
        Packer.packBook(source, "MATH7-SB", "Mathematics 7 Student Book", book);
        BookPackage pkg = new BookPackage(context);
        for (String entry : new String[] {"content/payload.enc", "signature/package.sig"}) {
            File altered = tmp.newFile(entry.replace('/', '-'));
            alter(book, entry, altered);
            try {
                // Only SecurityException counts as a refusal; any other exception propagates and
                // fails the test.
                pkg.verifyPackage(altered);
                // Reached only when verifyPackage returned normally for the altered copy.
                fail(entry + " altered but accepted");
            } catch (SecurityException expected) {
            }
        }
    }

    /** Copies the package with one byte of the named entry flipped. */
    private static void alter(File from, String name, File to) throws Exception {
        try (ZipFile z = new ZipFile(from); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to))) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                byte[] data = Utils.readAll(z.getInputStream(e));
                // Flips the lowest bit of the middle byte; an empty entry would throw here, since
                // index 0 does not exist.
                if (e.getName().equals(name)) data[data.length / 2] ^= 1;
                // Entries are rewritten with fresh ZipEntry objects, so only their content is
                // kept, not their original compression settings.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
    }
}
