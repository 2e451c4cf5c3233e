/*
 * Checks the recently watched screen opened from the launcher's menu. With none stored it shows
 * the empty message and hides Clear. With two stored, Clear asks first, then empties both the list
 * and the store, and the snackbar's undo puts the same items back in order. A tapped item opens
 * the detail screen.
 */
package com.dorsaria.cinematix.view.recently;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.db.MovieDataSource;
import com.dorsaria.cinematix.main.MainActivity;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.view.videoDetail.VideoDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecentlyViewActivityTest {

    /**
     * The same store the activity reads, used to seed and check watched movies.
     */
    private final MovieDataSource movies = new MovieDataSource();

    @Test
    public void withNoWatchedVideoTheMessageShowsAndClearIsHidden() {
        // No movie has been flagged as watched in this test, so the empty state shows.
        RecentlyViewActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noMovieMessageBox).getVisibility());
        assertFalse(((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.action_clear).isVisible());
    }

    @Test
    public void clearAsksEmptiesTheListAndUndoBringsTheSameItemsBack() {
        watched("101", "The Long Harbour");
        watched("201", "Open Mic Night");
        RecentlyViewActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        assertEquals(2, list.getCount());

        // Clicking Clear only opens a dialog: the store still holds both movies until the positive
        // button.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_clear));
        assertEquals(2, movies.getWatchedMovies().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the posted clearing work run before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
        assertEquals(0, movies.getWatchedMovies().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noMovieMessageBox).getVisibility());

        // Undo puts the items back in the list and in the store, with "Open Mic Night" again at
        // position 1.
        activity.findViewById(R.id.snackbar_action).performClick();
        assertEquals(2, list.getCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Open Mic Night", ((Movie) list.getItemAtPosition(1)).title);
        assertEquals(2, movies.getWatchedMovies().size());

        // No row view is needed. Position 1 opens 201.
        list.performItemClick(null, 1, 1);
        Movie opened = (Movie) shadowOf(activity).getNextStartedActivity().getSerializableExtra(VideoDetailActivity.MOVIE_EXTRA);
        assertEquals("201", opened.movieId);
    }

    /**
     * The movie is saved first, then its recentlyWatched flag is stored by a separate update.
     */
    private void watched(String id, String title) {
        Movie movie = new Movie();
        movie.movieId = id;
        movie.title = title;
        movies.saveSearchedMovie(movie);
        movie.recentlyWatched = true;
        movies.updateMovieRecentlyWatched(movie);
    }

    /** From the launcher's menu, as a user opens it. */
    private static RecentlyViewActivity open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_recently));
        return Robolectric.buildActivity(RecentlyViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }
}
