/*
 * Reads "video pack 2" files: checks the magic bytes, parses the JSON header, and decrypts single
 * videos to plain files. readHeader validates the magic, the header length and the format fields,
 * and every public reader calls it, so each call opens the pack again. listVideos gives the
 * entries whose offset, length, nonce and tag drive writeVideoPlainToFile. That method unwraps the
 * pack key with the bundled RSA private key, decrypts with AES-GCM while hashing, and deletes the
 * output if anything fails.
 */
package com.tallevel.reader;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "PP video pack 2": the 9 bytes "PPVPACK2\n", a 4-byte big-endian header length N, N bytes of
 * UTF-8 JSON header, then the videos back to back. Each video is AES-256-GCM of the plain MP4
 * under the pack key, with its own nonce and aad and its 16-byte tag kept in the header. The pack
 * key is in the header as wrappedKey, wrapped for the reader's wrap key as a .ppbook's key is.
 */
public final class ProtectedVideoPack2Reader {

    /**
     * Nine bytes; the 4-byte header length starts right after them, so offsets in this class count
     * from MAGIC.length.
     */
    private static final byte[] MAGIC = "PPVPACK2\n".getBytes(StandardCharsets.US_ASCII);

    private ProtectedVideoPack2Reader() {}

    public static class Metadata {
        public String storageKey;
        public String packId;
        public String entitlementId;
        public String subjectId;
        public String title;
        public int videoCount;
    }

    public static class VideoEntry {
        public int index;
        public String id;
        public String videoId;
        public String vimeoId;
        public String title;
        public String sourceUrl;
        public String fileName;
        public String rel;
        public String sha256;
        public String mimeType;
        /** From the first byte after the header. */
        public long offset;
        public long cipherLength;
        public byte[] nonce;
        public byte[] tag;
        public String aad;
    }

    public static boolean isPpVideoPack2(File file) {
        // A file needs at least 13 bytes (magic plus length) to pass; any read error also gives
        // false instead of an exception.
        if (file == null || !file.isFile() || file.length() < MAGIC.length + 4) return false;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[MAGIC.length];
            raf.readFully(head);
            return Arrays.equals(head, MAGIC);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static Metadata readMetadata(Context context, File pack, String key) throws Exception {
        JSONObject h = readHeader(pack);
        Metadata m = new Metadata();
        m.storageKey = h.optString("storageKey", "").trim();
        // A header with a blank storageKey falls back to the key passed in.
        if (m.storageKey.length() == 0) m.storageKey = key;
        m.packId = h.optString("packId", "");
        m.entitlementId = h.optString("entitlementId", "");
        m.subjectId = h.optString("subjectId", "");
        m.title = h.optString("title", "");
        m.videoCount = h.optInt("videoCount", 0);
        return m;
    }

    public static ArrayList<VideoEntry> listVideos(Context context, File pack, String storageKey) throws Exception {
        JSONArray videos = readHeader(pack).optJSONArray("videos");
        ArrayList<VideoEntry> out = new ArrayList<>();
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject o = videos.getJSONObject(i);
            VideoEntry e = new VideoEntry();
            // Missing "index" defaults to the entry's position in the array.
            e.index = o.optInt("index", i);
            e.id = o.optString("id", "");
            e.videoId = o.optString("videoId", "");
            e.vimeoId = o.optString("vimeoId", "");
            e.title = o.optString("title", "");
            e.sourceUrl = o.optString("sourceUrl", "");
            e.fileName = o.optString("fileName", "");
            e.rel = o.optString("rel", "");
            e.sha256 = o.optString("sha256", "");
            e.mimeType = o.optString("mimeType", "video/mp4");
            // offset, cipherLength, nonce and tag use get*, so one entry missing any of them makes
            // the whole listing throw JSONException; the other fields default to "" or video/mp4.
            e.offset = o.getLong("offset");
            e.cipherLength = o.getLong("cipherLength");
            e.nonce = Base64.decode(o.getString("nonce"), Base64.DEFAULT);
            e.tag = Base64.decode(o.getString("tag"), Base64.DEFAULT);
            e.aad = o.optString("aad", "");
            out.add(e);
        }
        return out;
    }

