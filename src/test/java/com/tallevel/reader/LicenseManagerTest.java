/*
 * Robolectric tests of LicenseManager's activation and status reasons, and of TrustedTime's clock
 * rules. The first feeds three codes to activate and expects each to come back inactive with
 * reason "invalid", with nothing stored. The second marks the candidate targets one by one and
 * expects the reported reason to move up to the more serious state. The third moves the trusted
 * time ahead of the device clock and back, checking rollback detection, clock accuracy and the
 * difference text.
 */
package com.tallevel.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyActivationCodeIsRefused() throws Exception {
        LicenseManager licenses = new LicenseManager(context);
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        // Has the "PP5." prefix and two base64url parts, so it is refused for its content, not for
        // its shape.
        String wellFormed = "PP5." + Base64.encodeToString(new byte[40], flags) + "." + Base64.encodeToString(new byte[64], flags);
        for (String code : new String[] {"not-a-code", wellFormed, ""}) {
            ActivationStatus status = licenses.activate("MATH7-SB", code);
            assertFalse(code, status.active);
            assertEquals(code, "invalid", status.reason);
        }
        assertFalse(licenses.hasStoredLicense("MATH7-SB"));
        assertTrue(licenses.listStoredLicenseTargets().isEmpty());
    }

    @Test
    public void statusReturnsTheWeightiestReasonAcrossTargets() {
        LicenseManager licenses = new LicenseManager(context);
        BookInfo book = new BookInfo();
        book.bookId = "MATH7-SB";
        book.entitlementId = "MATH7-2026";
        // The test expects the book id, then the entitlement id, then "MATH7", in that order.
        assertEquals("[MATH7-SB, MATH7-2026, MATH7]", licenses.licenseTargetCandidates(book).toString());
        assertEquals("notActivated", licenses.status(book).reason);

        // Each mark is on a different target, and the status follows the weightiest of them:
        // revoked over expired over serverMissing over notActivated.
        licenses.markServerMissing("MATH7-SB", 0L);
        assertEquals("serverMissing", licenses.status(book).reason);
        licenses.markServerExpired("MATH7", 0L);
        assertEquals("expired", licenses.status(book).reason);
        licenses.markRevoked("MATH7-2026");
        ActivationStatus status = licenses.status(book);
        assertFalse(status.active);
        assertEquals("revoked", status.reason);
    }

    @Test
    public void trustedTimeFollowsTheServerAndCatchesAClockBehindIt() {
        long device = System.currentTimeMillis();
        long serverAhead = device + 24L * 3600_000L;
        // Holds only while the stored trusted time is not more than 15 minutes ahead of the device
        // clock.
        assertFalse(TrustedTime.isRollbackDetected(context));
        assertTrue(TrustedTime.isDeviceClockAccurate(device));

        // The device clock standing a day behind trusted server time is a rolled-back clock.
        TrustedTime.recordServerTime(context, serverAhead);
        // The device clock plus 15 minutes of tolerance is still about 23 h 45 min short of the
        // trusted time, so this counts as a rollback.
        assertTrue(TrustedTime.isRollbackDetected(context));
        assertTrue(TrustedTime.now(context) >= serverAhead);
        assertFalse(TrustedTime.isDeviceClockAccurate(serverAhead));
        String difference = TrustedTime.describeClockDifference(serverAhead);
        // The difference is just under one day, about 1439 minutes, so the text reads "23 hour(s)
        // 59 minute(s)" or "1 day(s)" and ends "behind the server time."
        assertTrue(difference, difference.startsWith("\n\n") && difference.endsWith("behind the server time."));

        // The server's time of now clears a trusted time days ahead, once the clock is set right.
        TrustedTime.recordServerTime(context, System.currentTimeMillis());
        assertFalse(TrustedTime.isRollbackDetected(context));
        // recordServerTime accepts a lower time, so now() drops back to the current clock.
        assertTrue(TrustedTime.now(context) < serverAhead);

        // A clock slow by less than the accuracy tolerance is accepted, and is no rollback either.
        long serverSlightlyAhead = System.currentTimeMillis() + TrustedTime.CLOCK_ACCURACY_TOLERANCE_MS - 60_000L;
        assertTrue(TrustedTime.isDeviceClockAccurate(serverSlightlyAhead));
        TrustedTime.recordServerTime(context, serverSlightlyAhead);
        assertFalse(TrustedTime.isRollbackDetected(context));
    }
}
