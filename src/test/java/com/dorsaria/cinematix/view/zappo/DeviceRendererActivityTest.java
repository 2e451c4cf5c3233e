/*
 * Robolectric checks of DeviceRendererActivity, the TV picker that is opened with a Movie extra.
 * One test starts only the key directory and captures System.out to find the refusal message,
 * while the renderer list stays empty. The other starts BehindKeyCheck with a throwaway Activity
 * and two DlnaTv instances. It checks that both names are listed and that a tap starts
 * TVMediaActivity with the tapped TV's id and the same movie. Fake TVs are kept in tvs so that
 * tearDown can stop them.
 */
package com.dorsaria.cinematix.view.zappo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaria.cinematix.Portal;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.model.Movie;
import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.ZappoTVRenderer;
import com.dortelix.sdk.dlna.BehindKeyCheck;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.DlnaTv;

@RunWith(RobolectricTestRunner.class)
public class DeviceRendererActivityTest {

    /**
     * Every DlnaTv a test starts, so that tearDown stops each one even when an assertion fails.
     */
    private final List<DlnaTv> tvs = new ArrayList<DlnaTv>();

    @After
    public void tearDown() {
        for (DlnaTv tv : tvs) tv.stop();
        // Also stops BehindKeyCheck so the next test begins without its state.
        BehindKeyCheck.stop();
    }

    private DeviceRendererActivity open() {
        Movie movie = new Movie();
        // An id that the last assertion can recognise in the forwarded intent.
        movie.movieId = "m7";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceRendererActivity.class)
                .putExtra(DeviceRendererActivity.MOVIE_EXTRA, movie);
        return Robolectric.buildActivity(DeviceRendererActivity.class, intent).setup().get();
    }

    /** S1 on the phone: the directory refuses the key, the list stays empty, nothing crashes. */
    @Test
    public void theKeyIsRefusedAndTheListStaysEmpty() throws Exception {
        // The directory is started alone, without BehindKeyCheck.start, and the controller is
        // closed before the screen is built.
        BehindKeyCheck.startDirectory();
        ZappoTVController.close();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output goes to a buffer with autoflush on, so the refusal message can be matched while
        // the test is still running.
        System.setOut(new PrintStream(out, true));
        try {
            DeviceRendererActivity activity = open();
            // (?s) lets . span line breaks, so the message may sit anywhere in everything printed
            // so far; \w+ accepts any one word before "key".
            Portal.await(() -> out.toString().matches("(?s).*Invalid \\w+ key supplied\\..*"));
            assertEquals(0, ((ListView) activity.findViewById(R.id.renderer_list)).getAdapter().getCount());
        } finally {
            // Restored in finally so that a failed wait does not leave System.out pointing at the
            // buffer.
            System.setOut(stdout);
        }
    }

    /** A12 behind the key check: the list shows both TVs; a tap opens the TV screen for that TV with the movie. */
    @Test
    public void listsTheTvsAndATapOpensTheTvScreen() throws Exception {
        BehindKeyCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
        tvs.add(new DlnaTv("Living Room", "Lumen DMR-100", "5e1f0000-0000-4000-8000-000000000001").start(0));
        tvs.add(new DlnaTv("Bedroom", "Kestrel K55", "5e1f0000-0000-4000-8000-000000000002").start(0));
        DeviceRendererActivity activity = open();
        final ListView list = (ListView) activity.findViewById(R.id.renderer_list);
        // Both TVs must be discovered before any rows are read.
        Portal.await(() -> list.getAdapter().getCount() == 2);

        Set<String> shown = new HashSet<String>();
        int bedroom = 0;
        // Discovery order is not fixed, so the names are gathered into a set and the Bedroom row's
        // index is found by friendly name.
        for (int i = 0; i < 2; i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.renderer_name)).getText().toString());
            if (((ZappoTVRenderer) list.getAdapter().getItem(i)).getFriendlyName().equals("Bedroom")) bedroom = i;
        }
        assertEquals(new HashSet<String>(Arrays.asList("Living Room", "Bedroom")), shown);

        list.performItemClick(null, bedroom, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TVMediaActivity.class.getName(), started.getComponent().getClassName());
        // The forwarded id is the UDN given to the Bedroom DlnaTv, exactly as written there.
        assertEquals("5e1f0000-0000-4000-8000-000000000002", started.getStringExtra(TVMediaActivity.SELECTED_DEVICE_ID));
        // The movie extra passes through unchanged, shown by its id "m7".
        assertEquals("m7", ((Movie) started.getSerializableExtra(DeviceRendererActivity.MOVIE_EXTRA)).movieId);
    }
}
