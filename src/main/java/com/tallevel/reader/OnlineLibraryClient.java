/*
 * Loads a JSON library catalog from the URL in an app string resource, turns it into subjects,
 * books, games, offline video packs and extra-material packages, and downloads catalog files and
 * images. fetchCatalog parses top-level games first. If a non-empty subjects array exists, it
 * parses each subject and then its books and games, and each child inherits ids, covers and video
 * packs from its subject. Otherwise it reads the flat books array and groups the books into
 * generated subjects. Relative paths become URLs through makeUrl against one base URL, and books
 * are numbered in parse order through a shared counter that each fetch resets. downloadToFile
 * writes a resumable temp file with retries and then renames it, and verifySha256IfProvided can
 * check the result.
 */
package com.tallevel.reader;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Online catalog client.
 * Supports both flat catalogs: books[] + games[] and hierarchical catalogs: subjects[].
 */
public class OnlineLibraryClient {
    /**
     * Holds the application context rather than the caller's, so the client does not keep a passed
     * Activity alive.
     */
    private final Context context;
    private final String catalogUrl;

    public OnlineLibraryClient(Context context) {
        this.context = context.getApplicationContext();
        // Trimmed once here; both fetchCatalog and baseFromCatalogUrl read it.
        this.catalogUrl = this.context.getString(R.string.tallevel_online_catalog_url).trim();
    }

    /**
     * Result of one fetchCatalog call; the books and games lists hold the same objects that also
     * appear inside the subjects' own lists.
     */
    public static class Catalog {
        public int catalogVersion;
        public String updatedAt;
        public String baseUrl;
        /**
         * In flat mode this list is filled only at the end, by buildSubjectsFromFlatCatalog.
         */
        public ArrayList<SubjectItem> subjects = new ArrayList<SubjectItem>();
        public ArrayList<BookItem> books = new ArrayList<BookItem>();
        public ArrayList<GameItem> games = new ArrayList<GameItem>();
    }

    /**
     * A subject groups books and games under one entitlement; its ids, series, level and covers
     * are inherited by children that leave them blank.
     */
    public static class SubjectItem {
        public String subjectId;
        public String entitlementId;
        public String title;
        public String series;
        public String level;
        public String type;
        public String version;
        public String coverPath;
        public String coverUrl;
        /**
         * Ordered candidate cover URLs: explicit URL, then the coverPath URL, then two guessed
         * covers/<slug>.jpg and .png only when neither exists; coverUrl is the first entry.
         */
        public ArrayList<String> coverUrls = new ArrayList<String>();
        public String seriesCoverPath;
        public String seriesCoverUrl;
        /**
         * Explicit series URL first, then the URL built from the series path, which itself may
         * come from the group or library path.
         */
        public ArrayList<String> seriesCoverUrls = new ArrayList<String>();
        public String groupCoverPath;
        public String groupCoverUrl;
        public String libraryCoverPath;
        public String libraryCoverUrl;
        /**
         * The pack from a single-object key, otherwise the first list pack with an explicit
         * level-wide scope; may stay null even when offlineVideoPacks has entries.
         */
        public VideoPackItem offlineVideoPack;
        public ArrayList<VideoPackItem> offlineVideoPacks = new ArrayList<VideoPackItem>();
        public ExtraMaterialsItem extraMaterials;
        /**
         * Only books with both a bookId and a path are kept here.
         */
        public ArrayList<BookItem> books = new ArrayList<BookItem>();
        public ArrayList<GameItem> games = new ArrayList<GameItem>();
    }

    /**
     * A downloadable book; blank subject fields are filled from its parent subject, or later by
     * buildSubjectsFromFlatCatalog in flat mode.
     */
    public static class BookItem {
        public String bookId;
        public String subjectId;
        public String entitlementId;
        public String subjectTitle;
        public String title;
        public String series;
        public String level;
        public String type;
        public String bookType;
        public String version;
        public String fileName;
        public String path;
        public long sizeBytes;
        public String sha256;
        public String coverPath;
        public String coverUrl;
        /**
         * Candidate order: explicit cover URL, coverPath URL, the parent subject's covers, then
         * covers guessed from the file name; coverUrl takes the first.
         */
        public ArrayList<String> coverUrls = new ArrayList<String>();
        public boolean hasGames;
        public String gameId;
        public VideoPackItem offlineVideoPack;
        public ArrayList<VideoPackItem> offlineVideoPacks = new ArrayList<VideoPackItem>();
        public ExtraMaterialsItem extraMaterials;
        /**
         * Videos listed on the book itself, or the chosen pack's video list when the book lists
         * none; cleared when videos are not visible for this book.
         */
        public ArrayList<VideoItem> videoAssets = new ArrayList<VideoItem>();
        public String downloadUrl;
        /**
         * Stays -1 until parseBook assigns the next counter value; books skipped later for a
         * missing id or path still use up a number, so gaps can appear.
         */
        public int catalogOrder = -1;
    }

    /**
     * One video; videoId falls back to the Vimeo id, then to "<bookId>-VIDEO" when parsed for a
     * book.
     */
    public static class VideoItem {
        public String videoId;
        public String vimeoId;
        public String title;
        public String fileName;
        public String path;
        public long sizeBytes;
        public String sha256;
        public String mimeType;
        public String sourceUrl;
        public String downloadUrl;
    }

    /**
     * Optional extra materials package.
     */
    public static class ExtraMaterialsItem {
        /**
         * True unless the JSON explicitly sets enabled to false; disabled packages are never
         * returned by parseExtraMaterials.
         */
        public boolean enabled;
        public String title;
        public String version;
        public String path;
        public String downloadUrl;
        public long sizeBytes;
        public String sha256;
        /**
         * Declared by the catalog only; 0 when absent.
         */
        public int fileCount;
    }

    /**
     * Optional offline video pack, read from offlineVideoPack/offlineVideoPacks inside a book or subject.
     * Scope and bookIds let one combined video pack apply to a whole level
     * or only to specific books inside that level.
     */
    public static class VideoPackItem {
        public String packId;
        public String title;
        public String version;
        public String fileName;
        public String path;
        public String downloadUrl;
        public long sizeBytes;
        public String sha256;
        public String mimeType;
        public int videoCount;
        /**
         * The JSON scope when given, otherwise "book" if any book ids were found and "level" if
         * none.
         */
        public String scope;
        public String bookId;
        /**
         * True only when the JSON gave a non-blank scope; videoPackAppliesToLevel refuses packs
         * where this is false.
         */
        public boolean explicitScope;
        /**
         * Includes bookId first when set, then ids from the bookIds, linkedBookIds or books
         * arrays, without duplicates.
         */
        public ArrayList<String> bookIds = new ArrayList<String>();
        public ArrayList<VideoItem> videos = new ArrayList<VideoItem>();
    }

