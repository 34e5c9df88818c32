/*
 * Lists the notices served for a device id, dismisses one, then stops the host and lists again.
 * The second list must come from a local cache that also kept the dismissal, so one notice remains
 * and it is the maintenance one.
 */
package com.tallevel.reader;

import static org.junit.Assert.assertEquals;

import com.tallevel.stubs.StubHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticeManagerTest {

    @Test
    public void noticesAreListedDismissedAndCached() throws Exception {
        NoticeManager notices = new NoticeManager(RuntimeEnvironment.getApplication());
        StubHost host = StubHost.startSample();
        try {
            List<NoticeManager.Notice> all = notices.list("PP-TEST");
            assertEquals(2, all.size());
            assertEquals("welcome-2026", all.get(0).key);
            assertEquals("maintenance-dec", all.get(1).key);
            notices.dismiss("welcome-2026");
            assertEquals(1, notices.list("PP-TEST").size());
        } finally {
            host.stop();
        }
        // The host is stopped here, so this list can only come from what the earlier calls cached.
        List<NoticeManager.Notice> cached = notices.list("PP-TEST");
        assertEquals(1, cached.size());
        assertEquals("Maintenance", cached.get(0).title);
    }
}
