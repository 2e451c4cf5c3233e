/*
 * Checks search from the launcher's menu: a keyword search lists portal results, and a tapped
 * result is stored and opens the detail screen with the stored flags. It also checks that a
 * recycled result row clears an earlier rating.
 */
package com.dorsaria.cinematix.view.searchView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.dorsaria.cinematix.Portal;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.db.MovieDataSource;
import com.dorsaria.cinematix.main.MainActivity;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.view.videoDetail.VideoDetailActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private final MovieDataSource movies = new MovieDataSource();

    @BeforeClass
    public static void portal() {
        Portal.start();
    }

    /** A tapped result is stored and opens as stored, with the flags it had. */
    @Test
    public void keywordsFindVideosAndATapStoresTheVideoAndOpensIt() throws Exception {
        // 102 is stored with its favourite flag before searching, so the opened copy can be
        // checked for it.
        Movie listed = new Movie();
        listed.movieId = "102";
        listed.title = "Cold Case Files";
        listed.isFavorites = true;
        movies.saveSearchedMovie(listed);
        movies.updateMovieFavorites(listed);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_search));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        ((EditText) activity.findViewById(R.id.search_text)).setText("cold case");
        activity.findViewById(R.id.search_button).performClick();
        final ListView results = (ListView) activity.findViewById(R.id.list_view);
        // Portal.await is given the condition that all three results for "cold case" have arrived.
        Portal.await(() -> results.getCount() == 3);

        // Result 1 is 103. Tapping it stores it under the title from the result.
        results.performItemClick(null, 1, 1);
        assertEquals("103", opened(activity).movieId);
        assertEquals("Cold Case Files: Pilot", movies.findExistingMovie("103").title);
        // Result 0 is 102, which opens with the favourite flag stored earlier.
        results.performItemClick(null, 0, 0);
        assertTrue(opened(activity).isFavorites);

        // A row recycled for a movie without a rating shows none, not the last movie's.
        Movie rated = new Movie();
        rated.startRating = "3";
        // Two rows: the first rated "3", the second with no rating.
        SearchVideoAdapter rows = new SearchVideoAdapter(activity, R.layout.item_search_video, new ArrayList<>(Arrays.asList(rated, new Movie())));
        // Row 0's view is passed as the convertView for row 1, as a ListView reuses rows. The
        // rating must come back as 0, and the delta of 0 requires exactly 0.
        View row = rows.getView(1, rows.getView(0, null, results), results);
        assertEquals(0, ((RatingBar) row.findViewById(R.id.star_rating)).getRating(), 0);
    }

    /**
     * Reads the movie put into the next started detail intent.
     */
    private static Movie opened(SearchActivity activity) {
        return (Movie) shadowOf(activity).getNextStartedActivity().getSerializableExtra(VideoDetailActivity.MOVIE_EXTRA);
    }
}
