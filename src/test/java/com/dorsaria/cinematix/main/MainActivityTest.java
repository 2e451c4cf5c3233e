/*
 * Checks that the launcher screen lists the genres served by the portal, in the order the list
 * shows them.
 */
package com.dorsaria.cinematix.main;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.dorsaria.cinematix.Portal;
import com.dorsaria.cinematix.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The portal is started once for the whole class, before the activity sends its first request.
     */
    @BeforeClass
    public static void portal() {
        Portal.start();
    }

    @Test
    public void listsThePortalsGenresInSortOrder() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        // The items are read only after Portal.await is given the condition that all three rows
        // have arrived.
        Portal.await(() -> list.getAdapter().getCount() == 3);
        assertEquals("Comedy", list.getAdapter().getItem(0));
        assertEquals("Drama", list.getAdapter().getItem(1));
        assertEquals("Documentary", list.getAdapter().getItem(2));
    }
}
