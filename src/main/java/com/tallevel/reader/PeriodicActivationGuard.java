/*
 * Keeps a set of license targets under watch, re-checks them against the activation server on a
 * repeating main-thread timer, and blocks the host activity with a non-cancelable dialog when a
 * check fails. Each check starts on the main thread in runCheck. It runs verifyActivation on a
 * single background worker, which first calls the device-wide sync and then per-target license
 * checks with retry, and posts the outcome back to the main thread. There, a failure goes through
 * requireGate, and every outcome goes through scheduleNext to pick the next delay. The
 * checkRunning and stopped flags keep at most one check in flight and halt new work after stop().
 * Monitored targets persist in private shared preferences as newline-joined text, so a restart
 * resumes watching them.
 */
package com.tallevel.reader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * Periodically re-verifies stored licenses with the activation server and shows a
 * blocking gate dialog when verification fails.
 */
public final class PeriodicActivationGuard {
    /**
     * Action of the in-package broadcast sent when a gate is needed; the two extras below carry
     * the dialog title and message on both that broadcast and the relaunch intent.
     */
    public static final String ACTION_ACTIVATION_GATE_REQUIRED = "com.tallevel.reader.ACTIVATION_GATE_REQUIRED";
    public static final String EXTRA_GATE_TITLE = "tallevelActivationGateTitle";
    public static final String EXTRA_GATE_MESSAGE = "tallevelActivationGateMessage";

    // 60 days.
    private static final long CHECK_INTERVAL_MS = 60L * 24L * 60L * 60L * 1000L;
    /**
     * Delay before the first scheduled check after start().
     */
    private static final long STARTUP_DELAY_MS = 800L;
    private static final long RESUME_DELAY_MS = 250L;
    /**
     * Upper bound on the gap between scheduled checks; scheduleNext lowers it when a target's
     * server check is due sooner, but never below one second.
     */
    private static final long LIVE_SYNC_POLL_MS = 10_000L;
    /**
     * Calls per target in checkWithRetry: the first try plus one retry after a 900 ms pause.
     */
    private static final int MAX_ATTEMPTS = 2;
    /**
     * Five minutes: an active target the device sync did not mention is queued for a
     * confirm-missing server check at most this often.
     */
    private static final long CONFIRM_MISSING_THROTTLE_MS = 5L * 60L * 1000L;

    private final MainActivity activity;
    private final LicenseManager licenseManager;
    private final OnlineActivationClient onlineClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so verifyActivation runs one call at a time in submit order; stop() shuts
     * it down and it is never recreated.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Insertion-ordered target ids to verify, merged from the license store and pruned by
     * refreshMonitoredTargets, then saved to preferences.
     */
    private final LinkedHashSet<String> monitoredTargets = new LinkedHashSet<>();
    /**
     * Active targets the last fully processed device sync did not list; each gets a
     * confirm-missing server check in verifyActivation.
     */
    private final LinkedHashSet<String> unconfirmedTargets = new LinkedHashSet<>();
    /**
     * Time of the last confirm-missing check per trimmed target id, read by the five-minute
     * throttle in collectTargetsNotCoveredByDeviceSync.
     */
    private final HashMap<String, Long> lastMissingConfirmAt = new HashMap<>();

    private Dialog gateDialog;
    /**
     * Set by a failed check or a gate intent; while set, a resume re-shows the dialog instead of
     * checking. Only a successful check or onActivationSucceeded clears it.
     */
    private boolean gateRequired;
    /**
     * True from runCheck until the worker's outcome has been handled on the main thread, or until
     * submission is refused.
     */
    private boolean checkRunning;
    /**
     * Set once by stop(); after it no new check starts and showGate does nothing.
     */
    private boolean stopped;
    /**
     * Defaults shown until requireGate or onNewIntent supply non-blank text.
     */
    private String gateTitle = "Activation Server Check Required";
    private String gateMessage = "Please connect to the Internet and make sure the Example Books activation server is available.";
    private TextView gateStatus;
    /**
     * The dialog's check button, kept so setCheckingUi can disable it while a check runs;
     * dismissGate clears it together with the dialog.
     */
    private Button gateButton;

    /**
     * Loads the saved target list at once so the first check already knows targets from an earlier
     * run; nothing is scheduled until start().
     */
    public PeriodicActivationGuard(MainActivity activity, LicenseManager licenseManager, OnlineActivationClient onlineClient) {
        this.activity = activity;
        this.licenseManager = licenseManager;
        this.onlineClient = onlineClient;
        loadMonitoredTargets();
    }

    /**
     * Removing first keeps a repeated start() from leaving two pending checks queued.
     */
    public void start() {
        mainHandler.removeCallbacks(scheduledCheck);
        mainHandler.postDelayed(scheduledCheck, STARTUP_DELAY_MS);
    }

    /**
     * Clears every pending main-thread callback, interrupts the worker, and closes the dialog.
     * Because the worker stays shut down and stopped stays true, a later start() cannot revive
     * checking.
     */
    public void stop() {
        stopped = true;
        mainHandler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        dismissGate();
    }