    /**
     * A game download, linked to subjects by subject id, entitlement id or book id.
     */
    public static class GameItem {
        public String gameId;
        public String subjectId;
        public String entitlementId;
        public String subjectTitle;
        /**
         * Matched against subject book ids by gameBelongsToSubject.
         */
        public String linkedBookId;
        public String title;
        public String version;
        public String fileName;
        /**
         * Left empty when a platforms object lacks an Android path, which makes fetchCatalog drop
         * the game.
         */
        public String path;
        public long sizeBytes;
        public String sha256;
        public String downloadUrl;
    }

    /**
     * Shared across parseBook calls so catalogOrder reflects parse order across all subjects;
     * fetchCatalog resets it before parsing books.
     */
    private int catalogOrderCounter = 0;

    /**
     * Performs a blocking network request, so it must run off the main thread; it throws on a
     * non-2xx response or on malformed JSON.
     */
    public Catalog fetchCatalog() throws Exception {
        // cacheBust adds a timestamp parameter so intermediate caches return a fresh catalog.
        String json = getText(cacheBust(catalogUrl));
        JSONObject root = new JSONObject(json);
        Catalog catalog = new Catalog();
        // A catalog without catalogVersion is treated as version 1.
        catalog.catalogVersion = root.optInt("catalogVersion", 1);
        catalog.updatedAt = root.optString("updatedAt", "");
        catalog.baseUrl = root.optString("baseUrl", "").trim();
        // Without an explicit baseUrl, files resolve relative to the catalog's own directory.
        if (catalog.baseUrl.length() == 0) catalog.baseUrl = baseFromCatalogUrl();

        // Top-level games are parsed before choosing a mode because both modes link them to
        // subjects afterwards.
        ArrayList<GameItem> flatGames = new ArrayList<GameItem>();
        JSONArray gamesArr = root.optJSONArray("games");
        if (gamesArr != null) {
            for (int i = 0; i < gamesArr.length(); i++) {
                GameItem game = parseGame(gamesArr.getJSONObject(i), catalog.baseUrl, null);
                // A game needs an id and a path; games whose platforms data lacks an Android path
                // arrive with an empty path and are dropped here.
                if (game.gameId.length() > 0 && game.path.length() > 0) flatGames.add(game);
            }
        }

        // Hierarchical mode.
        catalogOrderCounter = 0;
        JSONArray subjectsArr = root.optJSONArray("subjects");
        // A present but empty subjects array falls through to flat mode.
        if (subjectsArr != null && subjectsArr.length() > 0) {
            for (int i = 0; i < subjectsArr.length(); i++) {
                JSONObject rawSubject = subjectsArr.getJSONObject(i);
                // The subject is parsed before its books so parseBook can inherit its ids, covers
                // and video packs.
                SubjectItem subject = parseSubject(rawSubject, catalog.baseUrl);
                // Index-based fallback id: the third subject without any id becomes "SUBJECT-3".
                if (subject.subjectId.length() == 0) subject.subjectId = "SUBJECT-" + (i + 1);
                // parseSubject derived entitlementId before the generated id existed, so it is
                // filled again from the final subjectId.
                if (subject.entitlementId.length() == 0) subject.entitlementId = subject.subjectId;

                JSONArray booksArr = rawSubject.optJSONArray("books");
                if (booksArr != null) {
                    for (int j = 0; j < booksArr.length(); j++) {
                        // Each book receives this subject as its parent and the next catalogOrder
                        // value.
                        BookItem book = parseBook(booksArr.getJSONObject(j), catalog.baseUrl, subject);
                        if (book.bookId.length() > 0 && book.path.length() > 0) {
                            subject.books.add(book);
                            // The same object goes into both lists, so later changes show in both.
                            catalog.books.add(book);
                        }
                    }
                }

                // Games may also be listed under the subject. Keep them linked to this subject.
                JSONArray subGamesArr = rawSubject.optJSONArray("games");
                if (subGamesArr != null) {
                    for (int j = 0; j < subGamesArr.length(); j++) {
                        GameItem game = parseGame(subGamesArr.getJSONObject(j), catalog.baseUrl, subject);
                        // Games listed under the subject take its ids through parseGame's parent
                        // fallbacks.
                        if (game.gameId.length() > 0 && game.path.length() > 0) {
                            subject.games.add(game);
                            catalog.games.add(game);
                        }
                    }
                }

                catalog.subjects.add(subject);
            }

            // Link top-level games to every subject they belong to.
            for (GameItem game : flatGames) {
                for (SubjectItem subject : catalog.subjects) {
                    if (gameBelongsToSubject(game, subject)) {
                        if (game.subjectId.length() == 0) game.subjectId = subject.subjectId;
                        if (game.subjectTitle.length() == 0) game.subjectTitle = subject.title;
                        if (game.entitlementId.length() == 0) game.entitlementId = subject.entitlementId;
                        addUniqueGame(subject.games, game);
                    }
                }
                // Added to the catalog list even when no subject matched; the id check skips a
                // game whose id already came from a subject's games.
                addUniqueGame(catalog.games, game);
            }
            // In hierarchical mode any top-level books array is ignored.
            return catalog;
        }

        // Flat mode. Build subjects from entitlementId, subjectId, series/level or bookId.
        JSONArray booksArr = root.optJSONArray("books");
        if (booksArr != null) {
            for (int i = 0; i < booksArr.length(); i++) {
                BookItem book = parseBook(booksArr.getJSONObject(i), catalog.baseUrl, null);
                if (book.bookId.length() > 0 && book.path.length() > 0) catalog.books.add(book);
            }
        }
        // Duplicate game ids are reduced to the first occurrence.
        for (GameItem game : flatGames) addUniqueGame(catalog.games, game);
        buildSubjectsFromFlatCatalog(catalog);
        return catalog;
    }

