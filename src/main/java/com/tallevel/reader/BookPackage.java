/*
 * Reads a protected book package, a ZIP holding a manifest, an RSA-wrapped AES key, a GCM IV and
 * tag, an encrypted payload and a signature, and turns it into something the reader can open.
 * readInfo parses and checks the manifest, and verifyPackage checks the payload hash and an
 * RSA-PSS signature over the package parts. The two cache builders decrypt the payload in
 * different ways: ensureZipCache writes the decrypted ZIP as one book.zip, and ensureExtracted
 * unpacks it into a directory with index.html. Both keep their output in a directory per bookId
 * and record the manifest's payload hash in .payload-hash, so a later call with the same hash
 * reuses the output instead of decrypting again. The RSA unwrap key is parsed once and kept on the
 * instance.
 */
package com.tallevel.reader;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

public class BookPackage {
    private final Context context;
    /**
     * Filled on first use by getWrapPrivateKey and reused for every later unwrap on this instance.
     */
    private PrivateKey wrapPrivateKey;

    public interface ProgressListener {
        void onProgress(String message);
    }

    public BookPackage(Context context) {
        // Only the application context is kept, so the instance holds no reference to a
        // shorter-lived Activity.
        this.context = context.getApplicationContext();
        // Bouncy Castle is registered at the top position only when no provider named "BC" exists,
        // so the explicit "BC" lookups used as RSA fallbacks can resolve.
        if (Security.getProvider("BC") == null) {
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        }
    }

    private PrivateKey getWrapPrivateKey() throws Exception {
        if (wrapPrivateKey == null) {
            // The raw resource is PEM text; base64Pem yields the DER bytes, which are read as a
            // PKCS#8 RSA private key.
            byte[] der = Utils.base64Pem(Utils.readRawText(context, R.raw.reader_wrap_private));
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
            wrapPrivateKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
        }
        return wrapPrivateKey;
    }

