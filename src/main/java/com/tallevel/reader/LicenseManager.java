/*
 * Manages offline book licences on the device. It derives a stable device ID and decodes
 * Ed25519-signed activation codes, then stores each accepted activation as a JSON file in the
 * "licences" directory, with separate marker files for the revoked, server-expired, server-missing
 * and online-verification states. Status queries go through statusById, which checks the
 * cloned-data flag and the marker files before re-validating each stored file with validateState.
 * Activation and server sync go through validate or activateSchoolCodeLicense, which decode the
 * code, check book and device, write the file and clear the markers. The timestamps in each file
 * define a 60-day offline window, which needsServerCheck, millisUntilServerCheck and
 * licenseMonitorSnapshot measure.
 */
package com.tallevel.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

/**
 * The only in-memory state is the two cached public keys and the cloned-data flag. Everything else
 * lives in the device preferences and in files under the app's files directory, so a new instance
 * sees the same licences.
 */
public class LicenseManager {
    private final Context context;
    /**
     * Both keys are loaded lazily from raw PEM resources on first use and then reused. decode
     * accepts a code whose signature verifies under either key.
     */
    private Ed25519PublicKeyParameters shortPublicKey;
    private Ed25519PublicKeyParameters onlinePublicKey;

    /** True when this installation carries activation data that was not recorded for this device. */
    private volatile boolean clonedDeviceData;

    /**
     * Keeps the application context so the manager does not hold on to a shorter-lived context
     * passed in by the caller.
     */
    public LicenseManager(Context context) {
        this.context = context.getApplicationContext();
        // Skipped when a provider named BC is already registered, so building more managers does
        // not insert it again.
        if (Security.getProvider("BC") == null) {
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        }
    }

    /**
     * Returns "PP-" followed by the first 16 hex characters of a SHA-256 hash, in four
     * dash-separated groups. As a side effect, it compares that ID with the stored V3 binding and
     * legacy V2 value and may set clonedDeviceData. It writes the binding only on a first run with
     * no conflicting legacy value. Nearly every status and activation path calls it, so the cloned
     * check is re-run on each of them.
     */
    public String getDeviceId() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("tallevel-device", Context.MODE_PRIVATE);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The Android ID is only one factor inside a salted hash. The known generic Android ID
        // falls back to build properties instead.
        boolean usableAndroidId = androidId != null
                && androidId.trim().length() > 0
                && !"9774d56d682e549c".equals(androidId);

        // Each branch ends in a different fixed tag, so the two sources always hash different
        // inputs. The Android ID branch also includes the package name, so the same Android ID
        // gives different IDs in different packages.
        String source = usableAndroidId
                ? androidId + "|" + context.getPackageName() + "|TalleVelAndroidStable"
                : Build.FINGERPRINT + "|" + Build.BOARD + "|" + Build.SERIAL + "|TalleVelAndroidFallbackV3";

        // The hash gives 64 uppercase hex characters, of which only the first 16 are used below.
        String hex = bytesToHex(Utils.sha256(source.getBytes(StandardCharsets.UTF_8))).toUpperCase(Locale.US);
        StringBuilder formatted = new StringBuilder("PP-");
        // Runs for i = 0, 4, 8 and 12, adding a dash before every group except the first. For
        // example, hex starting "ABCD1234EF567890" gives "PP-ABCD-1234-EF56-7890", which is 22
        // characters.
        for (int i = 0; i < 16; i += 4) {
            if (i != 0) formatted.append('-');
            formatted.append(hex, i, i + 4);
        }

        String deviceId = formatted.toString();

        // Device-data cloning guard: a stored binding that differs from the computed ID means the
        // local activation data was not created for this device.
        String boundDeviceId = prefs.getString("deviceIdV3Bound", null);

        // A blank stored binding counts the same as an absent one.
        if (boundDeviceId == null || boundDeviceId.trim().length() == 0) {
            // No V3 binding yet. Adopt the computed ID unless a different legacy V2 binding exists.
            String legacyV2 = prefs.getString("deviceIdV2", null);
            // A legacy value that is absent or does not start with "PP-" is treated as no binding,
            // as is one equal to the new ID. In each of these cases the computed ID is adopted.
            // apply() updates the in-memory preferences at once, so the next call finds the
            // binding.
            if (legacyV2 == null || legacyV2.startsWith("PP-") == false || legacyV2.equals(deviceId)) {
                prefs.edit().putString("deviceIdV3Bound", deviceId).apply();
                return deviceId;
            }
            // The legacy value is a different PP- ID, so nothing is written. Every later call
            // lands here again until recoverCopiedDataForReactivation or
            // rebindAfterSuccessfulActivation writes both keys.
            clonedDeviceData = true;
            return deviceId;
        }

        // The computed ID is still returned, not the bound one, so fingerprint checks against
        // codes always use this device's own hash.
        if (boundDeviceId.equals(deviceId) == false) {
            clonedDeviceData = true;
            return deviceId;
        }