    /**
     * Reads one subject object, accepting several alternative key names for each field and filling
     * blanks from other fields.
     */
    private SubjectItem parseSubject(JSONObject raw, String baseUrl) {
        SubjectItem s = new SubjectItem();
        s.subjectId = firstNonEmpty(raw.optString("subjectId", ""), raw.optString("courseId", ""), raw.optString("packageId", ""), raw.optString("id", "")).trim();
        // Falls back through licenseId and packageId to subjectId, which may still be blank at
        // this point.
        s.entitlementId = firstNonEmpty(raw.optString("entitlementId", ""), raw.optString("licenseId", ""), raw.optString("licenseId", ""), raw.optString("packageId", ""), s.subjectId).trim();
        s.title = firstNonEmpty(raw.optString("title", ""), raw.optString("name", ""), s.subjectId, "TalleVel Subject").trim();
        s.series = raw.optString("series", "").trim();
        s.level = raw.optString("level", "").trim();
        s.type = firstNonEmpty(raw.optString("type", ""), "Subject").trim();
        s.version = raw.optString("version", "").trim();
        // Series cover falls back to the group and library covers.
        s.seriesCoverPath = cleanPath(firstNonEmpty(raw.optString("seriesCoverPath", ""), raw.optString("groupCoverPath", ""), raw.optString("libraryCoverPath", "")).trim());
        s.seriesCoverUrl = firstNonEmpty(raw.optString("seriesCoverUrl", ""), raw.optString("groupCoverUrl", ""), raw.optString("libraryCoverUrl", "")).trim();
        s.groupCoverPath = cleanPath(raw.optString("groupCoverPath", "").trim());
        s.groupCoverUrl = raw.optString("groupCoverUrl", "").trim();
        s.libraryCoverPath = cleanPath(raw.optString("libraryCoverPath", "").trim());
        s.libraryCoverUrl = raw.optString("libraryCoverUrl", "").trim();
        // An explicit series URL goes ahead of the URL built from the series path.
        if (s.seriesCoverUrl.length() > 0) addUnique(s.seriesCoverUrls, s.seriesCoverUrl);
        if (s.seriesCoverPath.length() > 0) addUnique(s.seriesCoverUrls, makeUrl(baseUrl, s.seriesCoverPath));
        s.coverPath = cleanPath(firstNonEmpty(raw.optString("coverPath", ""), raw.optString("cover", ""), raw.optString("imagePath", "")).trim());
        s.coverUrl = firstNonEmpty(raw.optString("coverUrl", ""), raw.optString("coverImageUrl", ""), raw.optString("imageUrl", "")).trim();
        if (s.coverUrl.length() > 0) addUnique(s.coverUrls, s.coverUrl);
        if (s.coverPath.length() > 0) addUnique(s.coverUrls, makeUrl(baseUrl, s.coverPath));
        // Guessed covers, e.g. a subjectId "Grade 5 Math" gives covers/grade_5_math.jpg and
        // covers/grade_5_math.png under the base URL.
        if (s.coverUrls.isEmpty()) {
            String cleanId = slug(s.subjectId.length() > 0 ? s.subjectId : s.title);
            addUnique(s.coverUrls, makeUrl(baseUrl, "covers/" + cleanId + ".jpg"));
            addUnique(s.coverUrls, makeUrl(baseUrl, "covers/" + cleanId + ".png"));
        }
        // Replaces the raw coverUrl with the first candidate, so coverUrl is blank only when no
        // candidate exists.
        s.coverUrl = s.coverUrls.isEmpty() ? "" : s.coverUrls.get(0);
        // A single-object pack becomes the primary pack with no scope check; packs without their
        // own id take the subject's entitlement id.
        s.offlineVideoPack = parseVideoPack(firstObject(raw, "offlineVideoPack", "videoPack", "videosPack", "offlineVideosPack"), baseUrl, s.entitlementId);
        if (s.offlineVideoPack != null) s.offlineVideoPacks.add(s.offlineVideoPack);
        JSONArray packsArr = firstArray(raw, "offlineVideoPacks", "videoPacks", "videosPacks", "offlineVideosPacks");
        if (packsArr != null) {
            for (int i = 0; i < packsArr.length(); i++) {
                JSONObject obj = packsArr.optJSONObject(i);
                if (obj == null) continue;
                VideoPackItem p = parseVideoPack(obj, baseUrl, s.entitlementId);
                if (p == null) continue;
                s.offlineVideoPacks.add(p);
                // A list pack becomes primary only when no single pack was given and it has an
                // explicit level-wide scope with no book ids.
                if (s.offlineVideoPack == null && videoPackAppliesToLevel(p)) s.offlineVideoPack = p;
            }
        }
        return s;
    }

    /**
     * Builds a book, inheriting blank fields from parent when one is given, and chooses which
     * offline video pack and videos the book shows.
     */
    private BookItem parseBook(JSONObject raw, String baseUrl, SubjectItem parent) {
        BookItem b = new BookItem();
        // Post-increment: the first book of a fetch gets 0.
        b.catalogOrder = catalogOrderCounter++;
        b.bookId = raw.optString("bookId", "").trim();
        b.subjectId = firstNonEmpty(raw.optString("subjectId", ""), raw.optString("courseId", ""), raw.optString("packageId", ""), parent == null ? "" : parent.subjectId).trim();
        b.entitlementId = firstNonEmpty(raw.optString("entitlementId", ""), raw.optString("licenseId", ""), raw.optString("licenseId", ""), raw.optString("packageId", ""), parent == null ? "" : parent.entitlementId).trim();
        b.subjectTitle = firstNonEmpty(raw.optString("subjectTitle", ""), raw.optString("courseTitle", ""), parent == null ? "" : parent.title).trim();
        b.title = firstNonEmpty(raw.optString("title", ""), raw.optString("bookTitle", ""), "Untitled Book").trim();
        b.series = firstNonEmpty(raw.optString("series", ""), parent == null ? "" : parent.series).trim();
        b.level = firstNonEmpty(raw.optString("level", ""), parent == null ? "" : parent.level).trim();
        b.type = raw.optString("type", "").trim();
        // Falls back to role, then type; "Book" is used only when the type key is absent.
        b.bookType = firstNonEmpty(raw.optString("bookType", ""), raw.optString("role", ""), raw.optString("type", "Book")).trim();
        b.version = raw.optString("version", "").trim();
        b.fileName = raw.optString("fileName", "").trim();
        b.path = cleanPath(raw.optString("path", "").trim());
        b.sizeBytes = raw.optLong("sizeBytes", 0);
        b.sha256 = raw.optString("sha256", "").trim();
        // Cover candidates are gathered in priority order: explicit URL, book cover path, parent
        // covers, then names inferred from the book file.
        b.coverPath = cleanPath(firstNonEmpty(raw.optString("coverPath", ""), raw.optString("cover", ""), raw.optString("imagePath", "")).trim());
        String explicitCoverUrl = firstNonEmpty(raw.optString("coverUrl", ""), raw.optString("coverImageUrl", ""), raw.optString("imageUrl", "")).trim();
        if (explicitCoverUrl.length() > 0) addUnique(b.coverUrls, explicitCoverUrl);
        if (b.coverPath.length() > 0) addUnique(b.coverUrls, makeUrl(baseUrl, b.coverPath));
        if (parent != null) {
            for (String u : parent.coverUrls) addUnique(b.coverUrls, u);
        }
        // E.g. fileName "Phonics_L2_v3.pdf" adds covers/Phonics_L2_v3.jpg and .png, then
        // covers/Phonics_L2.jpg and .png.
        for (String guess : inferCoverPaths(b.fileName, b.path)) {
            addUnique(b.coverUrls, makeUrl(baseUrl, guess));
        }
        b.coverUrl = b.coverUrls.isEmpty() ? "" : b.coverUrls.get(0);
        b.hasGames = raw.optBoolean("hasGames", false);
        b.gameId = raw.optString("gameId", "").trim();
        // The book's own pack; packs without their own id take the book's entitlement id.
        b.offlineVideoPack = parseVideoPack(firstObject(raw, "offlineVideoPack", "videoPack", "videosPack", "offlineVideosPack"), baseUrl, b.entitlementId);
        // The book's own pack is dropped when it names other books, or when it names none and the
        // book does not look like a student book.
        if (!offlineVideosVisibleForBook(b, b.offlineVideoPack)) b.offlineVideoPack = null;
        // Fall back to the subject's packs: ones naming this book, or level-wide ones for likely student books.
        if (b.offlineVideoPack == null && parent != null) {
            b.offlineVideoPack = findSubjectVideoPackForBook(parent, b);
        }
        b.extraMaterials = parseExtraMaterials(raw.optJSONObject("extraMaterials"), baseUrl);
        JSONArray videosArr = firstArray(raw, "videoAssets", "videos", "offlineVideos");
        if (videosArr != null) {
            for (int i = 0; i < videosArr.length(); i++) {
                JSONObject obj = videosArr.optJSONObject(i);
                if (obj == null) continue;
                VideoItem v = parseVideo(obj, baseUrl, b);
                // Book-level videos need both an id and a path; entries that are not objects are
                // skipped.
                if (v.videoId.length() > 0 && v.path.length() > 0) b.videoAssets.add(v);
            }
        }
        // Checked again after the subject fallback: with no pack, only likely student books keep
        // videos, so this also clears the videoAssets of other books.
        if (!offlineVideosVisibleForBook(b, b.offlineVideoPack)) {
            b.offlineVideoPack = null;
            b.videoAssets.clear();
        }
        // Without its own video list, the book shows the chosen pack's videos.
        if (b.offlineVideoPack != null && b.offlineVideoPack.videos != null && !b.offlineVideoPack.videos.isEmpty() && b.videoAssets.isEmpty()) {
            b.videoAssets.addAll(b.offlineVideoPack.videos);
        }
        // Built after all fallbacks; an empty path gives the base URL with a trailing slash, but
        // fetchCatalog drops such books.
        b.downloadUrl = makeUrl(baseUrl, b.path);
        return b;
    }