    /**
     * Loads the whole entry into memory, so it is used for the small entries; the encrypted
     * payload is streamed instead. A missing entry raises IOException naming it.
     */
    private byte[] zipEntryBytes(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new IOException("Invalid .ppbook: missing " + name);
        }
        InputStream in = zip.getInputStream(entry);
        try {
            return Utils.readAll(in);
        } finally {
            Utils.closeQuietly(in);
        }
    }

    public BookInfo readInfo(File bookFile) throws Exception {
        ZipFile zip = new ZipFile(bookFile);
        try {
            byte[] manifestBytes = zipEntryBytes(zip, "manifest.json");
            JSONObject m = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));

            // The format string must match exactly and formatVersion must be 2; optInt gives 0 for
            // a missing version, so that is rejected too. The getString calls below throw if
            // bookId, bookTitle or payloadSha256 is absent.
            if (!"TalleVelProtectedBook".equals(m.optString("format")) || m.optInt("formatVersion") != 2) {
                throw new IOException("Unsupported .ppbook format.");
            }

            BookInfo info = new BookInfo();
            info.bookId = m.getString("bookId");
            info.title = m.getString("bookTitle");
            info.payloadSha256 = m.getString("payloadSha256");
            info.file = bookFile;
            return info;
        } finally {
            zip.close();
        }
    }

    /**
     * Returns normally only when the hash and then the signature both check out, and throws
     * SecurityException otherwise; it decrypts nothing.
     */
    public void verifyPackage(File bookFile) throws Exception {
        ZipFile zip = new ZipFile(bookFile);
        try {
            byte[] manifestBytes = zipEntryBytes(zip, "manifest.json");
            byte[] wrappedKey = zipEntryBytes(zip, "content/wrapped-key.bin");
            byte[] iv = zipEntryBytes(zip, "content/iv.bin");
            byte[] authTag = zipEntryBytes(zip, "content/auth-tag.bin");
            byte[] signature = zipEntryBytes(zip, "signature/package.sig");

            // Hashes the payload as a stream, so large payloads are not held in memory.
            String payloadSha = sha256ZipEntryHex(zip, "content/payload.enc");
            String manifestPayloadSha = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8))
                    .getString("payloadSha256");

            // The comparison is exact and case-sensitive, and the computed value is lowercase hex,
            // so the manifest must store the hash in lowercase.
            if (!manifestPayloadSha.equals(payloadSha)) {
                throw new SecurityException("Book content hash does not match.");
            }

            // The signed message is the header line, the manifest bytes, a newline, then wrapped
            // key, IV and tag with no separators, then the hex hash as UTF-8; the signer must
            // build the same bytes in the same order.
            ByteArrayOutputStream signedData = new ByteArrayOutputStream();
            signedData.write("TALLEVEL-PPBOOK-V2\n".getBytes(StandardCharsets.UTF_8));
            signedData.write(manifestBytes);
            signedData.write('\n');
            signedData.write(wrappedKey);
            signedData.write(iv);
            signedData.write(authTag);
            signedData.write(payloadSha.getBytes(StandardCharsets.UTF_8));

            if (!verifyRsaPssSha256(signedData.toByteArray(), signature)) {
                throw new SecurityException("Book signature is invalid.");
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Hex-encodes the SHA-256 digest two lowercase digits per byte under Locale.US, so the 32-byte
     * digest always becomes 64 characters.
     */
    private String sha256ZipEntryHex(ZipFile zip, String name) throws Exception {
        ZipEntry entry = requiredEntry(zip, name);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream in = zip.getInputStream(entry);
        byte[] buffer = new byte[128 * 1024];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
        } finally {
            Utils.closeQuietly(in);
        }
        byte[] out = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : out) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    /**
     * Uses PSS with SHA-256 for both the message digest and MGF1 and a 32-byte salt; the public
     * key is re-read from the raw resource on each call. A mismatch returns false, while a
     * malformed key resource throws.
     */
    private boolean verifyRsaPssSha256(byte[] message, byte[] signature) throws Exception {
        String pem = Utils.readRawText(context, R.raw.package_signing_public);
        AsymmetricKeyParameter pub = PublicKeyFactory.createKey(Utils.base64Pem(pem));
        RSAEngine engine = new RSAEngine();
        PSSSigner signer = new PSSSigner(engine, new SHA256Digest(), new SHA256Digest(), 32);
        signer.init(false, pub);
        signer.update(message, 0, message.length);
        return signer.verifySignature(signature);
    }

    /**
     * Any failure, including a missing or unsupported manifest or an unreadable hash file, yields
     * false.
     */
    public boolean isExtractedReady(File bookFile, File baseDir) {
        try {
            BookInfo info = readInfo(bookFile);
            File bookDir = bookDirFor(baseDir, info.bookId);
            File hashFile = new File(bookDir, ".payload-hash");
            File indexFile = new File(bookDir, "index.html");
            if (!indexFile.exists() || !hashFile.exists()) return false;
            String oldHash = new String(readSmall(hashFile), StandardCharsets.UTF_8).trim();
            return info.payloadSha256.equals(oldHash);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Same hash check as isExtractedReady, but it also requires a non-empty book.zip.
     */
    public boolean isZipCacheReady(File bookFile, File cacheDir) {
        try {
            BookInfo info = readInfo(bookFile);
            File bookDir = bookDirFor(cacheDir, info.bookId);
            File hashFile = new File(bookDir, ".payload-hash");
            File zipFile = new File(bookDir, "book.zip");
            if (!zipFile.exists() || !hashFile.exists()) return false;
            String oldHash = new String(readSmall(hashFile), StandardCharsets.UTF_8).trim();
            return info.payloadSha256.equals(oldHash) && zipFile.length() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the cached book.zip when its recorded hash matches the manifest; otherwise it
     * rebuilds the book directory and decrypts the payload into it.
     */
    public File ensureZipCache(File bookFile, File cacheDir, ProgressListener progress) throws Exception {
        BookInfo info = readInfo(bookFile);
        File bookDir = bookDirFor(cacheDir, info.bookId);
        File hashFile = new File(bookDir, ".payload-hash");
        File zipFile = new File(bookDir, "book.zip");

        if (zipFile.exists() && hashFile.exists()) {
            String oldHash = new String(readSmall(hashFile), StandardCharsets.UTF_8).trim();
            if (info.payloadSha256.equals(oldHash) && zipFile.length() > 0) return zipFile;
        }

        if (progress != null) progress.onProgress("Preparing fast book cache...\nThis writes one optimized local cache file instead of extracting thousands of files.");
        // Everything in the book's directory is removed before rebuilding, so old output cannot
        // mix with the new.
        Utils.deleteRecursive(bookDir);
        Utils.ensureDir(bookDir);

        // Decrypting into a temporary name means book.zip only appears once decryption and tag
        // checking have finished. The hash file is written after that, so an interrupted run
        // leaves no matching hash and the next call rebuilds.
        File tempZip = new File(bookDir, "book.zip.tmp");
        decryptPayloadToZip(bookFile, tempZip, progress);

        if (zipFile.exists()) zipFile.delete();
        // When renameTo returns false, the temporary file is copied into place and then deleted.
        if (!tempZip.renameTo(zipFile)) {
            FileInputStream fis = new FileInputStream(tempZip);
            FileOutputStream fos = new FileOutputStream(zipFile);
            try { Utils.copy(fis, fos); } finally { Utils.closeQuietly(fis); Utils.closeQuietly(fos); }
            tempZip.delete();
        }
        Utils.writeText(hashFile, info.payloadSha256);
        return zipFile;
    }

    /**
     * Unwraps the AES key once and decrypts with the JCA engine when the memory check allows it,
     * falling back to Bouncy Castle streaming after any failure or when memory is short.
     */
    private void decryptPayloadToZip(File bookFile, File destinationZip, ProgressListener progress) throws Exception {
        ZipFile zip = new ZipFile(bookFile);
        try {
            byte[] wrappedKey = zipEntryBytes(zip, "content/wrapped-key.bin");
            byte[] iv = zipEntryBytes(zip, "content/iv.bin");
            byte[] authTag = zipEntryBytes(zip, "content/auth-tag.bin");
            byte[] aesKey = unwrapAesKey(wrappedKey);
            ZipEntry payloadEntry = requiredEntry(zip, "content/payload.enc");

            // The native AES/GCM engine is only used when there is enough free heap for the payload;
            // otherwise, or if it fails, Bouncy Castle's streaming GCM is used.
            if (hasEnoughMemoryForFastGcm(payloadEntry.getSize())) {
                try {
                    if (progress != null) progress.onProgress("Preparing fast cache using native Android engine...\nPlease keep the app open.");
                    decryptPayloadToZipNative(zip, payloadEntry, aesKey, iv, authTag, destinationZip, progress);
                    return;
                } catch (OutOfMemoryError oom) {
                    // Partial output from the failed attempt is removed before the streaming path
                    // writes the same file again.
                    try { destinationZip.delete(); } catch (Throwable ignored) {}
                    System.gc();
                    if (progress != null) progress.onProgress("Low memory detected. Switching to safe streaming mode...\nPlease keep the app open.");
                } catch (Throwable nativeFailure) {
                    try { destinationZip.delete(); } catch (Throwable ignored) {}
                    if (progress != null) progress.onProgress("Native engine was not suitable. Switching to safe streaming mode...\nPlease keep the app open.");
                }
            } else {
                if (progress != null) progress.onProgress("Preparing fast cache in safe streaming mode...\nThis device has limited app memory.");
            }
            decryptPayloadToZipStreaming(zip, payloadEntry, aesKey, iv, authTag, destinationZip, progress);
        } finally {
            zip.close();
        }
    }

    /**
     * Any failure with the default provider, including a decryption error, triggers one retry with
     * the "BC" provider; if that also fails, its exception propagates.
     */
    private byte[] unwrapAesKey(byte[] wrappedKey) throws Exception {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, getWrapPrivateKey());
            return rsa.doFinal(wrappedKey);
        } catch (Throwable notAvailable) {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "BC");
            rsa.init(Cipher.DECRYPT_MODE, getWrapPrivateKey());
            return rsa.doFinal(wrappedKey);
        }
    }

    /**
     * Requires free heap above the larger of 64 MB and payload plus 32 MB. For example, a 100 MB
     * payload needs more than 132 MB free, and a 10 MB payload needs more than 64 MB. Any error
     * gives false, which selects streaming.
     */
    private boolean hasEnoughMemoryForFastGcm(long payloadSize) {
        try {
            Runtime rt = Runtime.getRuntime();
            // Free heap is the maximum heap minus the part currently in use.
            long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
            long needed = Math.max(64L * 1024L * 1024L, payloadSize + (32L * 1024L * 1024L));
            return free > needed;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void decryptPayloadToZipNative(ZipFile zip, ZipEntry payloadEntry, byte[] aesKey, byte[] iv, byte[] authTag, File destinationZip, ProgressListener progress) throws Exception {
        InputStream payloadIn = null;
        BufferedOutputStream out = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
            payloadIn = new BufferedInputStream(zip.getInputStream(payloadEntry), 1024 * 1024);
            out = new BufferedOutputStream(new FileOutputStream(destinationZip), 1024 * 1024);
            byte[] buffer = new byte[1024 * 1024];
            int n;
            long done = 0;
            // getSize can be -1 when the size is unknown; clamping to 1 avoids division by zero,
            // and the percentage then stays capped at 99.
            long total = Math.max(1L, payloadEntry.getSize());
            long started = System.currentTimeMillis();
            int lastPct = -1;
            while ((n = payloadIn.read(buffer)) != -1) {
                // update can return null or an empty array when the provider holds output back
                // until the tag is checked, hence the check before writing.
                byte[] dec = cipher.update(buffer, 0, n);
                if (dec != null && dec.length > 0) out.write(dec);
                done += n;
                int pct = (int) Math.min(99, (done * 100L) / total);
                // Reports each even percentage once. For example, done 50 MB of total 100 MB gives
                // 50, which is reported, while 51 is skipped.
                if (pct != lastPct && (pct == 0 || pct % 2 == 0)) {
                    lastPct = pct;
                    reportProgress(progress, "Preparing fast cache", done, total, started, pct);
                }
            }
            if (progress != null) progress.onProgress("Finalizing cache security check...\nPlease wait.");
            // The separately stored tag is supplied as the last input because JCA GCM expects it
            // after the ciphertext; a tag mismatch makes doFinal throw, and the output is then
            // deleted by the caller.
            byte[] finalDec = cipher.doFinal(authTag);
            if (finalDec != null && finalDec.length > 0) out.write(finalDec);
            out.flush();
            if (progress != null) progress.onProgress("Fast cache ready. Opening will use on-demand loading.");
        } finally {
            Utils.closeQuietly(out);
            Utils.closeQuietly(payloadIn);
        }
    }

    /**
     * Decrypts with Bouncy Castle GCM in fixed buffers, so memory use does not grow with payload
     * size.
     */
    private void decryptPayloadToZipStreaming(ZipFile zip, ZipEntry payloadEntry, byte[] aesKey, byte[] iv, byte[] authTag, File destinationZip, ProgressListener progress) throws Exception {
        InputStream payloadIn = null;
        BufferedOutputStream out = null;
        try {
            payloadIn = new BufferedInputStream(zip.getInputStream(payloadEntry), 1024 * 1024);
            out = new BufferedOutputStream(new FileOutputStream(destinationZip), 1024 * 1024);

            GCMBlockCipher gcm = new GCMBlockCipher(new AESEngine());
            gcm.init(false, new AEADParameters(new KeyParameter(aesKey), 128, iv));

            byte[] in = new byte[512 * 1024];
            // Sized well above the 512 KB read buffer because each processBytes call can also
            // release bytes held back from earlier calls.
            byte[] outBuffer = new byte[1024 * 1024 + 32];
            int n;
            long done = 0;
            long total = Math.max(1L, payloadEntry.getSize());
            long started = System.currentTimeMillis();
            int lastPct = -1;

            while ((n = payloadIn.read(in)) != -1) {
                int written = gcm.processBytes(in, 0, n, outBuffer, 0);
                if (written > 0) out.write(outBuffer, 0, written);

                done += n;
                int pct = (int) Math.min(99, (done * 100L) / total);
                if (progress != null && pct != lastPct && (pct == 0 || pct % 2 == 0)) {
                    lastPct = pct;
                    reportProgress(progress, "Preparing safe cache", done, total, started, pct);
                }
            }

            if (progress != null) progress.onProgress("Finalizing cache security check...\nPlease wait.");
            // The tag is stored separately and has to be fed in after the ciphertext.
            int written = gcm.processBytes(authTag, 0, authTag.length, outBuffer, 0);
            if (written > 0) out.write(outBuffer, 0, written);
            // doFinal checks the last 16 bytes it has held back as the tag and throws on mismatch,
            // which aborts before the cache is marked ready.
            int f = gcm.doFinal(outBuffer, 0);
            if (f > 0) out.write(outBuffer, 0, f);
            out.flush();
            if (progress != null) progress.onProgress("Fast cache ready. Opening will use on-demand loading.");
        } finally {
            Utils.closeQuietly(out);
            Utils.closeQuietly(payloadIn);
        }
    }

    /**
     * Speed is kilobytes done per elapsed second. For example, 10240 KB after 2000 ms gives 10240
     * * 1000 / 2000 = 5120 KB/s. Elapsed time is at least 1 ms, and the MB figures are truncated.
     */
    private void reportProgress(ProgressListener progress, String prefix, long done, long total, long started, int pct) {
        if (progress == null) return;
        long elapsedMs = Math.max(1L, System.currentTimeMillis() - started);
        long kbs = (done / 1024L) * 1000L / elapsedMs;
        progress.onProgress(prefix + "... " + pct + "%\nProcessed: " + (done / (1024 * 1024)) + " MB of " + (total / (1024 * 1024)) + " MB\nSpeed: " + kbs + " KB/s\nPlease keep the app open.");
    }

    /**
     * Same as the three-argument form with no progress reporting.
     */
    public File ensureExtracted(File bookFile, File baseDir) throws Exception {
        return ensureExtracted(bookFile, baseDir, null);
    }

    /**
     * Returns the existing index.html when the recorded hash matches; otherwise it clears the
     * directory, decrypts and unpacks, then records the hash.
     */
    public File ensureExtracted(File bookFile, File baseDir, ProgressListener progress) throws Exception {
        BookInfo info = readInfo(bookFile);
        File bookDir = bookDirFor(baseDir, info.bookId);
        File hashFile = new File(bookDir, ".payload-hash");
        File indexFile = new File(bookDir, "index.html");

        if (indexFile.exists() && hashFile.exists()) {
            String oldHash = new String(readSmall(hashFile), StandardCharsets.UTF_8).trim();
            if (info.payloadSha256.equals(oldHash)) return indexFile;
        }

        if (progress != null) progress.onProgress("Preparing book cache...\nPlease keep the app open.");
        Utils.deleteRecursive(bookDir);
        Utils.ensureDir(bookDir);
        decryptAndExtract(bookFile, bookDir, progress);
        if (progress != null) progress.onProgress("Finalizing prepared book...");
        Utils.writeText(hashFile, info.payloadSha256);

        // The payload ZIP must contain index.html at its root, or the call fails even though the
        // hash was already written.
        File result = new File(bookDir, "index.html");
        if (!result.exists()) {
            throw new IOException("index.html was not found after extraction.");
        }
        return result;
    }

    /**
     * Rejects ids that resolve outside baseDir. For example, with base "/a/books", id "../x"
     * resolves to "/a/x", which does not start with "/a/books/", and throws SecurityException.
     */
    private File bookDirFor(File baseDir, String bookId) throws IOException {
        File dir = new File(baseDir, bookId);
        String base = (baseDir == null ? new File("") : baseDir).getCanonicalPath();
        // The trailing separator stops a sibling such as "/a/books2" from passing the prefix
        // check.
        if (!base.endsWith(File.separator)) base = base + File.separator;
        if (!dir.getCanonicalPath().startsWith(base)) {
            throw new SecurityException("Invalid book id in .ppbook manifest.");
        }
        return dir;
    }

    /**
     * Reads the whole file, so it is meant for the small .payload-hash file.
     */
    private byte[] readSmall(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        try {
            return Utils.readAll(fis);
        } finally {
            Utils.closeQuietly(fis);
        }
    }

    /**
     * Streams the decrypted payload straight into a ZIP reader and writes each entry to disk, with
     * no intermediate book.zip.
     */
    private void decryptAndExtract(File bookFile, File destinationDir, ProgressListener progress) throws Exception {
        ZipFile zip = new ZipFile(bookFile);
        InputStream payloadIn = null;
        CipherInputStream cin = null;
        ZipInputStream zin = null;
        try {
            byte[] wrappedKey = zipEntryBytes(zip, "content/wrapped-key.bin");
            byte[] iv = zipEntryBytes(zip, "content/iv.bin");
            byte[] authTag = zipEntryBytes(zip, "content/auth-tag.bin");

            byte[] aesKey;
            Cipher rsa;
            try {
                // Default provider first.
                rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                rsa.init(Cipher.DECRYPT_MODE, getWrapPrivateKey());
                aesKey = rsa.doFinal(wrappedKey);
            } catch (Throwable nativeFailed) {
                // Bouncy Castle fallback.
                rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "BC");
                rsa.init(Cipher.DECRYPT_MODE, getWrapPrivateKey());
                aesKey = rsa.doFinal(wrappedKey);
            }

            // This path always uses the default provider's GCM and does no memory check.
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));

            payloadIn = zip.getInputStream(requiredEntry(zip, "content/payload.enc"));
            // The tag is appended after the ciphertext so the cipher sees them as one stream in
            // the order JCA GCM expects.
            InputStream joined = new SequenceInputStream(payloadIn, new ByteArrayInputStream(authTag));
            cin = new CipherInputStream(joined, gcm);
            zin = new ZipInputStream(cin);
            extractZipStream(zin, destinationDir, progress);
        } finally {
            Utils.closeQuietly(zin);
            Utils.closeQuietly(cin);
            Utils.closeQuietly(payloadIn);
            zip.close();
        }
    }

    /**
     * Same lookup and error as zipEntryBytes, but it returns the entry so callers can stream it or
     * read its size.
     */
    private ZipEntry requiredEntry(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new IOException("Invalid .ppbook: missing " + name);
        }
        return entry;
    }

    /**
     * Writes each entry under outDir, reporting progress on the first and every 25th entry.
     */
    private void extractZipStream(ZipInputStream zin, File outDir, ProgressListener progress) throws IOException {
        // The trailing separator makes the containment check exclude sibling directories that
        // share the prefix.
        String outCanonical = outDir.getCanonicalPath() + File.separator;
        ZipEntry z;
        int extracted = 0;
        byte[] buffer = new byte[128 * 1024];
        while ((z = zin.getNextEntry()) != null) {
            extracted++;
            if (progress != null && (extracted == 1 || extracted % 25 == 0)) {
                progress.onProgress("Extracting files... " + extracted + "\nPlease keep the app open.");
            }
            File out = new File(outDir, z.getName());
            String canonical = out.getCanonicalPath();
            // Entries whose names resolve outside outDir, such as "../x", stop extraction with
            // SecurityException.
            if (!canonical.startsWith(outCanonical)) {
                throw new SecurityException("Unsafe path in book ZIP.");
            }
            if (z.isDirectory()) {
                Utils.ensureDir(out);
            } else {
                // Parent directories are created because a file entry may come without separate
                // directory entries.
                Utils.ensureDir(out.getParentFile());
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    int n;
                    // read returns -1 at the end of the current entry, not of the whole stream.
                    while ((n = zin.read(buffer)) != -1) {
                        fos.write(buffer, 0, n);
                    }
                } finally {
                    Utils.closeQuietly(fos);
                }
            }
        }
        if (progress != null) progress.onProgress("Extracted files: " + extracted);
    }
}