        return deviceId;
    }

    /** True only when copied activation data is present but does not belong to this app instance. */
    public boolean isClonedDeviceData() {
        // Refreshes the flag by recomputing the ID, and any throw also counts as cloned. This
        // method never resets the flag, so once it is true it stays true for this instance until
        // one of the rebinding methods runs.
        try { getDeviceId(); } catch (Throwable ignored) { clonedDeviceData = true; }
        return clonedDeviceData;
    }

    /** For cloned data, move the copied licence files aside and rebind to this device. */
    public void recoverCopiedDataForReactivation() {
        // With no cloned data, nothing is moved or rebound.
        if (!isClonedDeviceData()) return;
        // A failure at any step is swallowed, which leaves clonedDeviceData true, so statusById
        // keeps reporting wrongDevice.
        try {
            File licencesDir = new File(context.getFilesDir(), "licences");
            File rejectedDir = new File(context.getFilesDir(), "licenses_copied_invalid");
            // The copies go to a separate directory with an ".invalid" suffix.
            // licenseFilesForTarget reads only the "licences" directory, so moved files are never
            // picked up again.
            if (!rejectedDir.exists()) rejectedDir.mkdirs();
            File[] files = licencesDir.listFiles();
            if (files != null) for (File file : files) {
                // Only regular files are moved. When a rename fails, the file is deleted instead,
                // so the copied licence is not left in place under its old name.
                if (file != null && file.isFile() && !file.renameTo(new File(rejectedDir, file.getName() + ".invalid"))) file.delete();
            }
            // This call still sees the old binding and sets the flag again, but it returns the
            // computed ID. Writing that ID to both keys makes the next getDeviceId match, and the
            // flag is then cleared explicitly below.
            String currentId = getDeviceId();
            context.getSharedPreferences("tallevel-device", Context.MODE_PRIVATE)
                    .edit().putString("deviceIdV3Bound", currentId).putString("deviceIdV2", currentId).apply();
            clonedDeviceData = false;
        } catch (Throwable ignored) {
        }
    }

    /** Bind this app copy after an activation code has validated. */
    private void rebindAfterSuccessfulActivation(String deviceId) {
        // Writes both the V3 binding and the legacy V2 key, so neither comparison in getDeviceId
        // reports a mismatch afterwards.
        context.getSharedPreferences("tallevel-device", Context.MODE_PRIVATE)
                .edit().putString("deviceIdV3Bound", deviceId).putString("deviceIdV2", deviceId).apply();
        clonedDeviceData = false;
    }

    /**
     * Takes the base64 body of the PEM text and parses it as a DER SubjectPublicKeyInfo, whose bit
     * string holds the raw key. Any length other than 32 bytes is rejected before the key object
     * is built.
     */
    private Ed25519PublicKeyParameters readEd25519PublicKey(int rawResourceId) throws Exception {
        String pem = Utils.readRawText(context, rawResourceId);
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Primitive.fromByteArray(Utils.base64Pem(pem)));
        byte[] keyBytes = info.getPublicKeyData().getBytes();
        if (keyBytes.length != 32) throw new SecurityException("Invalid Ed25519 public key.");
        return new Ed25519PublicKeyParameters(keyBytes, 0);
    }

    /**
     * Loaded on the first decode and cached in the field for the life of this instance.
     */
    private Ed25519PublicKeyParameters getShortPublicKey() throws Exception {
        if (shortPublicKey == null) {
            shortPublicKey = readEd25519PublicKey(R.raw.license_short_public);
        }
        return shortPublicKey;
    }

    /**
     * Same lazy caching as the short key, but for codes signed with the online key.
     */
    private Ed25519PublicKeyParameters getOnlinePublicKey() throws Exception {
        if (onlinePublicKey == null) {
            onlinePublicKey = readEd25519PublicKey(R.raw.online_license_public);
        }
        return onlinePublicKey;
    }

    /**
     * Builds a fresh verifier on each call and initialises it for verification only (false). It
     * feeds the whole payload, so the signature covers every byte decode later parses.
     */
    private boolean verifyEd25519(byte[] payload, byte[] signatureBytes, Ed25519PublicKeyParameters publicKey) {
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, publicKey);
        verifier.update(payload, 0, payload.length);
        return verifier.verifySignature(signatureBytes);
    }

    /**
     * Resolves a book's status across its candidate targets: the exact bookId, then entitlementId,
     * then the derived subject. For example, bookId "MATH-SB" with an inactive exact licence and
     * an active "MATH" licence returns the "MATH" status, unless the exact status is
     * onlineVerificationRequired. When nothing is active, the highest-priority inactive reason is
     * returned.
     */
    public ActivationStatus status(BookInfo book) {
        if (book == null) return inactive("notActivated", "Not activated.");

        // The exact bookId is checked first, then the other candidates (entitlementId and the
        // derived subject target). The most important inactive reason wins when none is active.
        String selectedBookId = book.bookId == null ? "" : book.bookId.trim();
        // exact stays null when the book has no bookId, and the checks below use that to tell "not
        // tried" apart from "inactive".
        ActivationStatus exact = selectedBookId.length() > 0 ? statusById(selectedBookId) : null;
        ActivationStatus bestInactive = null;

        if (exact != null && exact.active) return exact;

        // While the exact target awaits online verification, active fallback targets do not unlock it.
        boolean hasHardBlock = exact != null && "onlineVerificationRequired".equalsIgnoreCase(exact.reason);
        // Seeds the ranking with the exact status, so a fallback's reason replaces it only when
        // its priority is strictly higher.
        bestInactive = moreImportantInactive(bestInactive, exact);

        ArrayList<String> candidates = licenseTargetCandidates(book);
        ActivationStatus firstExplicitInactive = null;
        for (String target : candidates) {
            if (target == null || target.trim().length() == 0) continue;
            // The exact target was already checked above. The comparison ignores case, matching
            // how addCandidate removes duplicates.
            if (selectedBookId.length() > 0 && target.equalsIgnoreCase(selectedBookId)) continue;
            ActivationStatus status = statusById(target);
            // statusById never returns null, so this holds the status of the first non-exact
            // candidate checked, whether it is active or not.
            if (firstExplicitInactive == null) firstExplicitInactive = status;
            if (status != null && status.active) {
                // An active fallback is skipped while the exact target is hard-blocked, but the
                // loop goes on ranking the inactive ones.
                if (hasHardBlock) continue;
                return status;
            }
            bestInactive = moreImportantInactive(bestInactive, status);
        }

        // Under a hard block, bestInactive already holds at least the exact status, so the
        // onlineVerificationRequired reason or a higher-priority one from a fallback (revoked,
        // expired, wrongDevice) is returned.
        if (hasHardBlock) return bestInactive == null ? exact : bestInactive;
        // After ranking, bestInactive is non-null whenever any candidate was checked, so this
        // mostly returns the ranked status.
        if (firstExplicitInactive != null) return bestInactive == null ? firstExplicitInactive : bestInactive;
        // Reached only when no non-exact candidate was checked. A book with no usable IDs at all
        // gets notActivated.
        return bestInactive == null ? (exact == null ? inactive("notActivated", "Not activated.") : exact) : bestInactive;
    }

    /**
     * Ignores null and active statuses. The comparison is strict, so on equal priority the earlier
     * status (exact first, then candidate order) is kept.
     */
    private ActivationStatus moreImportantInactive(ActivationStatus current, ActivationStatus next) {
        if (next == null || next.active) return current;
        if (current == null) return next;
        return inactivePriority(next) > inactivePriority(current) ? next : current;
    }

    /**
     * Matches substrings of the lowercased reason in this order, so the first rule that matches
     * wins. "wrongDevice" scores 80, while "wrongBook", "clockRollback" and "notStarted" match
     * none of the rules and score 20. For example, a revoked fallback (100) beats an expired exact
     * target (90).
     */
    private int inactivePriority(ActivationStatus status) {
        if (status == null || status.reason == null) return 0;
        String r = status.reason.toLowerCase(Locale.US);
        if (r.contains("revoked")) return 100;
        if (r.contains("expired")) return 90;
        if (r.contains("wrongdevice")) return 80;
        if (r.contains("onlineverification")) return 70;
        if (r.contains("invalid")) return 60;
        if (r.contains("servermissing")) return 40;
        if (r.contains("notactivated")) return 10;
        return 20;
    }

    /**
     * Values are trimmed and duplicates are dropped ignoring case, keeping first-seen order. For
     * bookId "Bio-WB" with no entitlementId, the result is ["Bio-WB", "Bio"].
     */
    public ArrayList<String> licenseTargetCandidates(BookInfo book) {
        ArrayList<String> out = new ArrayList<String>();
        if (book == null) return out;
        addCandidate(out, book.bookId);
        addCandidate(out, book.entitlementId);
        addCandidate(out, deriveSubjectTargetFromBookId(book.bookId));
        return out;
    }

    /**
     * Picks the target to show or act on, in this order: the exact bookId if it is active, then
     * another candidate with an active school-code licence, then any candidate with stored files,
     * then any with a revoked or server-missing marker. Failing all of those, it returns the first
     * candidate, or "" when there are none.
     */
    public String bestStoredOrDerivedTarget(BookInfo book) {
        ArrayList<String> candidates = licenseTargetCandidates(book);
        String exact = book == null || book.bookId == null ? "" : book.bookId.trim();
        if (exact.length() > 0) {
            try {
                ActivationStatus s = statusById(exact);
                if (s != null && s.active) return exact;
            } catch (Throwable ignored) {}
        }
        for (String candidate : candidates) {
            if (candidate == null || candidate.trim().length() == 0) continue;
            String target = candidate.trim();
            if (exact.length() > 0 && target.equalsIgnoreCase(exact)) continue;
            try {
                // Other candidates count only when a school-code licence backs them.
                ActivationStatus s = statusByIdSchoolCodeOnly(target);
                if (s != null && s.active) return target;
            } catch (Throwable ignored) {}
        }
        for (String candidate : candidates) {
            // This only checks that files exist, not that they validate, so an expired or
            // wrong-device file still selects its target.
            try { if (hasStoredLicense(candidate)) return candidate; } catch (Throwable ignored) {}
        }
        for (String candidate : candidates) {
            try { if (isLocallyRevoked(candidate) || isLocallyServerMissing(candidate)) return candidate; } catch (Throwable ignored) {}
        }
        if (!candidates.isEmpty()) return candidates.get(0);
        return "";
    }

    /**
     * Like bestStoredOrDerivedTarget, but any active licence on another candidate qualifies. When
     * none is active, it returns the exact bookId even if that is inactive, and otherwise the
     * first candidate.
     */
    public String bestActiveLicenseTarget(BookInfo book) {
        ArrayList<String> candidates = licenseTargetCandidates(book);
        // The list is only empty when bookId and entitlementId are both blank, in which case there
        // is nothing to choose from.
        if (candidates == null || candidates.isEmpty()) return "";
        String exact = book == null || book.bookId == null ? "" : book.bookId.trim();
        if (exact.length() > 0) {
            try {
                ActivationStatus s = statusById(exact);
                if (s != null && s.active) return exact;
            } catch (Throwable ignored) {}
        }
        for (String candidate : candidates) {
            if (candidate == null || candidate.trim().length() == 0) continue;
            String target = candidate.trim();
            if (exact.length() > 0 && target.equalsIgnoreCase(exact)) continue;
            try {
                ActivationStatus s = statusById(target);
                if (s != null && s.active) return target;
            } catch (Throwable ignored) {}
        }
        // Falls back to the exact target, not the derived one, so callers activating a book target
        // the bookId by default.
        if (exact.length() > 0) return exact;
        return candidates.get(0);
    }

    /**
     * Blank values are skipped, and an existing entry that differs only in case blocks the new
     * value, so the first spelling seen is kept.
     */
    private void addCandidate(ArrayList<String> out, String value) {
        if (value == null) return;
        String v = value.trim();
        if (v.length() == 0) return;
        for (String existing : out) if (existing.equalsIgnoreCase(v)) return;
        out.add(v);
    }

    /**
     * Strips one trailing -SB, -WB or -TB suffix, using a hyphen, underscore or dot separator and
     * ignoring case, and keeps the original case of the rest. For example, "Bio_wb" becomes "Bio".
     * It returns "" when no suffix matches or nothing would be left, so a bare "-SB" gives "".
     */
    private String deriveSubjectTargetFromBookId(String bookId) {
        if (bookId == null) return "";
        String v = bookId.trim();
        if (v.length() == 0) return "";
        String upper = v.toUpperCase(Locale.US);
        String[] suffixes = new String[] {"-SB", "-WB", "-TB", "_SB", "_WB", "_TB", ".SB", ".WB", ".TB"};
        for (String s : suffixes) {
            if (upper.endsWith(s) && v.length() > s.length()) return v.substring(0, v.length() - s.length());
        }
        return "";
    }

    /**
     * Checks run in a fixed order: the cloned-data flag, then the expired, revoked, server-missing
     * and online-verification markers, and only then the licence files. The files are tried in
     * licenseFilesForTarget order, and the first active one wins; otherwise the first file's
     * inactive status is returned. Any unexpected exception maps to invalid.
     */
    public ActivationStatus statusById(String licenseTargetId) {
        try {
            // A copied/cloned installation must never open books, even when local licence files exist.
            if (isClonedDeviceData()) return inactive("wrongDevice", "This activation belongs to another device.");
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return inactive("notActivated", "Not activated.");
            // Markers are checked before any file is read, so a marker blocks even a valid licence
            // file. When a target has several markers, the expired one is reported first.
            if (isLocallyServerExpired(target)) return inactive("expired", "This book license has expired. Renew the license to continue.");
            if (isLocallyRevoked(target)) return inactive("revoked", "This book license was revoked on the server. Contact admin or reactivate it.");
            if (isLocallyServerMissing(target)) return inactive("serverMissing", "No active license was found for this device/book. Activate this book.");
            if (isOnlineVerificationRequired(target)) return inactive("onlineVerificationRequired", "Connect to the Internet once to verify this book license.");

            ActivationStatus first = null;
            // The exact file comes first when it exists, followed by the school-code files in
            // directory-listing order, which the platform does not fix.
            for (File file : licenseFilesForTarget(target)) {
                ActivationStatus s = statusFromFile(target, file);
                if (first == null) first = s;
                if (s != null && s.active) return s;
            }
            // With no files at all, the target is reported as notActivated rather than invalid.
            return first == null ? inactive("notActivated", "Not activated.") : first;
        } catch (Exception e) {
            return inactive("invalid", "Invalid or damaged license.");
        }
    }

    /**
     * Like statusById, but only licence files whose licenseSource is schoolCode are considered.
     */
    private ActivationStatus statusByIdSchoolCodeOnly(String licenseTargetId) {
        try {
            if (isClonedDeviceData()) return inactive("wrongDevice", "This activation belongs to another device.");
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return inactive("notActivated", "Not activated.");
            if (isLocallyServerExpired(target)) return inactive("expired", "This book license has expired. Renew the license to continue.");
            if (isLocallyRevoked(target)) return inactive("revoked", "This book license was revoked on the server. Contact admin or reactivate it.");
            if (isLocallyServerMissing(target)) return inactive("serverMissing", "No active license was found for this device/book. Activate this book.");
            if (isOnlineVerificationRequired(target)) return inactive("onlineVerificationRequired", "Connect to the Internet once to verify this book license.");

            ActivationStatus first = null;
            // Uses the same marker checks as statusById, but each file is read here directly, so
            // its licenseSource can be checked before validation.
            for (File file : licenseFilesForTarget(target)) {
                if (file == null) continue;
                try {
                    if (!file.exists()) continue;
                    JSONObject json = Utils.readJson(file);
                    String src = json.optString("licenseSource", "");
                    // Files without licenseSource set to schoolCode are skipped, including the
                    // exact file written by validate, which never sets that field.
                    if (!"schoolCode".equalsIgnoreCase(src)) continue;
                    ActivationStatus s = validateState(target, json, false);
                    if (first == null) first = s;
                    if (s != null && s.active) return s;
                } catch (Throwable ignored) {}
            }
            return first == null ? inactive("notActivated", "Not activated.") : first;
        } catch (Exception e) {
            return inactive("invalid", "Invalid or damaged license.");
        }
    }

    /**
     * Lists the target's licence files: the exact file first, then every file whose name starts
     * with the sanitised target followed by "__school_". For target "MATH",
     * "MATH__school_abc.json" matches but "MATH-SB__school_abc.json" does not, because the prefix
     * includes the separator. Duplicates are removed by absolute path, ignoring case.
     */
    private ArrayList<File> licenseFilesForTarget(String licenseTargetId) {
        ArrayList<File> out = new ArrayList<File>();
        File exact = licenseFile(licenseTargetId);
        if (exact.exists()) out.add(exact);
        File dir = new File(context.getFilesDir(), "licences");
        // Creates the directory as a side effect, so even read-only queries leave an empty
        // "licences" directory behind.
        dir.mkdirs();
        String safe = safeFileName(licenseTargetId);
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            if (f == null || !f.isFile()) continue;
            String name = f.getName();
            // School-code licences are stored as safeTarget__school_safeSchoolCode.json.
            if (name.startsWith(safe + "__school_")) {
                boolean exists = false;
                for (File existingFile : out) {
                    if (existingFile.getAbsolutePath().equalsIgnoreCase(f.getAbsolutePath())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) out.add(f);
            }
        }
        return out;
    }

    /**
     * Returns the first file that validates as active, falling back to the first existing file. It
     * returns null for a blank target or on error, and callers check for null before reading.
     */
    private File activeLicenseFileForTarget(String licenseTargetId) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return null;
            File first = null;
            for (File file : licenseFilesForTarget(target)) {
                if (file == null || !file.exists()) continue;
                if (first == null) first = file;
                try {
                    ActivationStatus status = statusFromFile(target, file);
                    if (status != null && status.active) return file;
                } catch (Throwable ignored) {}
            }
            return first;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Licence files for the target that exist on disk. */
    private ArrayList<File> existingLicenseFilesForTarget(String licenseTargetId) {
        ArrayList<File> out = new ArrayList<File>();
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return out;
            for (File file : licenseFilesForTarget(target)) {
                if (file != null && file.exists()) out.add(file);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * A missing file gives notActivated, and a read failure or any exception from validateState,
     * such as a missing "code" field, gives invalid.
     */
    private ActivationStatus statusFromFile(String licenseTargetId, File file) {
        try {
            if (file == null || !file.exists()) return inactive("notActivated", "Not activated.");
            JSONObject json = Utils.readJson(file);
            return validateState(licenseTargetId, json, false);
        } catch (Exception e) {
            return inactive("invalid", "Invalid or damaged license.");
        }
    }

    /**
     * Validates and, on success, saves the licence file. An exception's message is passed to the
     * user, with a generic text when the exception has none.
     */
    public ActivationStatus activate(String licenseTargetId, String rawCode) {
        try {
            return validate(licenseTargetId, rawCode, true);
        } catch (Exception e) {
            return inactive("invalid", e.getMessage() == null ? "Invalid activation code." : e.getMessage());
        }
    }

    /**
     * Re-checks a stored licence from scratch on every call: the signature is verified again
     * through decode, then book, device and trusted-time rollback, then the start and expiry
     * windows. Nothing is written here. For firstActivation codes, the window comes from the
     * stored activationStartedAt and expiresAt. When these are absent, start defaults to now and
     * expiry to now plus the duration.
     */
    private ActivationStatus validateState(String licenseTargetId, JSONObject stored, boolean save) throws Exception {
        // getString throws when "code" is absent, and the callers turn that into an invalid
        // status.
        String rawCode = stored.getString("code");
        String deviceId = getDeviceId();
        String target = licenseTargetId == null ? "" : licenseTargetId.trim();
        if (target.length() == 0) return inactive("invalid", "Invalid license target.");

        LicensePayload payload = decode(rawCode);
        if (payload == null) return inactive("invalid", "Invalid activation code.");
        // The book match ignores case, so a code issued for "math-sb" validates for target
        // "MATH-SB".
        if (!target.equals(payload.bookId) && !target.equalsIgnoreCase(payload.bookId)) return inactive("wrongBook", "This code belongs to another book or subject.");
        byte[] fp = deviceFingerprint(deviceId);
        // Both sides are lowercase hex of the first 16 bytes of SHA-256, because decode and
        // bytesToHex produce the same format, so a plain equals works.
        if (!bytesToHex(fp).equals(payload.deviceFingerprint)) return inactive("wrongDevice", "This code belongs to another device.");

        long now = TrustedTime.now(context);
        if (TrustedTime.isRollbackDetected(context)) return inactive("clockRollback", "The device date or time was changed. Internet verification is required.");

        // Allows 30 seconds of clock drift. For example, with lastRunAt = 1,000,000 and now =
        // 960,000, now + 30,000 = 990,000 is below lastRunAt, so this reports clockRollback. With
        // now = 975,000 it passes.
        if (stored.has("lastRunAt") && now + 30_000L < stored.getLong("lastRunAt")) {
            return inactive("clockRollback", "The device time appears to have been changed.");
        }

        long start;
        long expiry;
        if ("generated".equals(payload.startPolicy)) {
            start = payload.startsAt;
            expiry = payload.expiresAt;
            // The same 30-second grace applies before the start time, so a code that starts 20
            // seconds in the future is already valid.
            if (now + 30_000L < start) return inactive("notStarted", "This license is not valid yet.");
        } else {
            start = stored.optLong("activationStartedAt", now);
            expiry = stored.optLong("expiresAt", addDuration(start, payload.durationValue, payload.durationUnit));
        }

        // A server expiry overrides the local one only when a sync time was also recorded.
        // syncServerExpiry writes both fields together. The older field name serverExpiryAt is
        // read when serverExpiresAt is absent.
        long serverExpiryAt = stored.optLong("serverExpiresAt", stored.optLong("serverExpiryAt", 0L));
        long lastServerExpirySyncAt = stored.optLong("lastServerExpirySyncAt", 0L);
        if (serverExpiryAt > 0L && lastServerExpirySyncAt > 0L) {
            expiry = serverExpiryAt;
        }

        // The comparison is strict, so the licence is still active at exactly its expiry
        // millisecond.
        if (now > expiry) return inactive("expired", "License expired.", expiry);

        ActivationStatus active = new ActivationStatus();
        active.active = true;
        active.reason = "active";
        // iso formats to the minute in the device's default time zone, so the displayed time can
        // differ from the UTC-based addDuration result.
        active.expiresAt = iso(expiry);
        active.message = "Active until " + active.expiresAt;
        return active;
    }


    /**
     * Saves a school-code licence to its own file, "target__school_code.json", separate from the
     * exact file. Different school codes for the same target therefore coexist. This path has no
     * rollback or lastRunAt check, and the file is written from scratch, so any earlier
     * server-expiry fields for that school code are dropped.
     */
    public ActivationStatus activateSchoolCodeLicense(String licenseTargetId, String classroomTarget, String rawCode, String expiresAtIso, String schoolCode) {
        try {
            String deviceId = getDeviceId();
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return inactive("invalid", "Invalid license target.");

            LicensePayload payload = decode(rawCode);
            if (payload == null) return inactive("invalid", "Invalid activation code.");
            if (!target.equals(payload.bookId) && !target.equalsIgnoreCase(payload.bookId)) return inactive("wrongBook", "This code belongs to another book or subject.");
            byte[] fp = deviceFingerprint(deviceId);
            if (!bytesToHex(fp).equals(payload.deviceFingerprint)) return inactive("wrongDevice", "This code belongs to another device.");

            long now = TrustedTime.now(context);
            // decode leaves startsAt and expiresAt at 0 for firstActivation codes, so these get
            // start = now and expiry = now plus the duration. Generated codes keep the window
            // carried in the code.
            long start = payload.startsAt > 0L ? payload.startsAt : now;
            long expiry = payload.expiresAt > 0L ? payload.expiresAt : addDuration(start, payload.durationValue, payload.durationUnit);

            // An explicit expiry, when given, overrides the one carried by the code.
            long serverExpiry = parseIsoMillis(expiresAtIso);
            if (serverExpiry > 0L) expiry = serverExpiry;

            if (now > expiry) return inactive("expired", "License expired.", expiry);
            // Because the code matched this device's fingerprint, the activation rebinds the
            // device, and statusById stops reporting wrongDevice.
            if (clonedDeviceData) rebindAfterSuccessfulActivation(deviceId);

            File dir = new File(context.getFilesDir(), "licences");
            dir.mkdirs();
            // The school code is lowercased for both the file name and the stored field, so "ABC"
            // and "abc" share one file. The display field keeps the original case.
            String cleanSchoolCode = schoolCode == null ? "" : schoolCode.trim().toLowerCase(Locale.US);
            // For target "Math SB" and school code "Ab 1", this writes
            // "Math_SB__school_ab_1.json". A blank school code becomes "unknown".
            File file = new File(dir, safeFileName(target) + "__school_" + safeFileName(cleanSchoolCode) + ".json");
            JSONObject json = new JSONObject();
            json.put("bookId", target);
            json.put("sourceBookId", target);
            json.put("title", classroomTarget == null || classroomTarget.trim().length() == 0 ? target : classroomTarget.trim());
            json.put("deviceId", deviceId);
            json.put("code", sanitize(rawCode));
            json.put("licenseId", payload.licenseId);
            json.put("startPolicy", payload.startPolicy);
            json.put("activationStartedAt", start);
            json.put("expiresAt", expiry);
            json.put("activatedAt", now);
            json.put("lastRunAt", now);
            json.put("lastServerCheckAt", now);
            json.put("lastMandatoryServerCheckAt", now);
            json.put("licenseSource", "schoolCode");
            json.put("schoolCode", cleanSchoolCode);
            json.put("schoolCodeDisplay", schoolCode == null ? "" : schoolCode.trim());
            Utils.writeText(file, json.toString(2));

            // Clearing every marker lets statusById reach the new file. Without this, a leftover
            // revoked or missing marker would still block it.
            clearRevoked(target);
            clearServerExpired(target);
            clearServerMissing(target);
            clearOnlineVerificationRequired(target);

            ActivationStatus active = new ActivationStatus();
            active.active = true;
            active.reason = "active";
            active.expiresAt = iso(expiry);
            active.message = "Active until " + active.expiresAt;
            return active;
        } catch (Exception e) {
            return inactive("invalid", e.getMessage() == null ? "Invalid activation code." : e.getMessage());
        }
    }

    /**
     * Parses an ISO-8601 timestamp to epoch milliseconds. It returns 0 for blank or unparseable
     * text, and activateSchoolCodeLicense treats 0 as "no override".
     */
    private long parseIsoMillis(String isoText) {
        if (isoText == null || isoText.trim().length() == 0) return 0L;
        try {
            String s = isoText.trim();
            // The Z pattern letter needs an RFC 822 zone such as +0800.
            if (s.endsWith("Z")) s = s.substring(0, s.length() - 1) + "+0000";
            s = s.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            return sdf.parse(s).getTime();
        } catch (Throwable ignored) {}
        try {
            // Second attempt, for timestamps without fractional seconds, on the trimmed input.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(isoText.trim()).getTime();
        } catch (Throwable ignored) {}
        return 0L;
    }


    /**
     * Stamps every licence file whose bookId is in the same family as the target, meaning it
     * normalises to the same subject. For example, "MATH-SB" and "math_wb" both normalise to
     * "MATH". Files of all sources are included, whether valid or not. Each matching bookId also
     * has its revoked, expired, missing and online-verification markers cleared.
     */
    public void markServerCheckForTargetFamily(String licenseTargetId, long now) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return;
            // A non-positive time means "use trusted time now", a convention shared by the other
            // mark methods.
            if (now <= 0L) now = TrustedTime.now(context);

            File dir = new File(context.getFilesDir(), "licences");
            dir.mkdirs();
            File[] files = dir.listFiles();
            if (files == null) return;

            for (File file : files) {
                if (file == null || !file.isFile()) continue;
                if (!file.getName().toLowerCase(Locale.US).endsWith(".json")) continue;
                try {
                    JSONObject json = Utils.readJson(file);
                    String bookId = json.optString("bookId", "");
                    if (bookId == null || bookId.trim().length() == 0) continue;
                    if (!sameLicenseTargetFamily(target, bookId)) continue;

                    json.put("lastServerCheckAt", now);
                    json.put("lastMandatoryServerCheckAt", now);
                    json.put("lastServerSyncAt", now);
                    // Removing these fields ends any recorded outage, since a successful check was
                    // just made.
                    json.remove("serverUnavailableSince");
                    json.remove("lastServerContactFailedAt");
                    Utils.writeText(file, json.toString(2));

                    try { clearRevoked(bookId); } catch (Throwable ignored) {}
                    try { clearServerExpired(bookId); } catch (Throwable ignored) {}
                    try { clearServerMissing(bookId); } catch (Throwable ignored) {}
                    clearOnlineVerificationRequired(bookId);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Two blank values never count as the same family, so blank IDs are never stamped together.
     */
    private boolean sameLicenseTargetFamily(String a, String b) {
        String x = normalizeLicenseTargetFamily(a);
        String y = normalizeLicenseTargetFamily(b);
        return x.length() > 0 && x.equals(y);
    }

    /**
     * Uppercases first, so families compare without case. For example, "Bio.tb" becomes "BIO", and
     * "BIO", which has no suffix, stays "BIO", so both are one family.
     */
    private String normalizeLicenseTargetFamily(String value) {
        if (value == null) return "";
        String v = value.trim().toUpperCase(Locale.US);
        if (v.length() == 0) return "";
        String subject = deriveSubjectTargetFromBookId(v);
        if (subject != null && subject.trim().length() > 0) return subject.trim().toUpperCase(Locale.US);
        return v;
    }

    /**
     * Stamps only files whose own bookId validates as active. validateState does not look at
     * marker files, so a file can be stamped even while a marker makes statusById report it
     * inactive. Unlike the family method, this one also removes lastMandatoryError and leaves the
     * markers in place.
     */
    public void markServerCheckForAllActiveLocalLicenses(long now) {
        try {
            if (now <= 0L) now = TrustedTime.now(context);
            File dir = new File(context.getFilesDir(), "licences");
            dir.mkdirs();
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File file : files) {
                if (file == null || !file.isFile()) continue;
                if (!file.getName().toLowerCase(Locale.US).endsWith(".json")) continue;
                try {
                    JSONObject json = Utils.readJson(file);
                    String bookId = json.optString("bookId", "").trim();
                    if (bookId.length() == 0) continue;
                    ActivationStatus status = validateState(bookId, json, false);
                    if (status == null || !status.active) continue;
                    json.put("lastServerCheckAt", now);
                    json.put("lastMandatoryServerCheckAt", now);
                    json.put("lastServerSyncAt", now);
                    json.remove("serverUnavailableSince");
                    json.remove("lastServerContactFailedAt");
                    json.remove("lastMandatoryError");
                    Utils.writeText(file, json.toString(2));
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Blank input becomes "unknown". Each character outside letters, digits, underscore, dot and
     * hyphen becomes "_", so "a/b c" becomes "a_b_c".
     */
    private String safeFileName(String value) {
        if (value == null || value.trim().length() == 0) return "unknown";
        return value.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    /**
     * Activates against the exact file only, not the school-code files. The window is the code's
     * fixed window for generated codes. Re-entering the stored code keeps the stored window.
     * Otherwise a new window starts now. A synced server expiry in the existing file overrides the
     * computed one. With save set, the file is rewritten from scratch with only the listed fields.
     */
    private ActivationStatus validate(String licenseTargetId, String rawCode, boolean save) throws Exception {
        String deviceId = getDeviceId();
        String target = licenseTargetId == null ? "" : licenseTargetId.trim();
        if (target.length() == 0) return inactive("invalid", "Invalid license target.");

        LicensePayload payload = decode(rawCode);
        if (payload == null) return inactive("invalid", "Invalid activation code.");
        if (!target.equals(payload.bookId) && !target.equalsIgnoreCase(payload.bookId)) return inactive("wrongBook", "This code belongs to another book or subject.");
        byte[] fp = deviceFingerprint(deviceId);
        if (!bytesToHex(fp).equals(payload.deviceFingerprint)) return inactive("wrongDevice", "This code belongs to another device.");

        long now = TrustedTime.now(context);
        if (TrustedTime.isRollbackDetected(context)) return inactive("clockRollback", "The device date or time was changed. Internet verification is required.");

        // Only this exact file is read for the rollback check and the stored window. School-code
        // files are not consulted.
        File file = licenseFile(target);
        JSONObject stored = file.exists() ? Utils.readJson(file) : null;
        if (stored != null && stored.has("lastRunAt") && now + 30_000L < stored.getLong("lastRunAt")) {
            return inactive("clockRollback", "The device time appears to have been changed.");
        }

        long start;
        long expiry;
        if ("generated".equals(payload.startPolicy)) {
            start = payload.startsAt;
            expiry = payload.expiresAt;
            if (now + 30_000L < start) return inactive("notStarted", "This license is not valid yet.");
        } else if (stored != null && payload.licenseId.equals(stored.optString("licenseId", ""))
                && sanitize(rawCode).equals(stored.optString("code", ""))) {
            // Re-entering the stored code keeps its original activation window.
            start = stored.getLong("activationStartedAt");
            // getLong throws when the stored file lacks these fields, and activate reports that as
            // invalid with the exception's message.
            expiry = stored.getLong("expiresAt");
        } else {
            // For example, a firstActivation code with a duration of 3 months, entered for the
            // first time, expires 3 calendar months (in UTC) after now.
            expiry = addDuration(now, payload.durationValue, payload.durationUnit);
            start = now;
        }

        long effectiveExpiry;
        if (stored != null) {
            // A server expiry counts only if a sync time was also recorded. It is saved below as
            // expiresAt, but serverExpiresAt and the sync time are not written back.
            effectiveExpiry = stored.optLong("serverExpiresAt", stored.optLong("serverExpiryAt", 0L));
            long lastServerExpirySyncAt = stored.optLong("lastServerExpirySyncAt", 0L);
            if (effectiveExpiry <= 0L || lastServerExpirySyncAt <= 0L) effectiveExpiry = expiry;
        } else {
            effectiveExpiry = expiry;
        }

        if (now > effectiveExpiry) return inactive("expired", "License expired.", effectiveExpiry);

        if (save) {
            // Rebinding happens before the write, so the saved deviceId and the stored binding
            // agree.
            if (clonedDeviceData) rebindAfterSuccessfulActivation(deviceId);
            JSONObject json = new JSONObject();
            json.put("bookId", target);
            json.put("deviceId", deviceId);
            json.put("code", sanitize(rawCode));
            json.put("licenseId", payload.licenseId);
            json.put("startPolicy", payload.startPolicy);
            json.put("activationStartedAt", start);
            json.put("expiresAt", effectiveExpiry);
            json.put("lastRunAt", now);
            json.put("lastServerCheckAt", now);
            json.put("lastMandatoryServerCheckAt", now);
            Utils.writeText(file, json.toString(2));

            clearRevoked(target);
            clearServerExpired(target);
            clearServerMissing(target);
            clearOnlineVerificationRequired(target);
        }

        ActivationStatus active = new ActivationStatus();
        active.active = true;
        active.reason = "active";
        active.expiresAt = iso(effectiveExpiry);
        active.message = "Active until " + active.expiresAt;
        return active;
    }

    /**
     * Returns the first school-code file's display code, then its lowercased code, and
     * "server-sync" when neither exists. A read error stops the search and also gives
     * "server-sync", which then names the school-code file.
     */
    private String existingSchoolCodeForTarget(String licenseTargetId) {
        try {
            for (File file : licenseFilesForTarget(licenseTargetId)) {
                if (file == null || !file.exists()) continue;
                JSONObject json = Utils.readJson(file);
                if (!"schoolCode".equalsIgnoreCase(json.optString("licenseSource", ""))) continue;
                String display = json.optString("schoolCodeDisplay", "");
                if (display != null && display.trim().length() > 0) return display.trim();
                String code = json.optString("schoolCode", "");
                if (code != null && code.trim().length() > 0) return code.trim();
            }
        } catch (Throwable ignored) {}
        return "server-sync";
    }

    /**
     * Returns {latest lastMandatoryServerCheckAt, latest lastServerCheckAt} across the target's
     * school-code files, with 0 in each slot when there are none.
     */
    private long[] schoolCodeTimingForTarget(String licenseTargetId) {
        long mandatory = 0L;
        long live = 0L;
        try {
            for (File file : licenseFilesForTarget(licenseTargetId)) {
                if (file == null || !file.exists()) continue;
                try {
                    JSONObject json = Utils.readJson(file);
                    if (!"schoolCode".equalsIgnoreCase(json.optString("licenseSource", ""))) continue;
                    mandatory = Math.max(mandatory, json.optLong("lastMandatoryServerCheckAt", 0L));
                    live = Math.max(live, json.optLong("lastServerCheckAt", 0L));
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return new long[] {mandatory, live};
    }

    /**
     * Passes 0 for both keep values.
     */
    private void touchSchoolCodeFilesForTarget(String licenseTargetId, long checkedAt, boolean monthlyCheck) {
        touchSchoolCodeFilesForTarget(licenseTargetId, checkedAt, monthlyCheck, 0L, 0L);
    }

    /** Stamps every school-code licence file of the target with the check time. */
    private void touchSchoolCodeFilesForTarget(String licenseTargetId, long checkedAt, boolean monthlyCheck, long keepMandatoryAt, long keepLiveAt) {
        // Sets the three check fields of each school-code file to the same time. Files from plain
        // codes are left unchanged.
        try {
            if (checkedAt <= 0L) checkedAt = TrustedTime.now(context);
            for (File file : licenseFilesForTarget(licenseTargetId)) {
                if (file == null || !file.exists()) continue;
                try {
                    JSONObject json = Utils.readJson(file);
                    if (!"schoolCode".equalsIgnoreCase(json.optString("licenseSource", ""))) continue;
                    json.put("lastServerSyncAt", checkedAt);
                    json.put("lastServerCheckAt", checkedAt);
                    json.put("lastMandatoryServerCheckAt", checkedAt);
                    Utils.writeText(file, json.toString(2));
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }


    /**
     * The monthly-confirmation flag defaults to true.
     */
    public ActivationStatus syncServerLicense(String licenseTargetId, String rawCode, long now) {
        return syncServerLicense(licenseTargetId, rawCode, now, true);
    }

    /**
     * Routes by the bridge's licence source and defaults the monthly-confirmation flag to true.
     */
    public ActivationStatus syncServerLicense(String licenseTargetId, String rawCode, long now, String bridgeLicenseSource) {
        return syncServerLicense(licenseTargetId, rawCode, now, true, bridgeLicenseSource);
    }

    /**
     * Uses the target as its own classroom title and passes an empty expiry, so the code's own
     * expiry applies. It also reuses the school code already stored for the target, or
     * "server-sync" when none is stored.
     */
    public ActivationStatus syncServerSchoolCodeLicense(String licenseTargetId, String rawCode, long now, boolean monthlyConfirmation) {
        String target = licenseTargetId == null ? "" : licenseTargetId.trim();
        return syncSchoolCodeLicenseFromServer(target, target, rawCode, "", existingSchoolCodeForTarget(target), now, monthlyConfirmation);
    }

    /**
     * Stores a school-code licence received from the server and stamps its check times.
     * Without a target or code, only the current school-code status is returned.
     */
    public ActivationStatus syncSchoolCodeLicenseFromServer(String licenseTargetId, String classroomTarget, String rawCode, String expiresAtIso, String schoolCode, long now, boolean monthlyConfirmation) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            String code = rawCode == null ? "" : rawCode.trim();
            // With no target or code, nothing is saved. This only reports the school-code status,
            // and a blank target gives notActivated.
            if (target.length() == 0 || code.length() == 0) return statusByIdSchoolCodeOnly(target);
            // A blank school code reuses the stored one, so a renewal overwrites the same file
            // instead of creating another.
            String source = schoolCode == null || schoolCode.trim().length() == 0 ? existingSchoolCodeForTarget(target) : schoolCode.trim();
            ActivationStatus status = activateSchoolCodeLicense(target, classroomTarget, code, expiresAtIso, source);
            if (status != null && status.active) {
                // activateSchoolCodeLicense already stamped the file with trusted time. This
                // stamps it again with the caller's time, and the family call then stamps every
                // related file with that same time.
                touchSchoolCodeFilesForTarget(target, now, true, 0L, 0L);
                try { markServerCheckForTargetFamily(target, now); } catch (Throwable ignored) {}
                clearRevoked(target);
                clearServerExpired(target);
                clearServerMissing(target);
            }
            return status;
        } catch (Throwable e) {
            return inactive("invalid", "Unable to save the renewed school-code license.");
        }
    }


    /**
     * A bridge source of "schoolCode", compared without case, takes the school-code path. Any
     * other value, including null, uses the plain-code path.
     */
    public ActivationStatus syncServerLicense(String licenseTargetId, String rawCode, long now, boolean monthlyConfirmation, String bridgeLicenseSource) {
        if (bridgeLicenseSource != null && "schoolCode".equalsIgnoreCase(bridgeLicenseSource.trim())) {
            return syncServerSchoolCodeLicense(licenseTargetId, rawCode, now, monthlyConfirmation);
        }
        return syncServerLicense(licenseTargetId, rawCode, now, monthlyConfirmation);
    }

    /**
     * Saves the code through activate, which writes the exact file, and only then stamps it.
     * markServerCheck and markLiveServerSync touch only files that already exist, so this order is
     * required.
     */
    public ActivationStatus syncServerLicense(String licenseTargetId, String rawCode, long now, boolean monthlyConfirmation) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            String code = rawCode == null ? "" : rawCode.trim();
            if (target.length() == 0 || code.length() == 0) {
                // Without a code, this only reports the target's current status and saves nothing.
                return statusById(target);
            }
            ActivationStatus status = activate(target, code);
            if (status != null && status.active) {
                markServerCheck(target, now);
                try { markServerCheckForTargetFamily(target, now); } catch (Throwable ignored) {}
                try { markLiveServerSync(target, now); } catch (Throwable ignored) {}
                clearRevoked(target);
                clearServerExpired(target);
                clearServerMissing(target);
            }
            return status;
        } catch (Throwable e) {
            return inactive("invalid", "Unable to save the renewed license.");
        }
    }

    /**
     * Applies a server expiry to every licence file of the target, but only when that expiry is
     * later than checkedAt. It returns true only when at least one file's expiresAt actually
     * changed. For example, files expiring in 90 days and a server value of 100 days give true,
     * while the same value again gives false. Errors and past expiries give false.
     */
    public boolean syncServerExpiry(String licenseTargetId, long serverExpiryAt, long checkedAt) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0 || serverExpiryAt <= 0L) return false;
            if (checkedAt <= 0L) checkedAt = TrustedTime.now(context);

            boolean written = false;
            boolean changedExpiry = false;
            for (File file : licenseFilesForTarget(target)) {
                if (file == null || !file.exists()) continue;
                JSONObject json = Utils.readJson(file);
                long oldExpiry = json.optLong("expiresAt", 0L);
                // A server expiry at or before checkedAt is not stored. No expired marker is set
                // here either, so the local expiry stays in force.
                if (serverExpiryAt > checkedAt) {
                    json.put("expiresAt", serverExpiryAt);
                    json.put("serverExpiresAt", serverExpiryAt);
                    json.put("lastServerSyncAt", checkedAt);
                    json.put("lastServerExpirySyncAt", checkedAt);
                    json.put("serverExpirySource", "api-license-check");
                    Utils.writeText(file, json.toString(2));
                    written = true;
                    changedExpiry = changedExpiry || oldExpiry != serverExpiryAt;
                }
            }
            if (written) {
                clearServerExpired(target);
                clearRevoked(target);
                clearServerMissing(target);
                return changedExpiry;
            }

            // The server expiry is not in the future: only record the server check.
            markServerCheck(target, checkedAt);
            return false;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Start of the current offline window: the latest of the mandatory check (falling back to the
     * activation start or last run) and the last live server sync.
     */
    private static long offlineAllowanceAnchor(JSONObject json) {
        // For example, with no mandatory check, activationStartedAt = 1,000 and lastServerSyncAt =
        // 5,000, the anchor is 5,000. A file with none of these fields gives 0.
        if (json == null) return 0L;
        return Math.max(json.optLong("lastMandatoryServerCheckAt",
                json.optLong("activationStartedAt", json.optLong("lastRunAt", 0L))),
                json.optLong("lastServerSyncAt", 0L));
    }

    /**
     * Returns true when any active file's anchor is missing or at least 60 days old, that is
     * 5,184,000,000 ms. It uses statusFromFile, which ignores marker files, and with no active
     * file it returns false.
     */
    public boolean needsServerCheck(String licenseTargetId) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return false;
            long now = TrustedTime.now(context);
            for (File file : existingLicenseFilesForTarget(target)) {
                try {
                    ActivationStatus s = statusFromFile(target, file);
                    if (s == null || !s.active) continue;
                    long last = offlineAllowanceAnchor(Utils.readJson(file));
                    if (last <= 0L || now - last >= 60L * 24L * 60L * 60L * 1000L) return true;
                } catch (Throwable ignored) {}
            }
            return false;
        } catch (Throwable e) {
            // A read error requests a server check rather than treating the license as fresh.
            return true;
        }
    }

    /** Milliseconds left in the current 60-day offline window for the best active copy. */
    public long millisUntilServerCheck(String licenseTargetId) {
        // Returns the smallest remaining time among active files, clamped at 0. For example, an
        // anchor set 59 days ago leaves 86,400,000 ms. It returns 0 for an active file with no
        // anchor or on error, and Long.MAX_VALUE for a blank target or when no file is active.
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return Long.MAX_VALUE;
            long now = TrustedTime.now(context);
            long best = Long.MAX_VALUE;
            boolean anyActive = false;
            for (File file : existingLicenseFilesForTarget(target)) {
                try {
                    ActivationStatus s = statusFromFile(target, file);
                    if (s == null || !s.active) continue;
                    anyActive = true;
                    long last = offlineAllowanceAnchor(Utils.readJson(file));
                    if (last <= 0L) return 0L;
                    long remaining = Math.max(0L, 60L * 24L * 60L * 60L * 1000L - (now - last));
                    best = Math.min(best, remaining);
                } catch (Throwable ignored) {}
            }
            return anyActive ? best : Long.MAX_VALUE;
        } catch (Throwable e) { return 0L; }
    }


    /**
     * This overload stamps with the system clock. The other one switches to trusted time only when
     * given a non-positive value.
     */
    public void markServerCheck(String licenseTargetId) {
        markServerCheck(licenseTargetId, System.currentTimeMillis());
    }

    /**
     * Stamps both check fields and removes the outage fields in every existing licence file of the
     * target. lastServerSyncAt is left unchanged, but the offline anchor still moves because it
     * takes the later of the two.
     */
    public void markServerCheck(String licenseTargetId, long now) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return;
            if (now <= 0L) now = TrustedTime.now(context);
            for (File file : existingLicenseFilesForTarget(target)) {
                try {
                    JSONObject json = Utils.readJson(file);
                    json.put("lastServerCheckAt", now);
                    json.put("lastMandatoryServerCheckAt", now);
                    json.remove("serverUnavailableSince");
                    json.remove("lastServerContactFailedAt");
                    Utils.writeText(file, json.toString(2));
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }


    /**
     * Device-level sync results are kept in one file, apart from the per-book licence files.
     */
    private File deviceSyncStateFile() {
        return new File(context.getFilesDir(), "device_sync_state.json");
    }

    /**
     * A missing or unreadable file gives an empty object, so the mark methods start fresh instead
     * of failing.
     */
    private JSONObject readDeviceSyncState() {
        try {
            File file = deviceSyncStateFile();
            if (file.exists()) {
                JSONObject json = Utils.readJson(file);
                if (json != null) return json;
            }
        } catch (Throwable ignored) {}
        return new JSONObject();
    }

    /**
     * Records success with an empty error. An older lastDeviceSyncErrorAt is kept, so the last
     * failure time stays visible.
     */
    public void markDeviceSyncSuccess(long at) {
        try {
            JSONObject json = readDeviceSyncState();
            json.put("lastDeviceSyncAt", at <= 0L ? System.currentTimeMillis() : at);
            json.put("lastDeviceSyncError", "");
            Utils.writeText(deviceSyncStateFile(), json.toString(2));
        } catch (Throwable ignored) {}
    }

    /**
     * Records the error and its time but leaves lastDeviceSyncAt unchanged.
     */
    public void markDeviceSyncFailure(String message) {
        try {
            JSONObject json = readDeviceSyncState();
            json.put("lastDeviceSyncErrorAt", System.currentTimeMillis());
            json.put("lastDeviceSyncError", message == null ? "" : message.trim());
            Utils.writeText(deviceSyncStateFile(), json.toString(2));
        } catch (Throwable ignored) {}
    }

    public long lastDeviceSyncAt() {
        try { return readDeviceSyncState().optLong("lastDeviceSyncAt", 0L); } catch (Throwable ignored) {}
        return 0L;
    }

    public String lastDeviceSyncError() {
        try { return readDeviceSyncState().optString("lastDeviceSyncError", ""); } catch (Throwable ignored) {}
        return "";
    }


    /**
     * Updates only lastServerSyncAt. Because offlineAllowanceAnchor takes the later of this and
     * the mandatory check, this also restarts the 60-day window.
     */
    public void markLiveServerSync(String licenseTargetId, long now) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return;
            if (now <= 0L) now = TrustedTime.now(context);
            for (File file : existingLicenseFilesForTarget(target)) {
                try {
                    JSONObject json = Utils.readJson(file);
                    json.put("lastServerSyncAt", now);
                    Utils.writeText(file, json.toString(2));
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /** Summary of the local licence monitoring state. */
    public JSONObject licenseMonitorSnapshot() {
        // Builds a summary over stored, revoked and server-expired targets, counting targets
        // rather than files. It reports the next mandatory check as the earliest anchor plus 60
        // days, along with the latest live sync, which includes device sync, the last error and a
        // phase text. Any failure leaves the fields written so far, or an empty object.
        JSONObject out = new JSONObject();
        try {
            long now = TrustedTime.now(context);
            // The set keeps first-seen order and drops exact duplicates. Server-missing targets
            // are not included, because their licence files were deleted.
            LinkedHashSet<String> targets = new LinkedHashSet<String>();
            try { targets.addAll(listStoredLicenseTargets()); } catch (Throwable ignored) {}
            try { targets.addAll(listRevokedLicenseTargets()); } catch (Throwable ignored) {}
            try { targets.addAll(listServerExpiredLicenseTargets()); } catch (Throwable ignored) {}

            long lastMandatory = 0L;
            long lastLive = 0L;
            long nextMandatory = Long.MAX_VALUE;
            int licenseCount = 0;
            int activeCount = 0;
            int blockedCount = 0;
            String lastError = "";
            String blockedTarget = "";
            String blockedReason = "";

            for (String target : targets) {
                if (target == null || target.trim().length() == 0) continue;
                target = target.trim();
                licenseCount++;
                ActivationStatus status = null;
                try { status = statusById(target); } catch (Throwable ignored) {}
                boolean active = status != null && status.active;
                String reason = status == null ? "" : status.reason == null ? "" : status.reason;
                // Only expired and revoked count as restricted. Other inactive reasons, such as
                // serverMissing or wrongDevice, are neither active nor restricted.
                if (!active && ("expired".equalsIgnoreCase(reason) || "revoked".equalsIgnoreCase(reason))) {
                    blockedCount++;
                    // Only the first restricted target and its reason are kept for display.
                    if (blockedTarget.length() == 0) blockedTarget = target + " " + ("expired".equalsIgnoreCase(reason) ? "expired" : "revoked");
                    if (blockedReason.length() == 0) blockedReason = "expired".equalsIgnoreCase(reason) ? "license expired" : "license revoked";
                    continue;
                }
                if (!active) continue;
                activeCount++;
                // The anchor is read from the active file when there is one, otherwise from the
                // first existing file, so several copies of a target contribute one anchor.
                File file = activeLicenseFileForTarget(target);
                if (file == null || !file.exists()) continue;
                JSONObject json = Utils.readJson(file);
                long last = offlineAllowanceAnchor(json);
                if (last > 0L) {
                    lastMandatory = Math.max(lastMandatory, last);
                    // For example, anchors 10 and 50 days old give a next check 50 days from now,
                    // which is the earliest anchor plus 60 days.
                    nextMandatory = Math.min(nextMandatory, last + 60L * 24L * 60L * 60L * 1000L);
                }
                lastLive = Math.max(lastLive, json.optLong("lastServerSyncAt", 0L));
                String le = json.optString("lastMandatoryError", "");
                // Later active targets overwrite the error, so the last non-empty error in set
                // order is kept.
                if (le != null && le.trim().length() > 0) lastError = le.trim();
            }
            try { lastLive = Math.max(lastLive, lastDeviceSyncAt()); } catch (Throwable ignored) {}
            try {
                String ie = lastDeviceSyncError();
                // The device sync error is used only when no licence file has reported an error.
                if ((lastError == null || lastError.trim().length() == 0) && ie != null && ie.trim().length() > 0) lastError = ie.trim();
            } catch (Throwable ignored) {}
            // With no active anchor, 0 is reported instead of Long.MAX_VALUE, and due below stays
            // false.
            if (nextMandatory == Long.MAX_VALUE) nextMandatory = 0L;
            boolean due = activeCount > 0 && nextMandatory > 0L && now >= nextMandatory;
            String phase;
            // The first matching phase wins. "Locked" applies only when nothing is active and
            // something is restricted, and an overdue sync still reports the books as available.
            if (licenseCount <= 0) phase = "No local license - activate/import a book first";
            else if (activeCount <= 0 && blockedReason.length() > 0) phase = "Locked: " + blockedReason;
            else if (due) phase = "Sync overdue - books still available";
            else if (activeCount > 0 && blockedCount > 0) phase = "Monitoring active licenses; restricted licenses: " + blockedCount;
            else phase = "Waiting next server sync";

            out.put("licenseCount", licenseCount);
            out.put("activeLicenseCount", activeCount);
            out.put("restrictedLicenseCount", blockedCount);
            out.put("phase", phase);
            out.put("checkedAt", now);
            out.put("nextMandatoryCheckAt", nextMandatory);
            out.put("mandatoryDue", due);
            out.put("lastMandatoryServerCheckAt", lastMandatory);
            out.put("lastLiveSyncAt", lastLive);
            out.put("mandatoryIntervalMs", 60L * 24L * 60L * 60L * 1000L);
            out.put("liveSyncIntervalMs", 5000L);
            out.put("lastRestriction", blockedTarget);
            out.put("lockedReason", blockedReason);
            out.put("lastMandatoryError", lastError);
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Collects the bookId field of each JSON file, removing duplicates by exact match, so "MATH"
     * and "math" both appear. Files with unreadable content or no bookId are skipped. Because
     * school-code files share their target's bookId, a target appears once.
     */
    public ArrayList<String> listStoredLicenseTargets() {
        ArrayList<String> out = new ArrayList<String>();
        try {
            File dir = new File(context.getFilesDir(), "licences");
            File[] files = dir.listFiles();
            if (files == null) return out;
            for (File file : files) {
                if (file == null) continue;
                try {
                    if (!file.isFile() || !file.getName().toLowerCase(Locale.US).endsWith(".json")) continue;
                    String id = Utils.readJson(file).optString("bookId", "").trim();
                    if (id.length() > 0 && !out.contains(id)) out.add(id);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Each distinct bookId is resolved through statusById, so markers, the cloned-data flag and
     * all of the target's files count, not just the file that named it.
     */
    public ArrayList<String> listActiveLicenseTargets() {
        ArrayList<String> out = new ArrayList<String>();
        try {
            File dir = new File(context.getFilesDir(), "licences");
            File[] files = dir.listFiles();
            if (files == null) return out;
            for (File file : files) {
                if (file == null) continue;
                try {
                    if (!file.isFile() || !file.getName().toLowerCase(Locale.US).endsWith(".json")) continue;
                    String id = Utils.readJson(file).optString("bookId", "").trim();
                    if (id.length() == 0 || out.contains(id)) continue;
                    ActivationStatus status = statusById(id);
                    if (status != null && status.active) out.add(id);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * The ID comes from the marker's licenseTargetId field (or the older licenceTargetId), falling
     * back to the file name without ".json". That name is sanitised, so it may differ from the
     * original target.
     */
    public ArrayList<String> listServerMissingLicenseTargets() {
        ArrayList<String> out = new ArrayList<String>();
        try {
            File dir = new File(context.getFilesDir(), "server_missing_licences");
            File[] files = dir.listFiles();
            if (files == null) return out;
            for (File file : files) {
                if (file == null) continue;
                try {
                    if (!file.isFile() || !file.getName().toLowerCase(Locale.US).endsWith(".json")) continue;
                    JSONObject json = Utils.readJson(file);
                    String id = json.optString("licenseTargetId", json.optString("licenceTargetId", "")).trim();
                    if (id.length() == 0) {
                        String fileName = file.getName();
                        if (fileName.endsWith(".json")) id = fileName.substring(0, fileName.length() - 5);
                    }
                    if (id.length() > 0 && !out.contains(id)) out.add(id);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Reads only the "revoked_licences" directory, not the older "revoked_licenses" path that
     * clearRevoked also removes. The ID rules are the same as for the server-missing list.
     */
    public ArrayList<String> listRevokedLicenseTargets() {
        ArrayList<String> out = new ArrayList<String>();
        try {
            File dir = new File(context.getFilesDir(), "revoked_licences");
            File[] files = dir.listFiles();
            if (files == null) return out;
            for (File file : files) {
                if (file == null) continue;
                try {
                    if (!file.isFile() || !file.getName().toLowerCase(Locale.US).endsWith(".json")) continue;
                    JSONObject json = Utils.readJson(file);
                    String id = json.optString("licenseTargetId", json.optString("licenceTargetId", "")).trim();
                    if (id.length() == 0) {
                        String fileName = file.getName();
                        if (fileName.endsWith(".json")) id = fileName.substring(0, fileName.length() - 5);
                    }
                    if (id.length() > 0 && !out.contains(id)) out.add(id);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Reads both directory spellings, and a target present in both is listed once.
     */
    public ArrayList<String> listServerExpiredLicenseTargets() {
        ArrayList<String> out = new ArrayList<String>();
        try {
            ArrayList<File> dirs = new ArrayList<File>();
            dirs.add(new File(context.getFilesDir(), "expired_licences"));
            dirs.add(new File(context.getFilesDir(), "expired_licenses"));
            for (File dir : dirs) {
                File[] files = dir.listFiles();
                if (files == null) continue;
                for (File file : files) {
                    if (file == null) continue;
                    try {
                        if (!file.isFile() || !file.getName().toLowerCase(Locale.US).endsWith(".json")) continue;
                        JSONObject json = Utils.readJson(file);
                        String id = json.optString("licenseTargetId", json.optString("licenceTargetId", "")).trim();
                        if (id.length() == 0) {
                            String fileName = file.getName();
                            if (fileName.endsWith(".json")) id = fileName.substring(0, fileName.length() - 5);
                        }
                        if (id.length() > 0 && !out.contains(id)) out.add(id);
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * This checks existence only, so an expired, invalid or wrong-device file still counts as
     * stored.
     */
    public boolean hasStoredLicense(String licenseTargetId) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return false;
            return !licenseFilesForTarget(target).isEmpty();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Deletes only the exact file. School-code files and marker files for the target remain.
     */
    public void removeLicense(String licenseTargetId) {
        File file = licenseFile(licenseTargetId);
        file.delete();
    }

    /** Deletes the target's licence files and all of its status markers. */
    public void removeLocalLicenseCache(String licenseTargetId) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return;
            for (File file : licenseFilesForTarget(target)) {
                try { if (file != null && file.exists()) file.delete(); } catch (Throwable ignored) {}
            }
            clearRevoked(target);
            clearServerExpired(target);
            clearServerMissing(target);
            clearOnlineVerificationRequired(target);
        } catch (Throwable ignored) {}
    }

    /**
     * The marker makes statusById report onlineVerificationRequired, which status treats as a hard
     * block against fallbacks. It is cleared by a successful activation, by family stamping or by
     * an explicit clear.
     */
    public void markOnlineVerificationRequired(String licenseTargetId) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return;
            JSONObject json = new JSONObject();
            json.put("licenseTargetId", target);
            json.put("requiredAt", TrustedTime.now(context));
            json.put("reason", "Book was added or restored and must be verified against the server once.");
            Utils.writeText(onlineVerificationFile(target), json.toString(2));
        } catch (Throwable ignored) {}
    }

    public boolean isOnlineVerificationRequired(String licenseTargetId) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return false;
            return onlineVerificationFile(target).exists();
        } catch (Throwable e) {
            return false;
        }
    }

    public void clearOnlineVerificationRequired(String licenseTargetId) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return;
            File file = onlineVerificationFile(target);
            if (file.exists()) file.delete();
        } catch (Throwable ignored) {}
    }

    /**
     * Also deletes the file at the older "revoked_licenses" path, which revocationFile no longer
     * writes.
     */
    public void clearRevoked(String licenseTargetId) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return;
            File file = revocationFile(target);
            if (file.exists()) file.delete();
            File legacy = new File(context.getFilesDir(), "revoked_licenses/" + target.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json");
            if (legacy.exists()) legacy.delete();
        } catch (Throwable ignored) {}
    }

    public boolean isLocallyServerExpired(String licenseTargetId) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return false;
            return serverExpiredFile(target).exists();
        } catch (Throwable e) { return false; }
    }

    /**
     * Unlike markRevoked and markServerMissing, this keeps the licence files, so clearing the
     * marker restores the stored licence.
     */
    public void markServerExpired(String licenseTargetId, long expiredAt) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return;
            JSONObject json = new JSONObject();
            json.put("licenseTargetId", target);
            // A non-positive time falls back to the system clock, not trusted time.
            json.put("expiredAt", expiredAt <= 0 ? System.currentTimeMillis() : expiredAt);
            json.put("reason", "Expired by TalleVel server");
            Utils.writeText(serverExpiredFile(target), json.toString(2));
        } catch (Throwable ignored) {}
    }

    /**
     * Clears both directory spellings, matching what listServerExpiredLicenseTargets reads.
     */
    public void clearServerExpired(String licenseTargetId) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return;
            File file = serverExpiredFile(target);
            if (file.exists()) file.delete();
            File legacy = new File(context.getFilesDir(), "expired_licenses/" + target.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json");
            if (legacy.exists()) legacy.delete();
        } catch (Throwable ignored) {}
    }

    public boolean isLocallyServerMissing(String licenseTargetId) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return false;
            return serverMissingFile(target).exists();
        } catch (Throwable e) { return false; }
    }

    /**
     * The marker is written before the files are deleted. statusById checks markers first, so the
     * target reports serverMissing even if a delete fails. If the write itself throws, nothing is
     * deleted.
     */
    public void markServerMissing(String licenseTargetId, long missingAt) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return;
            JSONObject json = new JSONObject();
            json.put("licenseTargetId", target);
            json.put("missingAt", missingAt <= 0 ? System.currentTimeMillis() : missingAt);
            json.put("reason", "No current server activation");
            Utils.writeText(serverMissingFile(target), json.toString(2));
            // Remove local JSON so only this missing marker owns the state for this book.
            for (File file : licenseFilesForTarget(target)) file.delete();
        } catch (Throwable ignored) {}
    }

    public void clearServerMissing(String licenseTargetId) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return;
            File file = serverMissingFile(target);
            if (file.exists()) file.delete();
        } catch (Throwable ignored) {}
    }

    public boolean isLocallyRevoked(String licenseTargetId) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return false;
            return revocationFile(target).exists();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Writes the marker and then deletes every licence file of the target, so clearRevoked alone
     * does not restore access: a new activation is needed.
     */
    public void markRevoked(String licenseTargetId) {
        try {
            String target = licenseTargetId == null ? "" : licenseTargetId.trim();
            if (target.length() == 0) return;
            JSONObject json = new JSONObject();
            json.put("licenseTargetId", target);
            json.put("revokedAt", System.currentTimeMillis());
            json.put("reason", "Revoked by TalleVel");
            Utils.writeText(revocationFile(target), json.toString(2));
            for (File file : licenseFilesForTarget(target)) file.delete();
        } catch (Throwable ignored) {}
    }

    /**
     * Each path helper creates its directory on every call. Targets that differ only in replaced
     * characters share a file, so "A B" and "A/B" both map to "A_B.json".
     */
    private File onlineVerificationFile(String licenseTargetId) {
        File dir = new File(context.getFilesDir(), "online_verify_required_licences");
        dir.mkdirs();
        return new File(dir, safeFileName(licenseTargetId) + ".json");
    }

    private File serverExpiredFile(String licenseTargetId) {
        File dir = new File(context.getFilesDir(), "expired_licences");
        dir.mkdirs();
        String name = licenseTargetId == null ? "unknown" : licenseTargetId.replaceAll("[^A-Za-z0-9_.-]", "_");
        return new File(dir, name + ".json");
    }

    private File serverMissingFile(String licenseTargetId) {
        File dir = new File(context.getFilesDir(), "server_missing_licences");
        dir.mkdirs();
        String name = licenseTargetId == null ? "unknown" : licenseTargetId.replaceAll("[^A-Za-z0-9_.-]", "_");
        return new File(dir, name + ".json");
    }

    private File revocationFile(String licenseTargetId) {
        File dir = new File(context.getFilesDir(), "revoked_licences");
        dir.mkdirs();
        String name = licenseTargetId == null ? "unknown" : licenseTargetId.replaceAll("[^A-Za-z0-9_.-]", "_");
        return new File(dir, name + ".json");
    }

    /**
     * The exact licence file is named from the target alone. School-code files add "__school_" and
     * the school code to the same base name.
     */
    private File licenseFile(String licenseTargetId) {
        File dir = new File(context.getFilesDir(), "licences");
        dir.mkdirs();
        String name = licenseTargetId == null ? "unknown" : licenseTargetId.replaceAll("[^A-Za-z0-9_.-]", "_");
        return new File(dir, name + ".json");
    }

    /**
     * Removes all whitespace, including inside the code, so a code pasted with spaces or line
     * breaks decodes and is stored the same way.
     */
    private String sanitize(String code) {
        if (code == null) return "";
        return code.replaceAll("\\s", "");
    }

    /**
     * Accepts "PP5.<payload>.<signature>" in base64url and verifies the signature before parsing
     * anything. The payload layout is: version 5, a policy byte (1 generated, 2 firstActivation),
     * a book length of 3 to 48, the UTF-8 book ID, a 16-byte fingerprint and an 8-byte licence ID.
     * Then comes either a start and an expiry (two unsigned 32-bit seconds) or an unsigned 32-bit
     * duration plus a unit byte (1 to 4). A format failure returns null, while base64 and buffer
     * errors throw.
     */
    private LicensePayload decode(String code) throws Exception {
        String clean = sanitize(code);
        if (!clean.startsWith("PP5.")) return null;
        // split drops trailing empty strings, so "PP5.x." gives two parts and is rejected.
        String[] parts = clean.split("\\.");
        if (parts.length != 3) return null;

        byte[] payload = Utils.base64UrlDecode(parts[1]);
        byte[] signature = Utils.base64UrlDecode(parts[2]);
        boolean signatureValid = verifyEd25519(payload, signature, getShortPublicKey())
                || verifyEd25519(payload, signature, getOnlinePublicKey());
        if (!signatureValid) return null;

        ByteBuffer buffer = ByteBuffer.wrap(payload);
        int version = buffer.get() & 0xff;
        if (version != 5) return null;

        int policyCode = buffer.get() & 0xff;
        String policy;
        if (policyCode == 1) policy = "generated";
        else if (policyCode == 2) policy = "firstActivation";
        else return null;

        int bookLength = buffer.get() & 0xff;
        if (bookLength < 3 || bookLength > 48) return null;
        // Checks that the book ID, fingerprint and licence ID fit. A short tail later makes getInt
        // throw BufferUnderflowException, which callers report as invalid.
        if (buffer.remaining() < bookLength + 16 + 8) return null;

        byte[] bookBytes = new byte[bookLength];
        buffer.get(bookBytes);
        LicensePayload out = new LicensePayload();
        out.bookId = new String(bookBytes, StandardCharsets.UTF_8);

        byte[] fp = new byte[16];
        buffer.get(fp);
        out.deviceFingerprint = bytesToHex(fp);

        byte[] idBytes = new byte[8];
        buffer.get(idBytes);
        out.licenseId = bytesToHex(idBytes);
        out.startPolicy = policy;

        if ("generated".equals(policy)) {
            // ByteBuffer reads big-endian by default, and the mask keeps the value unsigned. For
            // example, 0xFFFFFFFF becomes 4,294,967,295 seconds, then milliseconds.
            long startsSec = buffer.getInt() & 0xffffffffL;
            long expiresSec = buffer.getInt() & 0xffffffffL;
            out.startsAt = startsSec * 1000L;
            out.expiresAt = expiresSec * 1000L;
        } else {
            out.durationValue = (long) buffer.getInt() & 0xffffffffL;
            int durationUnit = buffer.get() & 0xff;
            if (durationUnit == 1) out.durationUnit = "minutes";
            else if (durationUnit == 2) out.durationUnit = "hours";
            else if (durationUnit == 3) out.durationUnit = "days";
            else if (durationUnit == 4) out.durationUnit = "months";
            else return null;
        }
        return out;
    }

    /**
     * Adds the duration in UTC with Calendar rules, so adding months to the 31st lands on the last
     * day of a shorter month. An unknown unit returns the start unchanged.
     */
    private long addDuration(long start, long value, String unit) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(start);
        if ("minutes".equals(unit)) calendar.add(Calendar.MINUTE, (int) value);
        else if ("hours".equals(unit)) calendar.add(Calendar.HOUR_OF_DAY, (int) value);
        else if ("days".equals(unit)) calendar.add(Calendar.DAY_OF_YEAR, (int) value);
        else if ("months".equals(unit)) calendar.add(Calendar.MONTH, (int) value);
        return calendar.getTimeInMillis();
    }

    private ActivationStatus inactive(String reason, String message) { return inactive(reason, message, 0L); }

    /**
     * expiresAt is filled in only for a positive time, so most inactive statuses leave it unset.
     */
    private ActivationStatus inactive(String reason, String message, long expiresAt) {
        ActivationStatus status = new ActivationStatus();
        status.active = false;
        status.reason = reason;
        status.message = message;
        if (expiresAt > 0) status.expiresAt = iso(expiresAt);
        return status;
    }

    /**
     * Takes the first 16 of SHA-256's 32 bytes, which is the fingerprint length decode reads from
     * the payload.
     */
    private byte[] deviceFingerprint(String deviceId) throws Exception {
        byte[] hash = Utils.sha256(deviceId.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(hash, 16);
    }

    /**
     * %02x formats a byte as its unsigned value, so each byte gives exactly two lowercase
     * characters, for example -1 becomes "ff".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b));
        return out.toString();
    }

    /**
     * Formats as "yyyy-MM-dd HH:mm" in the default time zone, without seconds.
     */
    private String iso(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
    }

    /**
     * Filled in only by decode. startsAt and expiresAt, in milliseconds, are set only for
     * generated codes, and durationValue and durationUnit only for firstActivation codes. The
     * other pair keeps its default 0 or null.
     */
    private static class LicensePayload {
        String bookId;
        String deviceFingerprint;
        String licenseId;
        String startPolicy;
        long startsAt;
        long expiresAt;
        long durationValue;
        String durationUnit;
    }
}
