/*
 * Checks AutoplayButton's click cycle against the playlist length, and the toast on a mode change.
 * The helper sets a length, clicks count times and records the state after each click. The
 * button's state carries over between calls, so each sequence starts where the last one ended. Per
 * the assertions, one item cycles between LOOP_1 and OFF, two add LOOP_PLAYLIST, and five add
 * SHUFFLE after LOOP_PLAYLIST.
 */
package com.dortelix.sdk.ui;

import static com.dortelix.sdk.dlna.BRecv.LoopMode.LOOP_1;
import static com.dortelix.sdk.dlna.BRecv.LoopMode.LOOP_PLAYLIST;
import static com.dortelix.sdk.dlna.BRecv.LoopMode.OFF;
import static com.dortelix.sdk.dlna.BRecv.LoopMode.SHUFFLE;
import static org.junit.Assert.assertEquals;

import com.dortelix.sdk.dlna.BRecv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoopButtonTest {

    @Test
    public void clicksCycleThroughTheModesThePlaylistLengthAllowsAndAChangeIsToldOnce() {
        AutoplayButton button = new AutoplayButton(RuntimeEnvironment.getApplication(), null);
        // Starting from LOOP_1, five items give SHUFFLE first, then OFF, LOOP_1 and LOOP_PLAYLIST.
        assertEquals(Arrays.asList(LOOP_1, OFF, LOOP_1), clicks(button, 1, 3));
        assertEquals(Arrays.asList(OFF, LOOP_1, LOOP_PLAYLIST), clicks(button, 2, 3));
        assertEquals(Arrays.asList(SHUFFLE, OFF, LOOP_1, LOOP_PLAYLIST), clicks(button, 5, 4));

        button.setStateAndShowToast(SHUFFLE);
        assertEquals("Shuffle", ShadowToast.getTextOfLatestToast());
        // Setting the mode it already holds shows no second toast.
        button.setStateAndShowToast(SHUFFLE);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private static List<BRecv.LoopMode> clicks(AutoplayButton button, int playlistLength, int count) {
        button.setPlaylistLength(playlistLength);
        List<BRecv.LoopMode> modes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            button.performClick();
            modes.add(button.getState());
        }
        return modes;
    }
}