    /**
     * Returns the first listed key whose value is a JSON array; a key holding another type is
     * skipped and the next name is tried.
     */
    private JSONArray firstArray(JSONObject raw, String... names) {
        if (raw == null || names == null) return null;
        for (String name : names) {
            JSONArray arr = raw.optJSONArray(name);
            if (arr != null) return arr;
        }
        return null;
    }

    /**
     * Same lookup as firstArray, but for JSON objects.
     */
    private JSONObject firstObject(JSONObject raw, String... names) {
        if (raw == null || names == null) return null;
        for (String name : names) {
            JSONObject obj = raw.optJSONObject(name);
            if (obj != null) return obj;
        }
        return null;
    }

    /**
     * Returns null for a missing, disabled or path-less package, so callers see only usable
     * packages.
     */
    private ExtraMaterialsItem parseExtraMaterials(JSONObject raw, String baseUrl) {
        if (raw == null) return null;
        ExtraMaterialsItem m = new ExtraMaterialsItem();
        // A missing key means enabled; a present key is read as a boolean with true as the
        // default.
        m.enabled = !raw.has("enabled") || raw.optBoolean("enabled", true);
        m.title = firstNonEmpty(raw.optString("title", ""), "Extra Materials").trim();
        m.version = raw.optString("version", "").trim();
        m.path = cleanPath(raw.optString("path", "").trim());
        m.sizeBytes = raw.optLong("sizeBytes", 0);
        m.sha256 = raw.optString("sha256", "").trim();
        m.fileCount = raw.optInt("fileCount", 0);
        m.downloadUrl = makeUrl(baseUrl, m.path);
        // downloadUrl was already built, but the whole item is discarded here when disabled or
        // without a path.
        if (!m.enabled || m.path.length() == 0) return null;
        return m;
    }

    /**
     * Builds one video entry; parent is null when the video belongs to a pack, so no book-based id
     * fallback applies there.
     */
    private VideoItem parseVideo(JSONObject raw, String baseUrl, BookItem parent) {
        VideoItem v = new VideoItem();
        // Falls back to parsing the id from a Vimeo sourceUrl.
        v.vimeoId = firstNonEmpty(raw.optString("vimeoId", ""), raw.optString("vimeo", ""), extractVimeoId(raw.optString("sourceUrl", ""))).trim();
        v.videoId = firstNonEmpty(raw.optString("videoId", ""), raw.optString("id", ""), v.vimeoId, (parent == null ? "" : parent.bookId + "-VIDEO")).trim();
        v.title = firstNonEmpty(raw.optString("title", ""), raw.optString("name", ""), "Offline Video").trim();
        v.fileName = raw.optString("fileName", "").trim();
        v.path = cleanPath(raw.optString("path", "").trim());
        v.sizeBytes = raw.optLong("sizeBytes", 0);
        v.sha256 = raw.optString("sha256", "").trim();
        // Videos without a mimeType are treated as MP4.
        v.mimeType = firstNonEmpty(raw.optString("mimeType", ""), "video/mp4").trim();
        v.sourceUrl = raw.optString("sourceUrl", "").trim();
        v.downloadUrl = makeUrl(baseUrl, v.path);
        return v;
    }

    /**
     * Builds a pack and returns null when it has neither an id nor an inherited entitlement id, or
     * when it has no path.
     */
    private VideoPackItem parseVideoPack(JSONObject raw, String baseUrl, String fallbackEntitlementId) {
        if (raw == null) return null;
        VideoPackItem p = new VideoPackItem();
        // A pack without its own id takes the enclosing entitlement id, so packs from the same
        // entitlement can share a packId.
        p.packId = firstNonEmpty(raw.optString("packId", ""), raw.optString("id", ""), fallbackEntitlementId).trim();
        String rawScope = raw.optString("scope", "").trim();
        p.explicitScope = rawScope.length() > 0;
        p.title = firstNonEmpty(raw.optString("title", ""), "Offline Videos").trim();
        p.version = raw.optString("version", "").trim();
        p.fileName = raw.optString("fileName", "").trim();
        p.bookId = firstNonEmpty(raw.optString("bookId", ""), raw.optString("linkedBookId", "")).trim();
        // Entries may be plain id strings or objects carrying bookId, id or entitlementId.
        JSONArray bookIdsArr = firstArray(raw, "bookIds", "linkedBookIds", "books");
        if (p.bookId.length() > 0) addUnique(p.bookIds, p.bookId);
        if (bookIdsArr != null) {
            for (int i = 0; i < bookIdsArr.length(); i++) {
                String id = bookIdsArr.optString(i, "").trim();
                JSONObject bookObj = bookIdsArr.optJSONObject(i);
                if (bookObj != null) {
                    id = firstNonEmpty(bookObj.optString("bookId", ""), bookObj.optString("id", ""), bookObj.optString("entitlementId", ""), id).trim();
                }
                if (id.length() > 0) addUnique(p.bookIds, id);
            }
        }
        // E.g. no scope plus bookIds ["B1"] gives "book"; no scope and no ids gives "level", but
        // explicitScope stays false.
        p.scope = firstNonEmpty(rawScope, p.bookIds != null && !p.bookIds.isEmpty() ? "book" : "level").trim();
        p.path = cleanPath(raw.optString("path", "").trim());
        p.sizeBytes = raw.optLong("sizeBytes", 0);
        p.sha256 = raw.optString("sha256", "").trim();
        p.mimeType = firstNonEmpty(raw.optString("mimeType", ""), "application/octet-stream").trim();
        p.videoCount = raw.optInt("videoCount", 0);
        p.downloadUrl = makeUrl(baseUrl, p.path);
        JSONArray videosArr = firstArray(raw, "videos", "videoAssets", "offlineVideos");
        if (videosArr != null) {
            for (int i = 0; i < videosArr.length(); i++) {
                JSONObject obj = videosArr.optJSONObject(i);
                if (obj == null) continue;
                VideoItem v = parseVideo(obj, baseUrl, null);
                // Pack videos need only an id, not a path.
                if (v.videoId.length() > 0 || v.vimeoId.length() > 0) p.videos.add(v);
            }
        }
        // A declared count wins; otherwise the number of parsed videos is used.
        if (p.videoCount <= 0) p.videoCount = p.videos.size();
        if (p.packId.length() == 0 || p.path.length() == 0) return null;
        return p;
    }


