// Stand-in for the publisher's packer: turns a folder holding index.html and its pages into a
// signed, encrypted .ppbook with the stand-in keys in stubs/keys, and builds the served sample
// library from stubs/sample (book folders become .ppbook files, and the catalog's
// "@sha256:<file>@" and "@size:<file>@" tokens are filled from the built files). It also makes
// the video packs (a ZIP pack and a PP video pack 2 from each folder under videos/, whose files
// are named <vimeoId>-<name>.mp4) and a game zip from each folder under games/.
package com.tallevel.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public class Packer {

    static final File KEYS = new File("stubs/keys");
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length == 4) packBook(new File(args[0]), args[1], args[2], new File(args[3]));
        else buildSample(new File(args.length > 0 ? args[0] : "stubs/sample"), new File(args.length > 1 ? args[1] : "target/stub-site"));
    }

    public static void buildSample(File sample, File site) throws Exception {
        deleteTree(site);
        copyTree(sample, site);
        File books = new File(site, "books");
        for (File dir : list(books)) {
            if (!dir.isDirectory()) continue;
            packBook(dir, dir.getName(), titleOf(new File(dir, "index.html")), new File(books, dir.getName() + ".ppbook"));
            deleteTree(dir);
        }
        File videos = new File(site, "videos");
        for (File dir : list(videos)) {
            if (!dir.isDirectory()) continue;
            packVideos(dir, new File(videos, dir.getName() + ".zip"), new File(videos, dir.getName() + ".ppvpack"));
            deleteTree(dir);
        }
        File games = new File(site, "games");
        for (File dir : list(games)) {
            if (!dir.isDirectory()) continue;
            Files.write(new File(games, dir.getName() + ".zip").toPath(), zipFolder(dir));
            deleteTree(dir);
        }
        for (File json : list(site)) {
            if (json.getName().endsWith(".json")) fillTokens(json, site);
        }
    }

    public static void packBook(File folder, String bookId, String title, File out) throws Exception {
        byte[] zip = zipFolder(folder);
        // A fresh random AES key and nonce are drawn for each book, so packing the same folder
        // twice gives different bytes and a different signature.
        byte[] key = random(32), iv = random(12);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = gcm.doFinal(zip);
        // Java's GCM output is the ciphertext followed by the 128-bit tag, so the last 16 bytes
        // are split off into auth-tag.bin.
        byte[] payload = Arrays.copyOf(sealed, sealed.length - 16);
        byte[] tag = Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length);
        byte[] wrappedKey = wrapKey(key);
        String payloadSha = hex(sha256(payload));
        byte[] manifest = ("{\"format\":\"TalleVelProtectedBook\",\"formatVersion\":2,\"bookId\":\"" + bookId
                + "\",\"bookTitle\":\"" + title.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"payloadSha256\":\"" + payloadSha + "\"}").getBytes(StandardCharsets.UTF_8);

        // The signed bytes are the ones BookPackage.verifyPackage rebuilds, in its order.
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write("TALLEVEL-PPBOOK-V2\n".getBytes(StandardCharsets.UTF_8));
        signed.write(manifest);
        signed.write('\n');
        signed.write(wrappedKey);
        signed.write(iv);
        signed.write(tag);
        signed.write(payloadSha.getBytes(StandardCharsets.UTF_8));
        Signature pss = Signature.getInstance("RSASSA-PSS");
        pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        pss.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem("package_signing_private.pem"))));
        pss.update(signed.toByteArray());

        out.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            put(zos, "manifest.json", manifest);
            put(zos, "content/wrapped-key.bin", wrappedKey);
            put(zos, "content/iv.bin", iv);
            put(zos, "content/auth-tag.bin", tag);
            put(zos, "content/payload.enc", payload);
            put(zos, "signature/package.sig", pss.sign());
        }
    }

    /**
     * Makes both video pack formats from a folder of <vimeoId>-<name>.mp4 files: the ZIP pack
     * (manifest.json, format TalleVelOfflineVideoPack, and videos/...) and the PP video pack 2
     * ("PPVPACK2\n", a 4-byte big-endian header length, the JSON header, then each video as
     * AES-256-GCM under the pack key with its tag kept in the header).
     */
    public static void packVideos(File folder, File zipOut, File pp2Out) throws Exception {
        String packId = folder.getName();
        // The subject and entitlement ids are both the folder name up to its first hyphen: a
        // folder MATH-VIDEOS gives MATH and the title "MATH videos".
        String subjectId = packId.split("-")[0];
        String title = packId.replace("-VIDEOS", "") + " videos";
        String head = "\"packId\":\"" + packId + "\",\"storageKey\":\"" + packId + "\",\"entitlementId\":\"" + subjectId
                + "\",\"subjectId\":\"" + subjectId + "\",\"title\":\"" + title + "\"";
        byte[] key = random(32);
        StringBuilder zipVideos = new StringBuilder(), ppVideos = new StringBuilder();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        File[] files = list(folder);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipOut))) {
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                byte[] plain = Files.readAllBytes(files[i].toPath());
                String vimeoId = name.substring(0, name.indexOf('-'));
                String videoTitle = name.substring(name.indexOf('-') + 1, name.lastIndexOf('.')).replace('-', ' ');
                String common = "\"videoId\":\"" + vimeoId + "\",\"vimeoId\":\"" + vimeoId + "\",\"title\":\"" + videoTitle
                        + "\",\"fileName\":\"" + name + "\",\"sha256\":\"" + hex(sha256(plain)) + "\",\"mimeType\":\"video/mp4\"";
                put(zos, "videos/" + name, plain);
                zipVideos.append(i > 0 ? "," : "").append("{").append(common).append(",\"entry\":\"videos/").append(name).append("\"}");

                byte[] nonce = random(12);
                String aad = packId + "/" + name;
                Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
                gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
                gcm.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
                byte[] sealed = gcm.doFinal(plain);
                // Only the ciphertext goes into the body, and offset is the body size before this
                // video: with videos of 100 and 50 bytes, the second starts at offset 100.
                int cipherLength = sealed.length - 16;
                ppVideos.append(i > 0 ? "," : "").append("{\"index\":").append(i).append(",\"id\":\"").append(vimeoId).append("\",").append(common)
                        .append(",\"sourceUrl\":\"https://vimeo.com/").append(vimeoId).append("\",\"rel\":\"videos/").append(name)
                        .append("\",\"offset\":").append(body.size()).append(",\"cipherLength\":").append(cipherLength)
                        .append(",\"nonce\":\"").append(Base64.getEncoder().encodeToString(nonce))
                        .append("\",\"tag\":\"").append(Base64.getEncoder().encodeToString(Arrays.copyOfRange(sealed, cipherLength, sealed.length)))
                        .append("\",\"aad\":\"").append(aad).append("\"}");
                body.write(sealed, 0, cipherLength);
            }
            put(zos, "manifest.json", ("{\"format\":\"TalleVelOfflineVideoPack\"," + head + ",\"videoCount\":" + files.length
                    + ",\"videos\":[" + zipVideos + "]}").getBytes(StandardCharsets.UTF_8));
        }
        byte[] header = ("{\"format\":\"TalleVelProtectedVideoPack\",\"formatVersion\":2," + head + ",\"videoCount\":" + files.length
                + ",\"wrappedKey\":\"" + Base64.getEncoder().encodeToString(wrapKey(key)) + "\",\"videos\":[" + ppVideos + "]}").getBytes(StandardCharsets.UTF_8);
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new FileOutputStream(pp2Out))) {
            out.write("PPVPACK2\n".getBytes(StandardCharsets.US_ASCII));
            // writeInt stores the header length as four big-endian bytes, which is how the end of
            // the header is found.
            out.writeInt(header.length);
            out.write(header);
            body.writeTo(out);
        }
    }

    /** The AES key wrapped for the reader's wrap key: RSA OAEP with SHA-256 and MGF1 SHA-256. */
    static byte[] wrapKey(byte[] key) throws Exception {
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pem("reader_wrap_public.pem")));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pub, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return rsa.doFinal(key);
    }

    static byte[] pem(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(KEYS, name).toPath()), StandardCharsets.UTF_8);
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
    }

    static byte[] zipFolder(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) { addTree(zos, folder, ""); }
        return bytes.toByteArray();
    }

    private static void addTree(ZipOutputStream zos, File dir, String prefix) throws IOException {
        for (File f : list(dir)) {
            if (f.isDirectory()) addTree(zos, f, prefix + f.getName() + "/");
            else put(zos, prefix + f.getName(), Files.readAllBytes(f.toPath()));
        }
    }

    static void put(ZipOutputStream zos, String name, byte[] data) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(data);
        zos.closeEntry();
    }

    private static void fillTokens(File json, File site) throws Exception {
        String text = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
        // The quotes are part of the match, so a size token becomes a bare JSON number and a
        // sha256 token becomes a quoted hex string.
        Matcher m = Pattern.compile("\"@(sha256|size):([^@]+)@\"").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            File f = new File(site, m.group(2));
            String value = m.group(1).equals("size") ? String.valueOf(f.length()) : "\"" + hex(sha256(Files.readAllBytes(f.toPath()))) + "\"";
            m.appendReplacement(sb, value);
        }
        m.appendTail(sb);
        Files.write(json.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String titleOf(File index) throws IOException {
        Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        // Without a title element, the book's folder name is used as its title; the matched title
        // text is not HTML-decoded.
        return m.find() ? m.group(1) : index.getParentFile().getName();
    }

    static void copyTree(File from, File to) throws IOException {
        to.mkdirs();
        for (File f : list(from)) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) copyTree(f, target);
            else Files.copy(f.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(File f) {
        for (File c : list(f)) deleteTree(c);
        f.delete();
    }

    static File[] list(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing folder, so a missing books, videos or games folder is
        // skipped; sorting fixes the order of zip entries and videos.
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
