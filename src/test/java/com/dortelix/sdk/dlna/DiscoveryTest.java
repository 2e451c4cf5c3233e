/*
 * Runs discovery end to end under Robolectric. It first checks that initialize with a null
 * registration method leaves ZappoTVController2 unbuilt, then starts the service through
 * BehindKeyCheck, registers a listener and starts two DlnaTv instances. It then waits until both
 * are listed and checks that searchForDevices puts an M-SEARCH on the SSDP group. Stopping one TV
 * must leave only the other in the list, and stopping the service must leave no receiver
 * registered.
 */
package com.dortelix.sdk.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorsaria.cinematix.Portal;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.ZappoTVListener;
import com.dortelix.sdk.ZappoTVRenderer;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.DlnaTv;

/**
 * S2: behind the key check, the service finds the stand-in TVs by SSDP and the app side lists them;
 * searchForDevices searches again; a TV that says byebye leaves the list. Initialize without a
 * registration method builds nothing; stopping the service leaves no receiver registered.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /**
     * Every TV added here is stopped in tearDown, whatever the test's outcome.
     */
    private final List<DlnaTv> tvs = new ArrayList<DlnaTv>();
    /**
     * Counts onRendererListUpdate calls and is read on the test thread after Portal.await; an
     * AtomicInteger keeps the count visible across threads.
     */
    private final AtomicInteger updates = new AtomicInteger();
    /** A field: the SDK holds its listeners weakly. */
    private final ZappoTVListener listener = new ZappoTVListener() {
        @Override
        public void onRendererListUpdate() {
            updates.incrementAndGet();
        }
    };

    @After
    public void tearDown() {
        // TVs are stopped before the service, so the service is still running while they leave.
        for (DlnaTv tv : tvs) tv.stop();
        BehindKeyCheck.stop();
    }

    @Test
    public void bothTvsAreFoundListedAndAGoneTvLeaves() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Close first, so the null check below judges what this initialize call builds rather than
        // a controller kept from an earlier test.
        ZappoTVController.close();
        // With a null registration method initialize may throw NullPointerException; the test only
        // cares that no instance was built.
        try {
            ZappoTVController.initialize(activity, "TEST_KEY", null, null);
        } catch (NullPointerException refused) {
        }
        assertNull(ZappoTVController2.getInstance()); // no method: nothing built
        BehindKeyCheck.start(activity);
        // The listener is registered before the TVs start, so updates caused by their first
        // announcements are counted.
        ZappoTVController.registerListener(listener);
        tvs.add(new DlnaTv("Living Room", "Lumen DMR-100", "0a1b2c3d-0000-4000-8000-000000000001").start(0));
        DlnaTv bedroom = new DlnaTv("Bedroom", "Kestrel K55", "0a1b2c3d-0000-4000-8000-000000000002").start(0);
        // Polls until exactly two renderers are listed.
        Portal.await(() -> ZappoTVController.getDiscoveredRenderers().size() == 2);

        assertTrue(updates.get() > 0);
        ZappoTVRenderer living = ZappoTVController.getRendererByUUID("0a1b2c3d-0000-4000-8000-000000000001");
        assertEquals("Living Room", living.getFriendlyName());
        assertEquals("Bedroom", ZappoTVController.getRendererByUUID("0a1b2c3d-0000-4000-8000-000000000002").getFriendlyName());

        MulticastSocket ssdp = new MulticastSocket(new InetSocketAddress("239.255.255.250", 1900));
        ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
        ssdp.setSoTimeout(5000);
        ZappoTVController.searchForDevices();
        // Runs the main-looper work that searchForDevices posted.
        shadowOf(Looper.getMainLooper()).idle();
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        // Skips other traffic on the group, such as the TVs' own announcements, until a datagram
        // begins with M-SEARCH. ISO-8859-1 maps each byte to one character, so the prefix test
        // never fails on decoding.
        do {
            ssdp.receive(packet);
        } while (!new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1").startsWith("M-SEARCH"));
        ssdp.close();

        // The stopped TV says byebye, and the list must drop to the living room alone.
        bedroom.stop();
        Portal.await(() -> ZappoTVController.getDiscoveredRenderers().size() == 1);
        assertEquals("Living Room", ZappoTVController.getDiscoveredRenderers().get(0).getFriendlyName());

        BehindKeyCheck.stop(); // the service's discovery listens for network changes no more
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