    /** Decrypts one video into out. A wrong tag or a plain sha256 that does not match is refused. */
    public static void writeVideoPlainToFile(Context context, File pack, String storageKey, VideoEntry entry, File out) throws Exception {
        JSONObject header = readHeader(pack);
        // The header is parsed again here, so the key always comes from the pack on disk, not from
        // the entry.
        byte[] key = unwrapKey(context, Base64.decode(header.getString("wrappedKey"), Base64.DEFAULT));
        GCMBlockCipher gcm = new GCMBlockCipher(new AESEngine());
        // A null aad counts as empty; the aad bytes must match the encryption exactly or the tag
        // check in doFinal fails.
        byte[] aad = entry.aad == null ? new byte[0] : entry.aad.getBytes(StandardCharsets.UTF_8);
        // false selects decryption; 128 is the tag length in bits, matching the 16-byte tag kept
        // in the header.
        gcm.init(false, new AEADParameters(new KeyParameter(key), 128, entry.nonce, aad));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        Utils.ensureDir(out.getParentFile());
        boolean ok = false;
        try (RandomAccessFile raf = new RandomAccessFile(pack, "r"); OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            // Example: with a header length of 1000, data starts at 9 + 4 + 1000 = 1013, so an
            // entry with offset 500 is read from byte 1513.
            raf.seek(dataStart(raf) + entry.offset);
            byte[] in = new byte[128 * 1024];
            // Extra room beyond one chunk, since GCM decryption holds back some bytes and can
            // release them together with a later chunk.
            byte[] plain = new byte[in.length + 32];
            long left = entry.cipherLength;
            while (left > 0) {
                // Reads at most what is left of this video, so the following video's bytes are
                // never fed to the cipher.
                int n = raf.read(in, 0, (int) Math.min(in.length, left));
                // End of file before cipherLength bytes have been read means the pack is cut
                // short.
                if (n < 0) throw new IOException("Protected video pack is truncated.");
                left -= n;
                int w = gcm.processBytes(in, 0, n, plain, 0);
                os.write(plain, 0, w);
                digest.update(plain, 0, w);
            }
            // This GCM decrypter expects the tag as the last bytes of its input stream, so the tag
            // from the header is fed in after the ciphertext.
            int w = gcm.processBytes(entry.tag, 0, entry.tag.length, plain, 0);
            // doFinal checks the tag and throws on a mismatch; plain bytes were already written by
            // then, which is why the finally block deletes the output.
            w += gcm.doFinal(plain, w);
            os.write(plain, 0, w);
            digest.update(plain, 0, w);
            StringBuilder hex = new StringBuilder();
            // Lowercase hex; the header value is compared ignoring case.
            for (byte b : digest.digest()) hex.append(String.format(Locale.US, "%02x", b));
            // An empty or missing sha256 skips this check.
            if (entry.sha256 != null && entry.sha256.length() > 0 && !entry.sha256.equalsIgnoreCase(hex.toString())) {
                throw new SecurityException("Protected video checksum does not match the pack header.");
            }
            ok = true;
        } finally {
            // Any exception, including a tag or checksum failure, leaves no partial plain file
            // behind.
            if (!ok) out.delete();
        }
    }

    private static byte[] unwrapKey(Context context, byte[] wrapped) throws Exception {
        // The PEM resource is loaded and decoded on every call; the DER body is a PKCS#8 private
        // key.
        byte[] der = Utils.base64Pem(Utils.readRawText(context, R.raw.reader_wrap_private));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // OAEP with SHA-256 for both the digest and MGF1; the key must have been wrapped with
        // these same parameters or doFinal fails.
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return rsa.doFinal(wrapped);
    }

    private static long dataStart(RandomAccessFile raf) throws IOException {
        raf.seek(MAGIC.length);
        // The length is read as unsigned, so a set top bit gives a large positive number rather
        // than a negative one.
        return MAGIC.length + 4L + (raf.readInt() & 0xffffffffL);
    }

    private static JSONObject readHeader(File pack) throws Exception {
        if (!isPpVideoPack2(pack)) throw new IOException("Not a PP video pack 2 file.");
        try (RandomAccessFile raf = new RandomAccessFile(pack, "r")) {
            raf.seek(MAGIC.length);
            long n = raf.readInt() & 0xffffffffL;
            // A header length of 0, or one above both the file size and 16 MiB, is refused; this
            // keeps the int cast below in range.
            if (n <= 0 || n > Math.min(raf.length(), 16L * 1024 * 1024)) throw new IOException("Invalid video pack header.");
            byte[] json = new byte[(int) n];
            raf.readFully(json);
            JSONObject h = new JSONObject(new String(json, StandardCharsets.UTF_8));
            // The magic alone is not enough: the JSON must also name this format with
            // formatVersion 2.
            if (!"TalleVelProtectedVideoPack".equals(h.optString("format")) || h.optInt("formatVersion") != 2) {
                throw new IOException("Unsupported protected video pack format.");
            }
            return h;
        }
    }
}