    /**
     * Order of preference: the first subject pack naming the book, then, for likely student books
     * only, the first pack with no book ids and a scope other than "book", then the same two
     * checks on the primary pack.
     */
    private VideoPackItem findSubjectVideoPackForBook(SubjectItem parent, BookItem book) {
        if (parent == null || book == null) return null;
        if (parent.offlineVideoPacks != null) {
            for (VideoPackItem p : parent.offlineVideoPacks) {
                if (videoPackAppliesToBook(p, book)) return p;
            }
            if (isLikelyStudentBook(book)) {
                for (VideoPackItem p : parent.offlineVideoPacks) {
                    if (videoPackCanDefaultToStudentBook(p)) return p;
                }
            }
        }
        if (parent.offlineVideoPack != null && videoPackAppliesToBook(parent.offlineVideoPack, book)) {
            return parent.offlineVideoPack;
        }
        if (isLikelyStudentBook(book) && parent.offlineVideoPack != null && videoPackCanDefaultToStudentBook(parent.offlineVideoPack)) {
            return parent.offlineVideoPack;
        }
        return null;
    }


    /**
     * Trimmed, case-insensitive id match, e.g. book "b1 " matches pack id "B1"; a book without an
     * id never matches.
     */
    private boolean videoPackAppliesToBook(VideoPackItem pack, BookItem book) {
        if (pack == null || book == null) return false;
        String bookId = book.bookId == null ? "" : book.bookId.trim();
        if (bookId.length() == 0) return false;
        if (pack.bookId != null && bookId.equalsIgnoreCase(pack.bookId.trim())) return true;
        if (pack.bookIds != null) {
            for (String id : pack.bookIds) {
                if (id != null && bookId.equalsIgnoreCase(id.trim())) return true;
            }
        }
        return false;
    }

    private boolean videoPackIsAmbiguousDefault(VideoPackItem pack) {
        if (pack == null) return false;
        if (pack.explicitScope) return false;
        if (pack.bookId != null && pack.bookId.trim().length() > 0) return false;
        return pack.bookIds == null || pack.bookIds.isEmpty();
    }

    private boolean videoPackDefaultsToThisBook(VideoPackItem pack, BookItem book) {
        return pack != null && book != null && isLikelyStudentBook(book) && videoPackCanDefaultToStudentBook(pack);
    }

    /**
     * Unlike videoPackAppliesToLevel this needs no explicit scope, so a pack with no scope and no
     * ids (scope defaulted to "level") qualifies.
     */
    private boolean videoPackCanDefaultToStudentBook(VideoPackItem pack) {
        if (pack == null) return false;
        if (pack.bookId != null && pack.bookId.trim().length() > 0) return false;
        if (pack.bookIds != null && !pack.bookIds.isEmpty()) return false;
        String scope = pack.scope == null ? "" : pack.scope.trim().toLowerCase(Locale.US);
        return !"book".equals(scope);
    }

    /**
     * Decides whether a book may show videos from pack: yes if the pack names it, no if the pack
     * names only other books, otherwise only for likely student books.
     */
    private boolean offlineVideosVisibleForBook(BookItem book, VideoPackItem pack) {
        if (book == null) return false;
        if (pack != null && videoPackAppliesToBook(pack, book)) return true;
        if (pack != null && pack.bookId != null && pack.bookId.trim().length() > 0) return false;
        if (pack != null && pack.bookIds != null && !pack.bookIds.isEmpty()) return false;
        // Otherwise visible only for likely student-book content.
        return isLikelyStudentBook(book);
    }

    /**
     * Level-wide means explicit scope level, subject, all or entitlement (any case) and no book
     * ids; e.g. scope "Subject" qualifies, but a pack with no scope does not.
     */
    private boolean videoPackAppliesToLevel(VideoPackItem pack) {
        if (pack == null) return false;
        String scope = pack.scope == null ? "" : pack.scope.trim().toLowerCase(Locale.US);
        if ("book".equals(scope)) return false;
        if (pack.bookId != null && pack.bookId.trim().length() > 0) return false;
        if (pack.bookIds != null && !pack.bookIds.isEmpty()) return false;
        // Packs without an explicit scope never apply to the whole level.
        if (!pack.explicitScope) return false;
        return "level".equals(scope) || "subject".equals(scope) || "all".equals(scope) || "entitlement".equals(scope);
    }

    /**
     * Heuristic over id, title, type fields and file name joined into one lowercase string; the
     * exclusions are checked first, so "Student Book WB" is rejected.
     */
    private boolean isLikelyStudentBook(BookItem book) {
        if (book == null) return false;
        String hay = (safeLower(book.bookId) + " " + safeLower(book.title) + " " + safeLower(book.bookType) + " " + safeLower(book.type) + " " + safeLower(book.fileName)).trim();
        if (hay.length() == 0) return false;
        // Keep workbook, activity book and practice book items out of automatic video attachment.
        if (hay.contains("workbook") || hay.matches(".*(^|[^a-z])wb([^a-z]|$).*") || hay.contains("activity book") || hay.contains("practice book")) return false;
        // The sb/wb tokens must not touch letters, so "eng3-sb" and "sb1" match but "sbook" does
        // not.
        return hay.contains("student book") || hay.matches(".*(^|[^a-z])sb([^a-z]|$).*") || hay.contains(" students book") || hay.contains("student-book");
    }

