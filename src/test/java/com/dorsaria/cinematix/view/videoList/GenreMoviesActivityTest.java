/*
 * Robolectric checks of the genre screen. The test taps the second genre in MainActivity's list
 * and builds GenreMoviesActivity from the intent that tap starts. It then reads the tabs, the grid
 * in each pager fragment and the detail intent that a grid tap starts. It ends by driving
 * VideoListAdapter directly to check how a recycled row shows a missing rating. Each wait for
 * loaded data goes through Portal.await.
 */
package com.dorsaria.cinematix.view.videoList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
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
public class GenreMoviesActivityTest {

    @BeforeClass
    public static void portal() {
        // Runs once for the whole class, before MainActivity is first built.
        Portal.start();
    }

    @Test
    public void aGenreShowsFeaturedItemsAndItsSubGenresAndATapOpensTheVideo() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        final ListView genres = (ListView) main.findViewById(R.id.list_view);
        // The list is filled after setup, so the click waits until all three genres are there.
        Portal.await(() -> genres.getAdapter().getCount() == 3);
        // Position 1 with id 1 selects the second of the three genres.
        genres.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The genre screen is built from the exact intent MainActivity started, so its extras
        // reach it as sent.
        GenreMoviesActivity activity = Robolectric.buildActivity(GenreMoviesActivity.class, intent).setup().get();

        final TabLayout tabs = (TabLayout) activity.findViewById(R.id.main_tab);
        // One tab for featured items plus the genre's two sub-genres gives the three tabs waited
        // for.
        Portal.await(() -> tabs.getTabCount() == 3);
        assertEquals("Featured Items", tabs.getTabAt(0).getText());
        assertEquals("Crime", tabs.getTabAt(1).getText());
        assertEquals("Period Drama", tabs.getTabAt(2).getText());
        MainVideoPagerAdapter pages = (MainVideoPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
        // Each pager item is a fragment whose view holds its own grid_view; item 0 is the featured
        // tab, item 1 is Crime.
        final GridView featured = (GridView) pages.getItem(0).getView().findViewById(R.id.grid_view);
        final GridView crime = (GridView) pages.getItem(1).getView().findViewById(R.id.grid_view);
        // The grids get adapters only once their data arrives, so the counts are read after both
        // are set.
        Portal.await(() -> featured.getAdapter() != null && crime.getAdapter() != null);
        assertEquals(2, featured.getAdapter().getCount());
        assertEquals(3, crime.getAdapter().getCount());

        featured.performItemClick(null, 0, 0);
        intent = shadowOf(activity).getNextStartedActivity();
        Movie movie = (Movie) intent.getSerializableExtra(VideoDetailActivity.MOVIE_EXTRA);
        // A featured entry's movieId is the base id "101" with MovieDataSource.FEATURED_ITEM_VIDEO
        // appended.
        assertEquals("101" + MovieDataSource.FEATURED_ITEM_VIDEO, movie.movieId);
        assertEquals("The Long Harbour", movie.title);

        // A row recycled for a movie without a rating shows none, not the last movie's.
        movie.startRating = "4";
        // Position 0 holds the tapped movie, now rated "4"; position 1 holds a new Movie with no
        // rating set.
        VideoListAdapter rows = new VideoListAdapter(activity, R.layout.item_movie, new ArrayList<>(Arrays.asList(movie, new Movie())));
        // The row built for position 0 is passed back as convertView for position 1, the way a
        // ListView recycles rows.
        View row = rows.getView(1, rows.getView(0, null, crime), crime);
        // The expected rating is 0 with a delta of 0, so any trace of the first movie's "4" fails.
        assertEquals(0, ((RatingBar) row.findViewById(R.id.rating_bar)).getRating(), 0);
    }
}
