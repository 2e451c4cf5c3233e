package com.dortelix.sdk.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorsaria.cinematix.Portal;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.ZappoTVListener;
import com.dortelix.sdk.ZappoTVRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.DlnaTv;

/** S2: behind the key check, the service finds the stand-in TVs by SSDP and the app side lists them. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private final List<DlnaTv> tvs = new ArrayList<DlnaTv>();

    @After
    public void tearDown() {
        for (DlnaTv tv : tvs) tv.stop();
        BehindKeyCheck.stop();
    }

    @Test
    public void bothTvsAreFoundListedAndAGoneTvLeaves() throws Exception {
        BehindKeyCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
        final AtomicInteger updates = new AtomicInteger();
        ZappoTVController.registerListener(new ZappoTVListener() {
            @Override
            public void onRendererListUpdate() {
                updates.incrementAndGet();
            }
        });
        tvs.add(new DlnaTv("Living Room", "Lumen DMR-100", "0a1b2c3d-0000-4000-8000-000000000001").start(0));
        DlnaTv bedroom = new DlnaTv("Bedroom", "Kestrel K55", "0a1b2c3d-0000-4000-8000-000000000002").start(0);
        ZappoTVController.searchForDevices();
        Portal.await(() -> ZappoTVController.getDiscoveredRenderers().size() == 2);

        assertTrue(updates.get() > 0);
        ZappoTVRenderer living = ZappoTVController.getRendererByUUID("0a1b2c3d-0000-4000-8000-000000000001");
        assertEquals("Living Room", living.getFriendlyName());
        assertEquals("Bedroom", ZappoTVController.getRendererByUUID("0a1b2c3d-0000-4000-8000-000000000002").getFriendlyName());

        bedroom.stop();
        Portal.await(() -> ZappoTVController.getDiscoveredRenderers().size() == 1);
        assertEquals("Living Room", ZappoTVController.getDiscoveredRenderers().get(0).getFriendlyName());
    }
}