    /**
     * Null becomes "" so safeLower never returns null.
     */
    private static String safeLower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns the first numeric id after vimeo.com/ or vimeo.com/video/, case-insensitive, e.g.
     * ".../video/789" gives "789"; "" when nothing matches.
     */
    private static String extractVimeoId(String sourceUrl) {
        if (sourceUrl == null) return "";
        Matcher m = Pattern.compile("(?:vimeo\\.com/(?:video/)?|player\\.vimeo\\.com/video/)([0-9]+)", Pattern.CASE_INSENSITIVE).matcher(sourceUrl);
        if (m.find()) return m.group(1);
        return "";
    }

    /**
     * Builds a game; a non-empty platforms object switches the file fields to its Android entry.
     */
    private GameItem parseGame(JSONObject raw, String baseUrl, SubjectItem parent) {
        GameItem g = new GameItem();
        g.gameId = raw.optString("gameId", "").trim();
        g.subjectId = firstNonEmpty(raw.optString("subjectId", ""), raw.optString("courseId", ""), raw.optString("packageId", ""), parent == null ? "" : parent.subjectId).trim();
        g.subjectTitle = firstNonEmpty(raw.optString("subjectTitle", ""), raw.optString("courseTitle", ""), parent == null ? "" : parent.title).trim();
        g.entitlementId = firstNonEmpty(raw.optString("entitlementId", ""), raw.optString("licenseId", ""), raw.optString("licenseId", ""), raw.optString("packageId", ""), parent == null ? "" : parent.entitlementId).trim();
        g.linkedBookId = raw.optString("linkedBookId", "").trim();
        // "TalleVel Game" is used only when the title key is absent; an empty title stays empty.
        g.title = raw.optString("title", "TalleVel Game").trim();
        g.version = raw.optString("version", "").trim();
        g.fileName = raw.optString("fileName", "").trim();
        g.path = cleanPath(raw.optString("path", "").trim());
        g.sizeBytes = raw.optLong("sizeBytes", 0);
        g.sha256 = raw.optString("sha256", "").trim();
        JSONObject platforms = raw.optJSONObject("platforms");
        // Once platforms is present, top-level path data is no longer trusted on its own.
        if (platforms != null && platforms.length() > 0) {
            // Only accept platform metadata that explicitly provides an Android path.
            JSONObject android = platforms.optJSONObject("android");
            if (android == null || android.optString("path", "").trim().length() == 0) {
                g.path = "";
                g.downloadUrl = "";
                // Returns with an empty path and URL so fetchCatalog drops this game.
                return g;
            }
            // fileName keeps the top-level value when Android omits it, but size and hash come
            // only from the Android entry, defaulting to 0 and "".
            g.fileName = android.optString("fileName", g.fileName).trim();
            g.path = cleanPath(android.optString("path", "").trim());
            g.sizeBytes = android.optLong("sizeBytes", 0);
            g.sha256 = android.optString("sha256", "").trim();
        }
        g.downloadUrl = makeUrl(baseUrl, g.path);
        return g;
    }

    /**
     * Groups flat books into generated subjects, fills blank book and game fields from them, and
     * appends the subjects to the catalog in order of first appearance.
     */
    private void buildSubjectsFromFlatCatalog(Catalog catalog) {
        LinkedHashMap<String, SubjectItem> map = new LinkedHashMap<String, SubjectItem>();
        for (BookItem book : catalog.books) {
            // Key priority: entitlementId, subjectId, "series-level", bookId; e.g. a book with
            // only series "Phonics" and level "2" gets key "Phonics-2".
            String key = firstNonEmpty(book.entitlementId, book.subjectId, (book.series + "-" + book.level).trim(), book.bookId);
            if (key.length() == 0) key = book.bookId;
            SubjectItem s = map.get(key);
            if (s == null) {
                s = new SubjectItem();
                s.subjectId = firstNonEmpty(book.subjectId, key);
                s.entitlementId = firstNonEmpty(book.entitlementId, s.subjectId);
                // Subject fields come from the first book seen for each key; later books do not
                // change them.
                s.title = subjectTitleFor(book, key);
                s.series = book.series;
                s.level = book.level;
                s.type = "Subject";
                s.version = book.version;
                // The subject's covers are copied from the first book of its group.
                for (String u : book.coverUrls) addUnique(s.coverUrls, u);
                s.coverUrl = s.coverUrls.isEmpty() ? "" : s.coverUrls.get(0);
                map.put(key, s);
            }
            // Blank book fields are filled from the subject, so books grouped by series and level
            // receive the generated key as subjectId.
            if (book.subjectId.length() == 0) book.subjectId = s.subjectId;
            if (book.entitlementId.length() == 0) book.entitlementId = s.entitlementId;
            if (book.subjectTitle.length() == 0) book.subjectTitle = s.title;
            s.books.add(book);
        }
        // Books are grouped before this loop because gameBelongsToSubject reads subject.books.
        for (GameItem game : catalog.games) {
            boolean linked = false;
            for (SubjectItem s : map.values()) {
                if (gameBelongsToSubject(game, s)) {
                    if (game.subjectId.length() == 0) game.subjectId = s.subjectId;
                    if (game.subjectTitle.length() == 0) game.subjectTitle = s.title;
                    if (game.entitlementId.length() == 0) game.entitlementId = s.entitlementId;
                    addUniqueGame(s.games, game);
                    linked = true;
                }
            }
            // A game that matched no subject is looked up by entitlementId as a map key; if still
            // unmatched it appears only in catalog.games.
            if (!linked && game.entitlementId.length() > 0) {
                SubjectItem s = map.get(game.entitlementId);
                if (s != null) addUniqueGame(s.games, game);
            }
        }
        catalog.subjects.addAll(map.values());
    }

    /**
     * E.g. no subjectTitle, series "Phonics", level "2" gives "Phonics Level 2"; with no series
     * the book title is used, then fallback.
     */
    private static String subjectTitleFor(BookItem book, String fallback) {
        if (book.subjectTitle != null && book.subjectTitle.trim().length() > 0) return book.subjectTitle.trim();
        if (book.series != null && book.series.trim().length() > 0) {
            return book.series.trim() + (book.level != null && book.level.trim().length() > 0 ? " Level " + book.level.trim() : "");
        }
        if (book.title != null && book.title.trim().length() > 0) return book.title.trim();
        return fallback;
    }

    /**
     * A match on subject id, entitlement id, the game's linked book id, or a book's gameId;
     * comparisons are exact and case-sensitive.
     */
    private static boolean gameBelongsToSubject(GameItem game, SubjectItem subject) {
        if (game == null || subject == null) return false;
        if (game.subjectId.length() > 0 && game.subjectId.equals(subject.subjectId)) return true;
        if (game.entitlementId.length() > 0 && game.entitlementId.equals(subject.entitlementId)) return true;
        for (BookItem b : subject.books) {
            if (game.linkedBookId.length() > 0 && game.linkedBookId.equals(b.bookId)) return true;
            if (b.gameId.length() > 0 && b.gameId.equals(game.gameId)) return true;
        }
        return false;
    }

