/*
 * Tests the genre, subgenre and movie data sources under Robolectric: upserts by id, list order by
 * sort number, flags kept across re-imports, featured copies and cursors left closed. Server
 * records are built as LinkedTreeMap maps from alternating key and value arguments.
 */
package com.dorsaria.cinematix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsaria.cinematix.model.Genre;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.model.SubGenre;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class DataSourcesTest {

    /**
     * Arguments alternate key and value: entry("id", "1", "name", "A") gives {id=1, name=A}. An
     * odd count throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
     * ClassCastException.
     */
    private static LinkedTreeMap<String, Object> entry(Object... keyValues) {
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /**
     * Builds a Genre model directly, for calls that take an object instead of a map.
     */
    private static Genre genre(String id, String title, int sort) {
        Genre genre = new Genre();
        genre.genreId = id;
        genre.title = title;
        genre.genreSortNum = sort;
        return genre;
    }

    @Test
    public void genresUpsertOnIdAndListBySortNumber() throws Exception {
        GenresDataSource genres = new GenresDataSource();
        // Sort numbers are given as doubles, the way Gson reads JSON numbers into a LinkedTreeMap.
        genres.createGenres(Arrays.<LinkedTreeMap>asList(entry("key", "1", "name", "Drama", "sort_num", 2.0),
                entry("key", "2", "name", "Comedy", "sort_num", 1.0)));
        // Inserting id "1" again replaces the row instead of adding one. Its sort 0 puts "Drama!"
        // ahead of Comedy's 1, so the list stays at two entries.
        genres.insertGenre(genre("1", "Drama!", 0));
        List<Genre> all = genres.getAllGenres();
        assertEquals(2, all.size());
        assertEquals("Drama!", all.get(0).title);
        assertEquals("Comedy", all.get(1).title);
    }

    @Test
    public void subGenresUpsertAndStayWithTheirGenre() throws Exception {
        SubGenresDataSource subGenres = new SubGenresDataSource();
        subGenres.createSubGenres(Arrays.<LinkedTreeMap>asList(entry("id", "11", "name", "Crime", "sort_num", 2.0),
                entry("id", "12", "name", "Period", "sort_num", 1.0)), genre("1", "Drama", 1));
        // Re-importing id 11 renames it to "Crime Noir", and its sort 2 keeps it after Period's 1.
        subGenres.createSubGenres(Arrays.<LinkedTreeMap>asList(entry("id", "11", "name", "Crime Noir", "sort_num", 2.0)),
                genre("1", "Drama", 1));
        // A subgenre of genre 2, with no sort_num, must not appear in genre 1's list.
        subGenres.createSubGenres(Arrays.<LinkedTreeMap>asList(entry("id", "21", "name", "Stand-up")), genre("2", "Comedy", 2));
        List<SubGenre> drama = subGenres.getAllSubgenres(genre("1", "Drama", 1));
        assertEquals(2, drama.size());
        assertEquals("Period", drama.get(0).title);
        assertEquals("Crime Noir", drama.get(1).title);
    }

    @Test
    public void moviesKeepTheirFlagsAndFeaturedCopiesTheirOwnRow() throws Exception {
        MovieDataSource movies = new MovieDataSource();
        SubGenre sub = new SubGenre();
        sub.subGenreId = "11";
        sub.title = "Crime";
        movies.createMoviesWithSubgenre(Arrays.<LinkedTreeMap>asList(entry("id", "42", "title", "A")), sub);
        Movie stored = movies.findExistingMovie("42");
        stored.isFavorites = true;
        // The favorite flag is saved by its own update, and the re-import below must keep it while
        // taking the new title "A2".
        movies.updateMovieFavorites(stored);
        movies.createMoviesWithSubgenre(Arrays.<LinkedTreeMap>asList(entry("id", "42", "title", "A2")), sub);
        assertTrue(movies.findExistingMovie("42").isFavorites);
        assertEquals("A2", movies.findExistingMovie("42").title);

        SubGenre featured = new SubGenre();
        featured.subGenreId = "1";
        featured.isFeaturedItems = true;
        // Featuring movie 42 under id 1 stores a separate copy: its id is "42" plus
        // FEATURED_ITEM_VIDEO, favorites is unset, and the related URL points back to "42".
        movies.createFeaturedItems(Arrays.<LinkedTreeMap>asList(entry("id", "42", "title", "A")), featured);
        Movie copy = movies.getMoviesWithGenreId("1").get(0);
        assertEquals("42" + MovieDataSource.FEATURED_ITEM_VIDEO, copy.movieId);
        assertFalse(copy.isFavorites);
        assertEquals("42", copy.getRelatedUrl());
    }

    /** Within a genre, all movies come in their sortNum order. */
    @Test
    public void allMoviesComeByGenreThenBySortNumber() throws Exception {
        // Genre 1 has sort 2 and genre 2 has sort 1, so Comedy's C comes first, then Drama's
        // movies by sort_num: B (1) before A (2).
        MovieDataSource movies = new MovieDataSource();
        movies.createMovies(Arrays.<LinkedTreeMap>asList(entry("id", "1", "title", "A", "sort_num", 2.0),
                entry("id", "2", "title", "B", "sort_num", 1.0)), genre("1", "Drama", 2));
        movies.createMovies(Arrays.<LinkedTreeMap>asList(entry("id", "3", "title", "C", "sort_num", 3.0)), genre("2", "Comedy", 1));
        List<String> titles = new ArrayList<>();
        for (Movie movie : movies.getAllMovies()) titles.add(movie.title);
        assertEquals(Arrays.asList("C", "B", "A"), titles);
    }

    /** Lookups and lists leave no cursor open. */
    @Test
    public void lookupsAndListsCloseTheirCursors() throws Exception {
        GenresDataSource genres = new GenresDataSource();
        // Each call below runs a query, and only cursor leaks are checked, not the results.
        genres.insertGenre(genre("1", "Drama", 1));
        genres.getAllGenres();
        MovieDataSource movies = new MovieDataSource();
        movies.createMovies(Arrays.<LinkedTreeMap>asList(entry("id", "42", "title", "A")), genre("1", "Drama", 1));
        movies.getFavoritesMovies();
        movies.getAllFavorites();
        movies.clearAllWatchedMovies();
        movies.getMoviesWithGenreId("1");
        movies.getAllMovies();
        // ShadowCloseGuard collects objects that were released without being closed, and any error
        // naming a Cursor fails the test. String.valueOf covers a null message.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(open.getMessage(), String.valueOf(open.getMessage()).contains("Cursor"));
        }
    }
}
