/*
 * Checks how the activation client reads server answers. Against the sample stub host, a device
 * sync and a licence check both come back refused, with no licences, no code and a server time no
 * older than the start of the test. A separate local HttpServer answering 429 on the default stub
 * port must make a licence check throw RateLimitedException.
 */
package com.tallevel.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.tallevel.stubs.StubHost;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineActivationClientTest {

    @Test
    public void activationServerRefuses() throws Exception {
        OnlineActivationClient client = new OnlineActivationClient(RuntimeEnvironment.getApplication());
        String deviceId = new LicenseManager(RuntimeEnvironment.getApplication()).getDeviceId();
        StubHost host = StubHost.startSample();
        try {
            long before = System.currentTimeMillis();
            OnlineActivationClient.DeviceSyncResult sync = client.syncDeviceEntitlementsDetailed(deviceId, "android-v" + BuildConfig.VERSION_NAME);
            assertFalse(sync.ok);
            assertEquals(StubHost.REFUSAL, sync.error);
            // The server time must be at least the test's start time, so the value comes from the
            // answer and is not left at zero.
            assertTrue(sync.serverTimeMillis >= before);
            assertTrue(sync.licenses.isEmpty());

            OnlineActivationClient.LicenseCheckResult check = client.checkLicense(deviceId, "MATH7-SB", "periodic_guard_manual");
            assertFalse(check.activationFound);
            assertEquals("", check.licenseCode);
            assertTrue(check.serverTimeMillis >= before);
        } finally {
            host.stop();
        }
    }

    @Test
    public void rateLimitedAnswerThrows() throws Exception {
        // Bound to the stub host's default port, so the client reaches this server; every request
        // gets 429 and -1 sends no body.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", StubHost.DEFAULT_PORT), 4);
        busy.createContext("/", ex -> { ex.sendResponseHeaders(429, -1); ex.close(); });
        busy.start();
        try {
            new OnlineActivationClient(RuntimeEnvironment.getApplication()).checkLicense("PP-TEST", "MATH7-SB", "periodic_guard_manual");
            fail("429 did not throw");
        } catch (OnlineActivationClient.RateLimitedException expected) {
        } finally {
            // stop(0) frees the port at once for the tests that follow.
            busy.stop(0);
        }
    }
}