    /**
     * Deduplicates by exact gameId; the first game with an id wins and later ones are ignored even
     * if their other fields differ.
     */
    private static void addUniqueGame(ArrayList<GameItem> list, GameItem game) {
        if (game == null) return;
        for (GameItem g : list) if (g != null && g.gameId.equals(game.gameId)) return;
        list.add(game);
    }

    private String baseFromCatalogUrl() throws Exception {
        URL u = new URL(catalogUrl);
        String path = u.getPath();
        int slash = path.lastIndexOf('/');
        String parent = slash > 0 ? path.substring(0, slash) : "";
        return u.getProtocol() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "") + parent;
    }

    /**
     * Strips leading slashes so makeUrl always treats catalog paths as relative to the base URL.
     */
    private static String cleanPath(String path) {
        if (path == null) return "";
        String p = path.trim();
        while (p.startsWith("/")) p = p.substring(1);
        return p;
    }

    /**
     * Absolute http or https paths pass through unchanged; e.g. base ".../lib/" and "/books/a.pdf"
     * give ".../lib/books/a.pdf".
     */
    private static String makeUrl(String baseUrl, String relativePath) {
        String path = relativePath == null ? "" : relativePath;
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        String b = baseUrl == null ? "" : baseUrl;
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        while (path.startsWith("/")) path = path.substring(1);
        return b + "/" + path;
    }

    /**
     * Returns the first non-blank value, trimmed, or "" when every value is null or blank.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String v : values) if (v != null && v.trim().length() > 0) return v.trim();
        return "";
    }

    /**
     * Stores the trimmed value once, ignoring null or blank values; the comparison is
     * case-sensitive and insertion order is kept.
     */
    private static void addUnique(ArrayList<String> list, String value) {
        if (value == null) return;
        value = value.trim();
        if (value.length() == 0) return;
        for (String existing : list) if (existing.equals(value)) return;
        list.add(value);
    }

    /**
     * E.g. "Grade 5: Math!" becomes "grade_5_math"; null or a value with no letters or digits
     * gives "subject".
     */
    private static String slug(String value) {
        if (value == null) return "subject";
        String s = value.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return s.length() == 0 ? "subject" : s;
    }

    /**
     * Uses the file name, or the book path when the file name is blank, keeping only its last path
     * segment.
     */
    private static ArrayList<String> inferCoverPaths(String fileName, String bookPath) {
        ArrayList<String> out = new ArrayList<String>();
        String source = firstNonEmpty(fileName, bookPath);
        if (source.length() == 0) return out;
        int slash = source.lastIndexOf('/');
        if (slash >= 0) source = source.substring(slash + 1);
        int dot = source.lastIndexOf('.');
        // dot > 0 keeps a name like ".pdf" whole instead of giving an empty stem.
        String stem = dot > 0 ? source.substring(0, dot) : source;
        stem = stem.trim();
        if (stem.length() == 0) return out;
        out.add("covers/" + stem + ".jpg");
        out.add("covers/" + stem + ".png");
        // Strips a trailing version tag such as "_v3", "-v2_1" or "_version2", case-insensitive,
        // to also try the unversioned cover name.
        String stripped = stem.replaceFirst("(?i)([_-]v[0-9]+(?:[_-][0-9]+)?|[_-]version[_-]?[0-9]+)$", "");
        if (stripped.length() > 0 && !stripped.equals(stem)) {
            out.add("covers/" + stripped + ".jpg");
            out.add("covers/" + stripped + ".png");
        }
        return out;
    }

    /**
     * Appends a timestamp parameter with "&" when the URL already has a query, otherwise with "?".
     */
    private static String cacheBust(String url) {
        if (url == null) return "";
        return url + (url.contains("?") ? "&" : "?") + "pp_t=" + System.currentTimeMillis();
    }

    /**
     * Returns -1 for null or unparsable header values, which callers treat as an unknown length.
     */
    private long parseLong(String value) {
        try { return value == null ? -1 : Long.parseLong(value.trim()); } catch (Throwable ignored) { return -1; }
    }

    /**
     * Sends a GET request with caching disabled and returns the body as UTF-8; any status outside
     * 200–299 throws after the error body has been read.
     */
    private String getText(String urlText) throws Exception {
        HttpURLConnection conn = LegacyHttpsCompat.open(new URL(urlText));
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Accept", "application/json,text/plain,*/*");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Pragma", "no-cache");
        int code = conn.getResponseCode();
        // The error stream may be null, which is read as an empty body.
        InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
        try {
            byte[] data = in == null ? new byte[0] : Utils.readAll(in);
            if (code < 200 || code >= 300) {
                throw new IOException("Online library is not available. HTTP " + code);
            }
            return new String(data, "UTF-8");
        } finally {
            Utils.closeQuietly(in);
            conn.disconnect();
        }
    }


    /**
     * Fetches a cache-busted URL into memory; maxBytes of 0 or less means no limit.
     */
    public byte[] downloadBytes(String urlText, int maxBytes) throws Exception {
        HttpURLConnection conn = LegacyHttpsCompat.open(new URL(cacheBust(urlText)));
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(25000);
        conn.setRequestProperty("Accept", "image/*,*/*");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Pragma", "no-cache");
        int code = conn.getResponseCode();
        // Fails before reading anything when the status is not 2xx.
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("Image download failed. HTTP " + code);
        }
        InputStream in = new BufferedInputStream(conn.getInputStream(), 128 * 1024);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[128 * 1024];
        int n;
        int total = 0;
        try {
            while ((n = in.read(buf)) != -1) {
                total += n;
                // The running total is checked per chunk, e.g. with maxBytes 2 MB it fails on the
                // first 128 KB read that pushes the total past the limit.
                if (maxBytes > 0 && total > maxBytes) throw new IOException("Image is too large.");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            Utils.closeQuietly(in);
            conn.disconnect();
        }
    }

    /**
     * Receives multi-line status text from downloadToFile, on the downloading thread.
     */
    public interface ProgressListener {
        void onProgress(String status);
    }

    /**
     * Downloads to "<name>.tmp" beside targetFile, resuming from that file's existing bytes,
     * retrying up to four times, and renaming it to targetFile only after a complete read.
     */
    public void downloadToFile(String urlText, File targetFile, ProgressListener listener) throws Exception {
        File tmp = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");
        Utils.ensureDir(targetFile.getParentFile());

        Throwable last = null;
        long startedAt = System.currentTimeMillis();
        // Bytes already in the temp file from an earlier run are not counted in the speed.
        long resumedBytes = tmp.exists() ? tmp.length() : 0L;
        long lastProgressAt = 0;
        int maxAttempts = 4;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                // Re-read on every attempt, so bytes written by a failed attempt are resumed by
                // the next one.
                long existing = tmp.exists() ? tmp.length() : 0L;
                conn = LegacyHttpsCompat.open(new URL(urlText));
                // Resume a partial download with an HTTP Range request; restart
                // from byte 0 if the server ignores it.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(90000);
                conn.setRequestProperty("Accept", "application/octet-stream,*/*");
                conn.setRequestProperty("Connection", "Keep-Alive");
                if (existing > 0) conn.setRequestProperty("Range", "bytes=" + existing + "-");

                int code = conn.getResponseCode();
                // Appending is safe only when the server answered 206 to the Range request.
                boolean append = existing > 0 && code == 206;
                if (existing > 0 && code == 200) {
                    // Server ignored Range. Start fresh so the file does not become corrupt.
                    try { tmp.delete(); } catch (Throwable ignored) {}
                    existing = 0L;
                    resumedBytes = 0L;
                    append = false;
                }
                // A non-2xx answer, such as a refused range, goes to the retry path like any other
                // failure.
                if (code < 200 || code >= 300) {
                    throw new IOException("Download failed. HTTP " + code);
                }

                long contentLen = parseLong(conn.getHeaderField("Content-Length"));
                // Total size comes from Content-Range, e.g. "bytes 1000-4999/5000" gives 5000;
                // otherwise it is existing bytes plus Content-Length.
                long totalLen = parseContentRangeTotal(conn.getHeaderField("Content-Range"));
                if (totalLen <= 0 && contentLen > 0) totalLen = existing + contentLen;
                long downloaded = existing;

                in = new BufferedInputStream(conn.getInputStream(), 1024 * 1024);
                out = new BufferedOutputStream(new FileOutputStream(tmp, append), 1024 * 1024);
                byte[] buf = new byte[1024 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Interrupting the thread cancels at the next chunk through the
                    // DOWNLOAD_CANCELLED message.
                    if (Thread.currentThread().isInterrupted()) throw new IOException("DOWNLOAD_CANCELLED");
                    out.write(buf, 0, n);
                    downloaded += n;
                    long now = System.currentTimeMillis();
                    // Reports at most once every 650 ms.
                    if (listener != null && now - lastProgressAt > 650) {
                        lastProgressAt = now;
                        long elapsed = Math.max(1L, now - startedAt);
                        // Bytes per elapsed time since the call began, e.g. 10 MB of new data in 5
                        // s gives 10240 * 1000 / 5000 = 2048 KB/s.
                        long speedKbps = ((downloaded - resumedBytes) / 1024L) * 1000L / elapsed;
                        // Integer percent, e.g. 2,500,000 of 10,000,000 bytes gives 25%; it is
                        // left out when the total is unknown.
                        String percent = totalLen > 0 ? ("Progress: " + ((downloaded * 100L) / totalLen) + "%\n") : "";
                        String retry = attempt > 1 ? ("Retry: " + attempt + " / " + maxAttempts + "\n") : "";
                        listener.onProgress(retry + percent + "Downloaded: " + mb(downloaded) + (totalLen > 0 ? (" / " + mb(totalLen)) : "") +
                                "\nSpeed: " + speedKbps + " KB/s\nYou can use other apps while the download continues.");
                    }
                }
                // Closed before renaming so every buffered byte is on disk.
                out.flush();
                Utils.closeQuietly(out); out = null;
                Utils.closeQuietly(in); in = null;
                // An old target file is deleted first; if the rename still fails, the temp file is
                // copied over and then deleted.
                if (targetFile.exists()) targetFile.delete();
                if (!tmp.renameTo(targetFile)) {
                    FileInputStream fin = new FileInputStream(tmp);
                    FileOutputStream fout = new FileOutputStream(targetFile);
                    try { Utils.copy(fin, fout); } finally { Utils.closeQuietly(fin); Utils.closeQuietly(fout); }
                    tmp.delete();
                }
                return;
            } catch (Throwable e) {
                last = e;
                // Cancellation deletes both files and is rethrown without any retry.
                if (e.getMessage() != null && e.getMessage().contains("DOWNLOAD_CANCELLED")) {
                    try { tmp.delete(); } catch (Throwable ignored) {}
                    try { targetFile.delete(); } catch (Throwable ignored) {}
                    if (e instanceof Exception) throw (Exception) e;
                    throw new IOException("DOWNLOAD_CANCELLED");
                }
                if (attempt >= maxAttempts) break;
                if (listener != null) listener.onProgress("Connection was interrupted. Retrying download...\nAttempt " + (attempt + 1) + " / " + maxAttempts + "\nYou can use other apps while the download continues.");
                // Waits longer before each retry: 1.2 s, 2.4 s, then 3.6 s; an interrupt during
                // the wait is rethrown.
                try { Thread.sleep(1200L * attempt); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw ie; }
            } finally {
                Utils.closeQuietly(in);
                Utils.closeQuietly(out);
                if (conn != null) conn.disconnect();
            }
        }
        // After the last failed attempt the partial temp file is deleted, so a later call starts
        // from byte 0.
        try { tmp.delete(); } catch (Throwable ignored) {}
        try { targetFile.delete(); } catch (Throwable ignored) {}
        if (last instanceof Exception) throw (Exception) last;
        throw new IOException("Download failed. Please retry.");
    }

    /**
     * Reads the total after the last slash, e.g. "bytes 0-99/1234" gives 1234; "*" or a malformed
     * value gives -1.
     */
    private long parseContentRangeTotal(String value) {
        if (value == null) return -1;
        try {
            int slash = value.lastIndexOf('/');
            if (slash < 0 || slash >= value.length() - 1) return -1;
            return Long.parseLong(value.substring(slash + 1).trim());
        } catch (Throwable ignored) { return -1; }
    }

    /**
     * Returns true without hashing when the expected hash is null, blank or starts with "PUT_" in
     * any case; otherwise compares the file's hex digest ignoring case.
     */
    public boolean verifySha256IfProvided(File f, String expectedSha256) throws Exception {
        if (expectedSha256 == null) return true;
        String expected = expectedSha256.trim();
        if (expected.length() == 0 || expected.toUpperCase(Locale.US).startsWith("PUT_")) return true;
        String actual = sha256(f);
        return actual.equalsIgnoreCase(expected);
    }

    /**
     * Hashes the file in 1 MB chunks and returns 64 lowercase hex characters.
     */
    public String sha256(File f) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[1024 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
        } finally { Utils.closeQuietly(in); }
        byte[] d = digest.digest();
        StringBuilder sb = new StringBuilder();
        // %02x formats a negative byte as its unsigned value, e.g. -1 becomes "ff", so every byte
        // gives exactly two digits.
        for (byte b : d) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    /**
     * Whole mebibytes rounded down, e.g. 1,572,864 bytes gives "1 MB"; positive sizes below 1 MB
     * show "0 MB".
     */
    public static String mb(long bytes) {
        if (bytes <= 0) return "0 MB";
        return (bytes / 1048576L) + " MB";
    }
}
