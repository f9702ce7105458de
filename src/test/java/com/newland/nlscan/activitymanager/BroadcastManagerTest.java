/*
 * After the services start, BroadcastManager recognises the scanner's own fill-data and
 * emulate-key actions as its broadcasts and rejects a system action such as boot completed.
 */
package com.newland.nlscan.activitymanager;

import android.content.Intent;

import com.newland.nlscan.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BroadcastManagerTest {

    @Test
    public void scannerServiceTellsItsOwnBroadcasts() throws Exception {
        // The services are started first so the singleton is queried after a full start.
        Start.services(RuntimeEnvironment.getApplication());
        BroadcastManager manager = BroadcastManager.getInstance();
        assertTrue(manager.isNLSBroadcast("com.nlscan.intent.action.ACTION_SEND_FILL_DATA"));
        assertTrue(manager.isNLSBroadcast("com.nlscan.intent.action.ACTION_SEND_EMULATE_KEY"));
        assertFalse(manager.isNLSBroadcast(Intent.ACTION_BOOT_COMPLETED));
    }
}