    /**
     * With a pending gate, the dialog is re-shown 100 ms after resume. Otherwise the pending timer
     * check is replaced by a live check 250 ms later.
     */
    public void onHostResumed() {
        if (gateRequired) {
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() { showGate(); }
            }, 100L);
            return;
        }
        // Not gated: run a live check shortly after resume.
        mainHandler.removeCallbacks(scheduledCheck);
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() { forceLiveSyncNow(); }
        }, RESUME_DELAY_MS);
    }

    /**
     * Runs a check now unless one is in flight. In that case scheduledCheck fires in one second,
     * and it keeps waiting in one-second steps until the running check ends.
     */
    public void forceLiveSyncNow() {
        if (stopped) return;
        mainHandler.removeCallbacks(scheduledCheck);
        if (!checkRunning) runCheck(false);
        else mainHandler.postDelayed(scheduledCheck, 1000L);
    }

    /**
     * The body runs on the main thread through the handler. A trimmed, non-blank target joins the
     * saved set, the gate flag is lifted, and a live check runs 500 ms later; an open dialog is
     * closed only when that check succeeds.
     */
    public void onActivationSucceeded(final String licenseTargetId) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                String cleanTarget = licenseTargetId == null ? "" : licenseTargetId.trim();
                if (cleanTarget.length() > 0) {
                    monitoredTargets.add(cleanTarget);
                    saveMonitoredTargets();
                }
                gateRequired = false;
                mainHandler.removeCallbacks(scheduledCheck);
                mainHandler.postDelayed(new Runnable() {
                    @Override public void run() { forceLiveSyncNow(); }
                }, 500L);
            }
        });
    }

    /**
     * Handles the relaunch intent built by requireGate; only intents carrying the gate flag count.
     * A blank or missing title or message keeps the current text, and the dialog appears 120 ms
     * later.
     */
    public void onNewIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("tallevelActivationGate", false)) return;
        gateRequired = true;
        gateTitle = safe(intent.getStringExtra(EXTRA_GATE_TITLE), gateTitle);
        gateMessage = safe(intent.getStringExtra(EXTRA_GATE_MESSAGE), gateMessage);
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() { showGate(); }
        }, 120L);
    }

    /**
     * Pushes a phase label and the license store's snapshot to the activity; any error is
     * swallowed so monitoring cannot break a check.
     */
    private void updateLicenseMonitor(String phase) {
        try { activity.updateLicenseMonitor(phase, licenseManager.licenseMonitorSnapshot()); } catch (Throwable ignored) {}
    }

    /**
     * The one reusable timer task, kept as a single instance so removeCallbacks can cancel it. If
     * a check is running, it re-posts itself every second instead of dropping the tick.
     */
    private final Runnable scheduledCheck = new Runnable() {
        @Override public void run() {
            if (stopped) return;
            if (checkRunning) {
                mainHandler.postDelayed(this, 1000L);
                return;
            }
            runCheck(false);
        }
    };

    /**
     * Runs after every check outcome. The delay starts at the 10 s poll and drops to the soonest
     * target due time, clamped to at least 1 s; a target already due forces 1 s. Example: targets
     * due in 4,000 ms and 300 ms give min(10,000, 4,000) = 4,000, then min(4,000, max(1,000, 300))
     * = 1,000 ms.
     */
    private void scheduleNext() {
        if (stopped) return;
        mainHandler.removeCallbacks(scheduledCheck);
        long delay = LIVE_SYNC_POLL_MS;
        try {
            refreshMonitoredTargets();
            for (String target : new ArrayList<>(monitoredTargets)) {
                long targetDelay = licenseManager.millisUntilServerCheck(target);
                if (targetDelay <= 0L) { delay = 1000L; break; }
                delay = Math.min(delay, Math.max(1000L, targetDelay));
            }
        } catch (Throwable ignored) {}
        // The label comes from the store snapshot's phase unless the gate is up. A blank phase
        // falls back to one of two texts chosen by the snapshot's mandatoryDue flag.
        JSONObject monitor = null;
        try { monitor = licenseManager.licenseMonitorSnapshot(); } catch (Throwable ignored) {}
        String phase = monitor == null ? "" : monitor.optString("phase", "");
        boolean mandatoryDue = monitor != null && monitor.optBoolean("mandatoryDue", false);
        if (gateRequired) phase = "Activation gate / blocked";
        else if (phase.length() <= 0) phase = mandatoryDue ? "Sync overdue - books still available" : "Waiting next server sync";
        updateLicenseMonitor(phase);
        mainHandler.postDelayed(scheduledCheck, delay);
    }


    /**
     * Starts every check on the main thread. userInitiated is true only for the dialog button. It
     * updates the button text, forces server checks for every monitored target, and skips the
     * early clock-rollback failure in verifyActivation.
     */
    private void runCheck(final boolean userInitiated) {
        if (stopped || checkRunning) return;
        checkRunning = true;
        if (userInitiated) setCheckingUi(true, "Connecting to Example Books...");
        updateLicenseMonitor(userInitiated ? "Manual activation check" : "Live sync / periodic check");
        // With the worker shut down no task is submitted, and the flag is dropped so later calls
        // are not stuck behind checkRunning.
        if (stopped || worker == null || worker.isShutdown() || worker.isTerminated()) {
            checkRunning = false;
            return;
        }
        try {
            worker.execute(new Runnable() {
                @Override public void run() {
                    // Network calls run here on the worker; the outcome is handled back on the
                    // main thread because it touches views and guard fields.
                    final CheckOutcome outcome = verifyActivation(userInitiated);
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            checkRunning = false;
                            // Success lifts the gate, refreshes the activity's activation UI and
                            // closes the dialog; only a manual check shows the toast.
                            if (outcome.ok) {
                                gateRequired = false;
                                try { activity.refreshActivationUiAfterPeriodicCheck(); } catch (Throwable ignored) {}
                                dismissGate();
                                if (userInitiated) {
                                    Toast.makeText(activity, "Activation verified successfully.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                requireGate(outcome.title, outcome.message);
                                updateLicenseMonitor("Activation gate / blocked");
                            }
                            // Both outcomes reschedule, so checking keeps polling behind the gate
                            // after a failure.
                            scheduleNext();
                        }
                    });
                }
            });
        } catch (RejectedExecutionException ex) {
            // The executor's queue is unbounded, so a rejection here only happens once it has been
            // shut down.
            checkRunning = false;
        }
    }

    /**
     * Runs on the worker thread. It returns fail only for a blocked device, a clock rollback on a
     * non-manual check, or a device clock the server disagrees with. Every other problem,
     * including unanswered calls and thrown errors, returns ok. Revoked, expired and missing
     * states are written per target into the license store instead of gating.
     */
    private CheckOutcome verifyActivation(boolean userInitiated) {
        try {
            refreshMonitoredTargets();
            boolean rollbackDetected = TrustedTime.isRollbackDetected(activity);
            // A background check that sees a rolled-back clock gates immediately. A manual check
            // continues, and rollbackDetected then marks every target as mandatory below.
            if (!userInitiated && rollbackDetected) return CheckOutcome.fail("Date & Time Verification Required", "The device date or time was changed. Correct it, connect this device to the Internet, then tap Check Activation Now.");
            refreshMonitoredTargets();
            // With nothing monitored there is nothing to verify.
            if (monitoredTargets.isEmpty()) return CheckOutcome.ok();

            // liveNetwork decides whether per-target checks follow the device sync. Without it,
            // per-target checks run only when the sync left some targets unconfirmed.
            boolean liveNetwork = userInitiated || rollbackDetected;
            if (!liveNetwork) {
                for (String target : new ArrayList<>(monitoredTargets)) if (licenseManager.needsServerCheck(target)) { liveNetwork = true; break; }
            }
            if (!liveNetwork) {
                CheckOutcome deviceSync = syncDeviceEntitlementsForLiveCheck();
                if (deviceSync != null && !deviceSync.ok) return deviceSync;
                // Nothing unconfirmed: the device sync alone settles this background check.
                if (unconfirmedTargets.isEmpty()) {
                    return deviceSync == null ? CheckOutcome.ok() : deviceSync;
                }
            } else {
                // Live checks still run sync-device first, then the per-target checks.
                CheckOutcome deviceSync = syncDeviceEntitlementsForLiveCheck();
                if (deviceSync != null && !deviceSync.ok) return deviceSync;
            }

            refreshMonitoredTargets();
            // Recomputed after the sync, which may have added targets and rebuilt
            // unconfirmedTargets.
            boolean needsAnyServerCheck = rollbackDetected || userInitiated || !unconfirmedTargets.isEmpty();
            if (!needsAnyServerCheck) {
                for (String mTarget : new ArrayList<>(monitoredTargets)) {
                    if (licenseManager.needsServerCheck(mTarget)) { needsAnyServerCheck = true; break; }
                }
            }
            if (!needsAnyServerCheck) return CheckOutcome.ok();

            String deviceId = licenseManager.getDeviceId();
            for (String target : new ArrayList<>(monitoredTargets)) {
                // A target is mandatory when the check is manual, a rollback was seen, or the
                // store says its server check is due. It is confirm-missing when the device sync
                // did not list it. Targets that are neither are skipped.
                boolean mandatoryTarget = rollbackDetected || userInitiated || licenseManager.needsServerCheck(target);
                boolean confirmMissingTarget = unconfirmedTargets.contains(target);
                if (!mandatoryTarget && !confirmMissingTarget) continue;
                if (confirmMissingTarget) {
                    // Stamped before the call, so a confirm attempt that gets no answer still
                    // waits out the five-minute throttle.
                    try { lastMissingConfirmAt.put(target.trim(), System.currentTimeMillis()); } catch (Throwable ignored) {}
                }
                // Purpose label for the server: manual wins over mandatory, which wins over
                // confirm-missing.
                OnlineActivationClient.LicenseCheckResult result = checkWithRetry(
                        deviceId,
                        target,
                        userInitiated ? "periodic_guard_manual" : (mandatoryTarget ? "periodic_guard_mandatory" : "periodic_guard_confirm_missing")
                );
                if (result == null) {
                    // No answer (rate limited or network failure): skip this target.
                    continue;
                }
                // A blocked device gates at once and stops checking the remaining targets.
                if (result.blocked) return CheckOutcome.fail("Device Blocked", safe(result.message, "This device is blocked by Example Books support and cannot use the Reader."));
                // The server time is compared with the device clock before it is recorded through
                // TrustedTime.
                if (!TrustedTime.isDeviceClockAccurate(result.serverTimeMillis)) return CheckOutcome.fail("Incorrect Device Date or Time", "The device date or time is incorrect. Correct it in Android settings, then tap Check Activation Now again." + TrustedTime.describeClockDifference(result.serverTimeMillis));
                TrustedTime.recordServerTime(activity, result.serverTimeMillis);
                // Only mandatory checks reset the store's due time here.
                if (mandatoryTarget) {
                    try { licenseManager.markServerCheck(target, result.serverTimeMillis); } catch (Throwable ignored) {}
                }

                // State is compared in lower case. Revoked is tested before expired, and each
                // branch clears the other two flags, so a target carries one restriction at a
                // time.
                String state = result.currentState == null ? "" : result.currentState.trim().toLowerCase(Locale.US);
                if (result.revoked || "revoked".equals(state)) {
                    try { licenseManager.clearServerMissing(target); } catch (Throwable ignored) {}
                    try { licenseManager.clearServerExpired(target); } catch (Throwable ignored) {}
                    licenseManager.markRevoked(target);
                    continue;
                }
                if (result.expired || "expired".equals(state)) {
                    try { licenseManager.clearServerMissing(target); } catch (Throwable ignored) {}
                    try { licenseManager.clearRevoked(target); } catch (Throwable ignored) {}
                    licenseManager.markServerExpired(target, result.serverTimeMillis);
                    continue;
                }

                // No activation and no license code: the server no longer knows this target.
                if (!result.activationFound && (result.licenseCode == null || result.licenseCode.trim().length() == 0)) {
                    try { licenseManager.clearRevoked(target); } catch (Throwable ignored) {}
                    try { licenseManager.clearServerExpired(target); } catch (Throwable ignored) {}
                    licenseManager.markServerMissing(target, result.serverTimeMillis);
                    continue;
                }
                // Reaching here means the server still knows the target and reports it neither
                // revoked nor expired, so a local revoke flag is lifted.
                try { licenseManager.clearRevoked(target); } catch (Throwable ignored) {}

                // Refresh the local expiry from the server before syncing the license code.
                boolean hasServerExpiry = false;
                // A positive expiry on a non-expired result is applied before the code sync.
                // hasServerExpiry then lets the target reach the status step even when the code
                // sync does not report it active.
                if (result.expiresAtMs > 0L && !result.expired) {
                    hasServerExpiry = licenseManager.syncServerExpiry(target, result.expiresAtMs, result.serverTimeMillis);
                }
                if (result.licenseCode != null && result.licenseCode.trim().length() > 0) {
                    ActivationStatus activated = licenseManager.syncServerLicense(
                            target,
                            result.licenseCode,
                            result.serverTimeMillis,
                            mandatoryTarget,
                            result.licenseSource
                    );
                    // Example: the code sync returns inactive and no server expiry was applied, so
                    // the target gets no check time stamped.
                    if ((activated == null || !activated.active) && !hasServerExpiry) continue;
                    // Applied again after the code sync, so the server expiry is the last value
                    // written for the target.
                    if (result.expiresAtMs > 0L && !result.expired) {
                        hasServerExpiry = licenseManager.syncServerExpiry(target, result.expiresAtMs, result.serverTimeMillis);
                    }
                }
                // Only a target the store now reports active gets a time stamp. A mandatory check
                // records a full server check; the others record a live sync.
                ActivationStatus status = licenseManager.statusById(target);
                if (status != null && status.active) {
                    if (mandatoryTarget) licenseManager.markServerCheck(target, result.serverTimeMillis);
                    else licenseManager.markLiveServerSync(target, result.serverTimeMillis);
                }
            }
            // All targets are processed and their states sit in the store, so the guard itself
            // stays open.
            return CheckOutcome.ok();
        } catch (Throwable ex) {
            // Unexpected errors never lock the reader out; the next check retries.
            return CheckOutcome.ok();
        }
    }

    /**
     * Returns the first argument that is non-blank after trimming, trimmed, or an empty string;
     * null counts as blank.
     */
    private String firstNonEmpty(String a, String b) {
        String av = a == null ? "" : a.trim();
        if (av.length() > 0) return av;
        String bv = b == null ? "" : b.trim();
        return bv.length() > 0 ? bv : "";
    }


    /**
     * Calls the server's device-wide sync and applies its license list and then its restriction
     * list to the store. It returns fail only for a blocked device or a clock mismatch.
     * Unreachable, refused or badly processed syncs are noted through markDeviceSyncFailure, empty
     * unconfirmedTargets and return ok. Only a fully processed sync rebuilds unconfirmedTargets.
     */
    private CheckOutcome syncDeviceEntitlementsForLiveCheck() {
        OnlineActivationClient.DeviceSyncResult sync;
        try {
            sync = onlineClient.syncDeviceEntitlementsDetailed(licenseManager.getDeviceId(), "android-v2.7.273w");
        } catch (Throwable ex) {
            unconfirmedTargets.clear();
            try { licenseManager.markDeviceSyncFailure("sync-device unreachable: " + shortError(ex)); } catch (Throwable ignored) {}
            return CheckOutcome.ok();
        }
        try {
            if (sync == null) return CheckOutcome.ok();
            if (sync.blocked) {
                unconfirmedTargets.clear();
                try { licenseManager.markDeviceSyncFailure("Device blocked by the activation server."); } catch (Throwable ignored) {}
                return CheckOutcome.fail("Device Blocked", safe(sync.error, "This device is blocked by Example Books support and cannot use the Reader."));
            }
            if (!sync.ok) {
                // A refused sync is recorded but does not block; per-target checks still run.
                unconfirmedTargets.clear();
                try { licenseManager.markDeviceSyncFailure("sync-device refused: " + safe(sync.error, "unknown server error")); } catch (Throwable ignored) {}
                return CheckOutcome.ok();
            }
            // A server time of zero or less skips clock validation and recording.
            if (sync.serverTimeMillis > 0L) {
                if (!TrustedTime.isDeviceClockAccurate(sync.serverTimeMillis)) return CheckOutcome.fail("Incorrect Device Date or Time", "The device date or time is incorrect. Correct it in Android settings, then tap Check Activation Now again." + TrustedTime.describeClockDifference(sync.serverTimeMillis));
                TrustedTime.recordServerTime(activity, sync.serverTimeMillis);
            }

            if (sync.licenses != null) {
                for (OnlineActivationClient.LicenseItem item : sync.licenses) {
                    // Entries without a non-blank target id and license code are skipped.
                    if (item == null || item.targetId == null || item.targetId.trim().length() == 0 || item.licenseCode == null || item.licenseCode.trim().length() == 0) continue;
                    ActivationStatus activated;
                    // An item counts as a school-code license when its source says so or it
                    // carries a school code; those go through a separate store call with the
                    // item's title, expiry and code. Both branches pass false where the per-target
                    // path passes mandatoryTarget.
                    boolean schoolCodeLicense = (item.source != null && item.source.equalsIgnoreCase("schoolCode"))
                            || (item.schoolCode != null && item.schoolCode.trim().length() > 0);
                    if (schoolCodeLicense) {
                        activated = licenseManager.syncSchoolCodeLicenseFromServer(
                                item.targetId,
                                item.title,
                                item.licenseCode,
                                item.expiresAt,
                                item.schoolCode,
                                sync.serverTimeMillis,
                                false
                        );
                    } else {
                        activated = licenseManager.syncServerLicense(item.targetId, item.licenseCode, sync.serverTimeMillis, false, item.source);
                    }
                    if (activated != null && activated.active) {
                        // Active on the server: mark checked and clear local restriction flags
                        // for this target and every monitored variant of it.
                        try { licenseManager.markServerCheck(item.targetId, sync.serverTimeMillis); } catch (Throwable ignored) {}
                        try { licenseManager.markServerCheckForTargetFamily(item.targetId, sync.serverTimeMillis); } catch (Throwable ignored) {}
                        try { licenseManager.clearRevoked(item.targetId); } catch (Throwable ignored) {}
                        try { licenseManager.clearServerMissing(item.targetId); } catch (Throwable ignored) {}
                        try { licenseManager.clearServerExpired(item.targetId); } catch (Throwable ignored) {}
                        try { licenseManager.clearOnlineVerificationRequired(item.targetId); } catch (Throwable ignored) {}
                        try { monitoredTargets.add(item.targetId.trim()); } catch (Throwable ignored) {}
                        try {
                            // Monitored ids that sameLicenseTarget matches get the same check mark
                            // and cleared flags. For example, ABC-SB and ABC-WB both reduce to
                            // ABC.
                            for (String groupedTarget : new ArrayList<>(monitoredTargets)) {
                                if (!sameLicenseTarget(groupedTarget, item.targetId)) continue;
                                try { licenseManager.markServerCheck(groupedTarget, sync.serverTimeMillis); } catch (Throwable ignored) {}
                                try { licenseManager.clearRevoked(groupedTarget); } catch (Throwable ignored) {}
                                try { licenseManager.clearServerMissing(groupedTarget); } catch (Throwable ignored) {}
                                try { licenseManager.clearServerExpired(groupedTarget); } catch (Throwable ignored) {}
                                try { licenseManager.clearOnlineVerificationRequired(groupedTarget); } catch (Throwable ignored) {}
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            }

            // Restrictions are applied after licenses, so a revoke or expiry in the same response
            // wins over an activation applied above. The target id is preferred over the book id,
            // and statuses other than revoked or expired are ignored.
            if (sync.restrictions != null) {
                for (OnlineActivationClient.LicenseRestriction restriction : sync.restrictions) {
                    if (restriction == null) continue;
                    String status = restriction.status == null ? "" : restriction.status.trim().toLowerCase(Locale.US);
                    String target = firstNonEmpty(restriction.targetId, restriction.bookId);
                    if (target.length() == 0) continue;
                    if ("revoked".equals(status)) {
                        try { licenseManager.clearServerMissing(target); } catch (Throwable ignored) {}
                        try { licenseManager.clearServerExpired(target); } catch (Throwable ignored) {}
                        licenseManager.markRevoked(target);
                    } else if ("expired".equals(status)) {
                        try { licenseManager.clearServerMissing(target); } catch (Throwable ignored) {}
                        try { licenseManager.clearRevoked(target); } catch (Throwable ignored) {}
                        licenseManager.markServerExpired(target, sync.serverTimeMillis);
                    }
                }
            }
            // Success is recorded only after both lists are applied, and then the confirm-missing
            // set is rebuilt from this response.
            try { licenseManager.markDeviceSyncSuccess(sync.serverTimeMillis); } catch (Throwable ignored) {}
            collectTargetsNotCoveredByDeviceSync(sync);
            return CheckOutcome.ok();
        } catch (Throwable ex) {
            unconfirmedTargets.clear();
            try { licenseManager.markDeviceSyncFailure("sync-device processing error: " + shortError(ex)); } catch (Throwable ignored) {}
            return CheckOutcome.ok();
        }
    }

    /**
     * Rebuilds unconfirmedTargets. A monitored target qualifies when the store reports it active,
     * nothing in the sync's licenses or restrictions matches it under sameLicenseTarget, and its
     * last confirm-missing check is absent or at least five minutes old. Any error leaves the set
     * empty.
     */
    private void collectTargetsNotCoveredByDeviceSync(OnlineActivationClient.DeviceSyncResult sync) {
        try {
            unconfirmedTargets.clear();
            if (sync == null) return;
            // Restrictions contribute both their target id and their book id, so either one marks
            // a monitored target as covered.
            ArrayList<String> coveredTargets = new ArrayList<>();
            if (sync.licenses != null) for (OnlineActivationClient.LicenseItem item : sync.licenses) {
                if (item != null && item.targetId != null && item.targetId.trim().length() > 0) coveredTargets.add(item.targetId);
            }
            if (sync.restrictions != null) for (OnlineActivationClient.LicenseRestriction restriction : sync.restrictions) {
                if (restriction == null) continue;
                if (restriction.targetId != null && restriction.targetId.trim().length() > 0) coveredTargets.add(restriction.targetId);
                if (restriction.bookId != null && restriction.bookId.trim().length() > 0) coveredTargets.add(restriction.bookId);
            }
            refreshMonitoredTargets();
            for (String target : new ArrayList<>(monitoredTargets)) {
                if (target == null || target.trim().length() == 0) continue;
                boolean active = false;
                try { ActivationStatus status = licenseManager.statusById(target); active = status != null && status.active; } catch (Throwable ignored) {}
                if (!active) continue;
                boolean covered = false;
                for (String coveredTarget : coveredTargets) {
                    if (sameLicenseTarget(target, coveredTarget)) { covered = true; break; }
                }
                if (covered) continue;
                String key = target.trim();
                Long lastConfirmAt = lastMissingConfirmAt.get(key);
                long nowTick = System.currentTimeMillis();
                // Example: last confirm at 1,000,000 ms and now 1,250,000 ms gives 250,000, under
                // 300,000, so the target is not queued this time.
                if (lastConfirmAt == null || nowTick - lastConfirmAt >= CONFIRM_MISSING_THROTTLE_MS) unconfirmedTargets.add(key);
            }
        } catch (Throwable ignored) {
            unconfirmedTargets.clear();
        }
    }

    /**
     * Builds "SimpleName: message", cutting the message to 160 characters plus an ellipsis, or
     * returns just the class name when the message is blank. The text goes into the failure notes
     * passed to the store.
     */
    private String shortError(Throwable ex) {
        if (ex == null) return "unknown";
        try {
            String name = ex.getClass().getSimpleName();
            String msg = ex.getMessage();
            if (msg == null || msg.trim().length() == 0) return name;
            msg = msg.trim();
            if (msg.length() > 160) msg = msg.substring(0, 160) + "...";
            return name + ": " + msg;
        } catch (Throwable ignored) { return "unknown"; }
    }

    /**
     * Ids match when they are equal after trimming and upper-casing, or after one variant suffix
     * is stripped from each; a blank id never matches. Example: " abc-sb " and "ABC-WORKBOOK" both
     * reduce to ABC and match.
     */
    private boolean sameLicenseTarget(String a, String b) {
        String an = normalizeLicenseTarget(a);
        String bn = normalizeLicenseTarget(b);
        if (an.length() == 0 || bn.length() == 0) return false;
        if (an.equals(bn)) return true;
        return stripLicenseVariantSuffix(an).equals(stripLicenseVariantSuffix(bn));
    }

    private String normalizeLicenseTarget(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    /**
     * Removes at most one suffix, the first in list order that matches, and never strips a value
     * to empty, so "-SB" alone stays "-SB". Example: "ABC-SB-WB" becomes "ABC-SB".
     */
    private String stripLicenseVariantSuffix(String value) {
        String v = value == null ? "" : value.trim().toUpperCase(Locale.US);
        String[] suffixes = new String[] { "-SB", "-WB", "-TB", "-TG", "-BOOK", "-STUDENT", "-WORKBOOK" };
        for (String suffix : suffixes) {
            if (v.endsWith(suffix) && v.length() > suffix.length()) return v.substring(0, v.length() - suffix.length());
        }
        return v;
    }
    /**
     * Merges every target list the store reports into the monitored set. It then drops any target
     * with no stored license and no local revoked or server-missing flag, and saves the result.
     * Each list call is guarded on its own, so one failing list does not stop the others; an error
     * while pruning skips the save.
     */
    private void refreshMonitoredTargets() {
        try { monitoredTargets.addAll(licenseManager.listStoredLicenseTargets()); } catch (Throwable ignored) {}
        try { monitoredTargets.addAll(licenseManager.listActiveLicenseTargets()); } catch (Throwable ignored) {}
        try { monitoredTargets.addAll(licenseManager.listRevokedLicenseTargets()); } catch (Throwable ignored) {}
        try { monitoredTargets.addAll(licenseManager.listServerMissingLicenseTargets()); } catch (Throwable ignored) {}

        // Drop targets that have neither a stored license nor a local revoked/missing flag.
        try {
            Iterator<String> iterator = monitoredTargets.iterator();
            while (iterator.hasNext()) {
                String target = iterator.next();
                if (!licenseManager.hasStoredLicense(target) && !licenseManager.isLocallyRevoked(target) && !licenseManager.isLocallyServerMissing(target)) iterator.remove();
            }
            saveMonitoredTargets();
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the newline-joined list written by saveMonitoredTargets, adding trimmed non-blank
     * lines; a missing or blank entry leaves the set unchanged.
     */
    private void loadMonitoredTargets() {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("tallevel-activation-guard", Activity.MODE_PRIVATE);
            String stored = prefs.getString("targets", "");
            if (stored == null || stored.trim().length() == 0) return;
            for (String line : stored.split("\\n")) {
                String value = line == null ? "" : line.trim();
                if (value.length() > 0) monitoredTargets.add(value);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Joins targets with newlines in set order; apply() writes to disk in the background without
     * blocking the caller.
     */
    private void saveMonitoredTargets() {
        try {
            StringBuilder builder = new StringBuilder();
            for (String value : monitoredTargets) {
                if (builder.length() > 0) builder.append('\n');
                builder.append(value);
            }
            activity.getSharedPreferences("tallevel-activation-guard", Activity.MODE_PRIVATE)
                    .edit()
                    .putString("targets", builder.toString())
                    .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Makes up to two calls, pausing attempt × 900 ms (900 ms) after the first failure. It returns
     * null when rate limited (without retrying), when both attempts fail, when the guard is
     * stopped, or when the sleep is interrupted. shutdownNow in stop() causes that interrupt, and
     * the flag is restored here. Callers treat null as "skip this target". A null purpose falls
     * back to the mandatory label.
     */
    private OnlineActivationClient.LicenseCheckResult checkWithRetry(String deviceId, String targetId, String purpose) {
        for (int attempt = 1; attempt <= MAX_ATTEMPTS && !stopped; attempt++) {
            try { return onlineClient.checkLicense(deviceId, targetId, purpose == null ? "periodic_guard_mandatory" : purpose); }
            catch (OnlineActivationClient.RateLimitedException ex) { return null; }
            catch (Throwable ignored) {}
            if (attempt < MAX_ATTEMPTS) {
                try { Thread.sleep(attempt * 900L); } catch (InterruptedException interruptedException) { Thread.currentThread().interrupt(); return null; }
            }
        }
        return null;
    }


    /**
     * Stores the title and message, or defaults when they are blank, then broadcasts the gate
     * action. It relaunches the main activity with CLEAR_TOP and SINGLE_TOP, so an existing
     * instance comes to the front and receives the intent through its new-intent callback. The
     * dialog is also shown directly 160 ms later, since the flag is already set.
     */
    private void requireGate(String title, String message) {
        gateRequired = true;
        gateTitle = safe(title, "Activation Server Check Required");
        gateMessage = safe(message, "Please connect to the Internet and verify activation.");

        try {
            Intent next = new Intent(activity, MainActivity.class);
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            next.putExtra("tallevelActivationGate", true);
            next.putExtra(EXTRA_GATE_TITLE, gateTitle);
            next.putExtra(EXTRA_GATE_MESSAGE, gateMessage);
            Intent signal = new Intent(ACTION_ACTIVATION_GATE_REQUIRED);
            // setPackage limits delivery of the broadcast to receivers in this app.
            signal.setPackage(activity.getPackageName());
            signal.putExtra(EXTRA_GATE_TITLE, gateTitle);
            signal.putExtra(EXTRA_GATE_MESSAGE, gateMessage);
            try { activity.sendBroadcast(signal); } catch (Throwable ignored) {}
            activity.startActivity(next);
        } catch (Throwable ignored) {}
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() { showGate(); }
        }, 160L);
    }

    /**
     * Shows the dialog while the gate is required and the activity is not finishing, building it
     * once and refreshing its text on every call. The window is as wide as the screen minus 28 dp,
     * capped at 640 dp. Example: at 1080 px wide and density 3, min(1080 − 84, 1920) = 996 px. The
     * button then reflects whether a check is in flight.
     */
    private void showGate() {
        if (stopped || !gateRequired || activity.isFinishing()) return;
        if (gateDialog == null) gateDialog = buildGateDialog();
        updateGateText();
        try {
            if (!gateDialog.isShowing()) {
                gateDialog.show();
                Window window = gateDialog.getWindow();
                if (window != null) {
                    // A transparent window background lets the root's rounded drawable show its
                    // corners.
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(window.getAttributes());
                    params.width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(28), dp(640));
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.dimAmount = 0.72f;
                    window.setAttributes(params);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
        } catch (Throwable ignored) {}
        setCheckingUi(checkRunning, "");
    }

    /**
     * Builds the gate view in code: logo, title, message, a device-id row with a copy button, and
     * the check button. Title and message are found later through their view tags. The check
     * button is stored in gateButton, and tapping it starts a manual check. Back presses and
     * outside taps cannot close the dialog.
     */
    private Dialog buildGateDialog() {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(22), dp(24), dp(22));
        root.setBackground(round(Color.WHITE, 22, 0xFFD9E5F2, 1));

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.logo);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(logo, new LinearLayout.LayoutParams(dp(76), dp(76)));

        TextView title = label("Activation Server Check Required", 22, 0xFF123D73, true, Gravity.CENTER);
        title.setTag("gateTitle");
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT values.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.setMargins(0, dp(8), 0, dp(8));
        root.addView(title, titleParams);

        TextView message = label("", 15, 0xFF405B78, false, Gravity.CENTER);
        message.setTag("gateMessage");
        message.setLineSpacing(0f, 1.15f);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(-1, -2);
        messageParams.setMargins(0, 0, 0, dp(15));
        root.addView(message, messageParams);

        String deviceId;
        // A failing store call shows a placeholder id instead of aborting the dialog.
        try { deviceId = licenseManager.getDeviceId(); } catch (Throwable ignored) { deviceId = "unavailable"; }
        LinearLayout deviceRow = new LinearLayout(activity);
        deviceRow.setOrientation(LinearLayout.HORIZONTAL);
        deviceRow.setGravity(Gravity.CENTER_VERTICAL);
        deviceRow.setPadding(dp(12), dp(10), dp(12), dp(10));
        deviceRow.setBackground(round(0xFFEEF5FF, 12, 0xFFBDD1EA, 1));
        TextView idText = label("Device ID: " + deviceId, 14, 0xFF123D73, true, Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the id text whatever room the fixed 82 dp button leaves.
        deviceRow.addView(idText, new LinearLayout.LayoutParams(0, -2, 1f));
        Button copyButton = new Button(activity);
        copyButton.setText("Copy");
        copyButton.setAllCaps(false);
        copyButton.setTextColor(Color.WHITE);
        copyButton.setTextSize(13f);
        copyButton.setBackground(round(0xFF1558A5, 8, 0xFF1558A5, 0));
        // A final copy so the click listener can read the id.
        final String finalDeviceId = deviceId;
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("Device ID", finalDeviceId));
                    Toast.makeText(activity, "Device ID copied", Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {}
            }
        });
        deviceRow.addView(copyButton, new LinearLayout.LayoutParams(dp(82), dp(42)));
        LinearLayout.LayoutParams deviceParams = new LinearLayout.LayoutParams(-1, -2);
        deviceParams.setMargins(0, 0, 0, dp(15));
        root.addView(deviceRow, deviceParams);

        gateButton = new Button(activity);
        gateButton.setText("Check Activation Now");
        gateButton.setTextColor(Color.WHITE);
        gateButton.setTextSize(16f);
        gateButton.setAllCaps(false);
        gateButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        gateButton.setBackground(round(0xFF1558A5, 10, 0xFF1558A5, 0));
        gateButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { runCheck(true); }
        });
        root.addView(gateButton, new LinearLayout.LayoutParams(-1, dp(52)));
        dialog.setContentView(root);
        return dialog;
    }

    /**
     * Writes the current title and message into the tagged views under the dialog content; it does
     * nothing before the dialog exists.
     */
    private void updateGateText() {
        if (gateDialog == null) return;
        View root = gateDialog.findViewById(android.R.id.content);
        if (root == null) return;
        TextView title = findTaggedText(root, "gateTitle");
        TextView message = findTaggedText(root, "gateMessage");
        if (title != null) title.setText(gateTitle);
        if (message != null) message.setText(gateMessage);
    }

    /**
     * Depth-first search that returns the first TextView carrying the tag, in child order, or
     * null.
     */
    private TextView findTaggedText(View view, String tag) {
        if (view == null) return null;
        if (tag.equals(view.getTag()) && view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTaggedText(group.getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Disables the button and dims it to 72% while a check runs, and restores it afterwards; null
     * views are skipped, so calls before the dialog exists do nothing.
     */
    private void setCheckingUi(boolean running, String status) {
        if (gateButton != null) {
            gateButton.setEnabled(!running);
            gateButton.setText(running ? "Checking Activation..." : "Check Activation Now");
            gateButton.setAlpha(running ? 0.72f : 1f);
        }
        if (gateStatus != null) gateStatus.setText(status == null ? "" : status);
    }

    /**
     * Clears the dialog and view references, so the next showGate builds a fresh dialog, reading
     * the device id again.
     */
    private void dismissGate() {
        try { if (gateDialog != null && gateDialog.isShowing()) gateDialog.dismiss(); } catch (Throwable ignored) {}
        gateDialog = null;
        gateButton = null;
        gateStatus = null;
    }

    /**
     * True when the process importance is visible or more important (numerically lower), and also
     * when the lookup throws; false only when the lookup succeeds with a lower importance.
     */
    private boolean isAppProcessVisible() {
        boolean visible = true;
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) return true;
            visible = false;
        } catch (Throwable ignored) {}
        return visible;
    }

    /**
     * Plain TextView factory with a size in sp, a color, a gravity and optional bold type.
     */
    private TextView label(String text, int sp, int color, boolean bold, int gravity) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(sp);
        textView.setTextColor(color);
        textView.setGravity(gravity);
        if (bold) textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return textView;
    }

    /**
     * Rounded rectangle with a radius in dp; a stroke is drawn only for a positive width, so 0
     * gives a borderless fill.
     */
    private GradientDrawable round(int color, int radiusDp, int strokeColor, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) drawable.setStroke(dp(strokeDp), strokeColor);
        return drawable;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 24 dp at density 2.75 is 66.0, plus
     * 0.5 gives 66.5, which truncates to 66.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or blank.
     */
    private String safe(String value, String fallback) {
        return value == null || value.trim().length() == 0 ? fallback : value.trim();
    }

    /**
     * Result handed from the worker to the main thread; title and message are read only when ok is
     * false, and ok() leaves them empty.
     */
    private static final class CheckOutcome {
        final boolean ok;
        final String title;
        final String message;

        private CheckOutcome(boolean ok, String title, String message) {
            this.ok = ok;
            this.title = title;
            this.message = message;
        }

        static CheckOutcome ok() { return new CheckOutcome(true, "", ""); }
        static CheckOutcome fail(String title, String message) { return new CheckOutcome(false, title, message); }
    }
}
