/*
 * Persists movie listings in the Movie table and answers the app's queries for genre rows,
 * favorites and recently watched titles. Gson maps are converted with convertKeyValueToJSON,
 * parsed into Movie objects, and tagged with the owning genre or sub-genre's id, title and sort
 * number. insertMovie then writes each one, inserting or updating depending on whether
 * findExistingMovie found the id. populateContentValues never writes the favorites,
 * recentlyWatched or recentlyPos columns, so catalog refreshes leave that user state alone; within
 * this class only the dedicated update and clear methods change it. All methods share the handle
 * from CinematixApplication.getDB().
 */
package com.dorsaria.cinematix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorsaria.cinematix.main.CinematixApplication;
import com.dorsaria.cinematix.model.Caption;
import com.dorsaria.cinematix.model.Genre;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.model.SubGenre;
import com.dorsaria.cinematix.service.response.GetMovieDetailResponse;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieDataSource {

    /**
     * Suffix appended to featured item ids. For example, id 123 is stored as
     * 123featured_item_video, so a featured copy and the regular copy are separate rows with
     * separate flags.
     */
    public static String FEATURED_ITEM_VIDEO = "featured_item_video";
    private SQLiteDatabase database;

    public MovieDataSource() {
        database = CinematixApplication.getDB();

    }

    /**
     * A null list or genre writes nothing. Every movie is tagged with the genre's id, title and
     * sort number. Since movieId is the primary key, a movie listed under two genres stays one
     * row, tagged by whichever genre is processed last.
     */
    public void createMovies(List<LinkedTreeMap> keyValueList, Genre genre) throws JSONException {

        if (keyValueList == null || genre == null) {
            return;
        }

        JSONObject movieObject = null;
        for (LinkedTreeMap keyValue : keyValueList) {

            movieObject = convertKeyValueToJSON((LinkedTreeMap<String, Object>) keyValue);

            Movie movie = new Movie();
            movie.populateJSONObject(movieObject);

            // The lookup must happen before insertMovie because it decides insert versus update.
            // The flags copied onto the object are not written back, since populateContentValues
            // omits them; the stored values stay as they were.
            Movie movieFind = findExistingMovie(movie.movieId);
            if (movieFind != null) {
                movie.isFavorites = movieFind.isFavorites;
                movie.recentlyWatched = movieFind.recentlyWatched;
            }
            movie.genreSortNum = genre.genreSortNum;
            movie.genreId = genre.genreId;
            movie.genreTitle = genre.title;

            insertMovie(movie, movieFind);
        }
    }

    /**
     * Builds Movie objects for display without writing anything, parsing them with populateRelated
     * instead of populateJSONObject. The favorite and watched flags are taken from a stored row
     * when one exists. A null list returns an empty list.
     */
    public ArrayList<Movie> parseRelatedVideos(List<LinkedTreeMap> keyValueList) throws JSONException {

        ArrayList<Movie> movies = new ArrayList<>();

        if (keyValueList != null) {
            JSONObject movieObject = null;
            for (LinkedTreeMap keyValue : keyValueList) {
                movieObject = convertKeyValueToJSON((LinkedTreeMap<String, Object>) keyValue);

                Movie movie = new Movie();
                movie.populateRelated(movieObject);

                Movie movieFind = findExistingMovie(movie.movieId);
                if (movieFind != null) {
                    movie.isFavorites = movieFind.isFavorites;
                    movie.recentlyWatched = movieFind.recentlyWatched;
                }
                movies.add(movie);
            }
        }
        return movies;
    }

    /**
     * Same flow as createMovies, but the sub-genre's id goes into the genreId column, so
     * getMoviesWithGenreId with a sub-genre id returns these rows.
     */
    public void createMoviesWithSubgenre(List<LinkedTreeMap> keyValueList, SubGenre subgenre) throws JSONException {

        if (keyValueList == null || subgenre == null) {
            return;
        }

        JSONObject movieObject = null;
        for (LinkedTreeMap keyValue : keyValueList) {

            movieObject = convertKeyValueToJSON((LinkedTreeMap<String, Object>) keyValue);

            Movie movie = new Movie();
            movie.populateJSONObject(movieObject);

            Movie movieFind = findExistingMovie(movie.movieId);
            if (movieFind != null) {
                movie.isFavorites = movieFind.isFavorites;
                movie.recentlyWatched = movieFind.recentlyWatched;
            }
            movie.genreSortNum = subgenre.genreSortNum;
            movie.genreId = subgenre.subGenreId;
            movie.genreTitle = subgenre.title;

            insertMovie(movie, movieFind);
        }
    }

    public void createFeaturedItems(List<LinkedTreeMap> keyValueList, SubGenre subgenre) throws JSONException {
        if (keyValueList == null || subgenre == null)
            return;

        JSONObject movieObject = null;
        for (LinkedTreeMap keyValue : keyValueList) {
            movieObject = convertKeyValueToJSON((LinkedTreeMap<String, Object>) keyValue);

            Movie movie = new Movie();
            movie.populateJSONObject(movieObject);

            // Featured items are stored under their own suffixed id
            movie.movieId = movie.movieId + FEATURED_ITEM_VIDEO;

            // The lookup uses the suffixed id, so it only finds an earlier featured copy, never
            // the regular movie row.
            Movie movieFind = findExistingMovie(movie.movieId);
            if (movieFind != null) {
                movie.isFavorites = movieFind.isFavorites;
                movie.recentlyWatched = movieFind.recentlyWatched;
            }
            movie.genreSortNum = subgenre.genreSortNum;
            movie.genreId = subgenre.subGenreId;
            movie.genreTitle = subgenre.title;

            insertMovie(movie, movieFind);
        }
    }

    /**
     * movieFind must be the lookup result for the same id: null inserts and non-null updates.
     * Passing null for an id already stored makes the insert fail on the primary key, and
     * SQLiteDatabase.insert then returns -1 without throwing. An update writes all sixteen
     * populated columns, so null fields on the Movie overwrite stored values with NULL.
     */
    public void insertMovie(Movie movie, Movie movieFind) {
        ContentValues values;
        if (movieFind == null) {
            values = populateContentValues(movie);
            database.insert(DBHelper.TABLE_MOVIE, null, values);
        } else {
            // With a stored row but a null movie, nothing is written.
            if (movie != null) {
                values = populateContentValues(movie);
                database.update(DBHelper.TABLE_MOVIE, values, DBHelper.COLUMN_MOVIE_ID + "=?",
                        new String[] { String.valueOf(movie.movieId) });
            }
        }
    }

    /**
     * Reads only the first entry of response.details and merges its fields into the stored row.
     * Returns null when the response is null or has no details. Otherwise it returns the detail
     * object even when no row exists for the id. movie is dereferenced for its id, so it must not
     * be null. A missing key makes getString or getInt throw before the update runs, leaving the
     * row unchanged.
     */
    public JSONObject updateMovieDetail(Movie movie, GetMovieDetailResponse response) throws JSONException {

        if (response != null && response.details.size() > 0) {

            JSONObject detailObject = convertKeyValueToJSON((LinkedTreeMap<String, Object>) response.details.get(0));
            Movie stored = findExistingMovie(movie.movieId);
            if (stored != null) {
                ContentValues values;
                // Starting from the stored row rather than the caller's Movie keeps the columns
                // the detail does not carry, such as title, thumbnail and the genre tags.
                values = populateContentValues(stored);
                values.put(DBHelper.COLUMN_MOVIE_DESC, detailObject.getString("description"));
                values.put(DBHelper.COLUMN_MOVIE_SRC, detailObject.getString("video"));
                values.put(DBHelper.COLUMN_MOVIE_RELEASED_YEAR, detailObject.getString("release_date"));
                values.put(DBHelper.COLUMN_MOVIE_MORE_INFO, detailObject.getString("more_info"));
                values.put(DBHelper.COLUMN_MOVIE_MPAA_RATING, detailObject.getString("mpaa_rating"));
                values.put(DBHelper.COLUMN_MOVIE_LENGTH, detailObject.getString("runtime"));
                values.put(DBHelper.COLUMN_MOVIE_VIDEO_TYPE, detailObject.getString("type"));
                values.put(DBHelper.COLUMN_MOVIE_STAR_RATING, detailObject.getString("star_rating"));
                // getInt also accepts a numeric value that Gson produced as a double; for example,
                // 5400.0 is stored as 5400.
                values.put(DBHelper.COLUMN_MOVIE_PLAY_LENGTH, detailObject.getInt("play_length"));

                database.update(DBHelper.TABLE_MOVIE, values, DBHelper.COLUMN_MOVIE_ID + "=?",
                        new String[] { String.valueOf(stored.movieId) });
            }
            return detailObject;
        } else {
            return null;
        }
    }

    /**
     * Returns null unless the response has details, movie is non-null, and a row for its id is
     * stored. getJSONObject throws a JSONException to the caller when captions is missing or is
     * not an object.
     */
    public ArrayList<Caption> getMovieCaptions(Movie movie, GetMovieDetailResponse response) throws JSONException {

        if (response != null && response.details.size() > 0) {

            JSONObject detailObject = convertKeyValueToJSON((LinkedTreeMap<String, Object>) response.details.get(0));
            if (movie != null) {

                Movie stored = findExistingMovie(movie.movieId);

                if (stored != null) {
                    JSONObject captionObject = detailObject.getJSONObject("captions");

                    if (captionObject != null) {
                        return populateCaptions(captionObject, movie.movieId);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Collects each value of the captions object as a JSONObject, whatever its key, in the order
     * keys() yields them. A value that is not an object throws. An object with no keys returns
     * null rather than an empty list.
     */
    private ArrayList<Caption> populateCaptions(JSONObject captionObject, String movieId) throws JSONException {

        if (captionObject instanceof JSONObject) {
            Iterator<?> keys = captionObject.keys();
            JSONObject currentDynamicValue = null;
            ArrayList<JSONObject> captions = new ArrayList<JSONObject>();

            while (keys.hasNext()) {
                String currentDynamicKey = (String) keys.next();

                currentDynamicValue = captionObject.getJSONObject(currentDynamicKey);
                captions.add(currentDynamicValue);
            }

            if (captions.size() > 0) {

                // For example, a captions object with two keys whose values are both objects
                // produces two captions.
                return parseCaptions(captions, movieId);
            }
        }
        return null;
    }

    /**
     * A caption whose populateCaption throws is printed and skipped without consuming an index.
     * For example, with three entries where the second fails, the result holds two captions
     * indexed 0 and 1.
     */
    private ArrayList<Caption> parseCaptions(ArrayList<JSONObject> captionArray, String movieId) {

        ArrayList<Caption> captionList = new ArrayList<Caption>();
        int index = 0;
        for (JSONObject captionObject : captionArray) {
            Caption caption = new Caption();
            try {
                caption.populateCaption(captionObject);
                caption.movieId = movieId;
                caption.index = index;
                captionList.add(caption);
                index++;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return captionList;
    }

    /**
     * Inserts a new row holding only the id and the detail columns; title, thumbnail and genre
     * tags are left NULL. If the id is already stored, the insert fails on the primary key and
     * nothing is updated. A missing key throws before the insert.
     */
    public void populateMovieWithDetail(JSONObject movieObject) throws JSONException {
        if (movieObject == null)
            return;

        ContentValues values;
        values = new ContentValues();
        values.put(DBHelper.COLUMN_MOVIE_ID, movieObject.getString("id"));
        values.put(DBHelper.COLUMN_MOVIE_DESC, movieObject.getString("description"));
        values.put(DBHelper.COLUMN_MOVIE_SRC, movieObject.getString("video"));
        values.put(DBHelper.COLUMN_MOVIE_RELEASED_YEAR, movieObject.getString("release_date"));
        values.put(DBHelper.COLUMN_MOVIE_MORE_INFO, movieObject.getString("more_info"));
        values.put(DBHelper.COLUMN_MOVIE_MPAA_RATING, movieObject.getString("mpaa_rating"));
        values.put(DBHelper.COLUMN_MOVIE_LENGTH, movieObject.getString("runtime"));
        values.put(DBHelper.COLUMN_MOVIE_VIDEO_TYPE, movieObject.getString("type"));
        values.put(DBHelper.COLUMN_MOVIE_STAR_RATING, movieObject.getString("star_rating"));
        values.put(DBHelper.COLUMN_MOVIE_PLAY_LENGTH, movieObject.getInt("play_length"));

        database.insert(DBHelper.TABLE_MOVIE, null, values);

    }

    /**
     * Maps sixteen Movie fields to columns. favorites, recentlyWatched and recentlyPos are never
     * included, which is what lets updates built from it leave those columns untouched. A null
     * movie yields empty values.
     */
    private ContentValues populateContentValues(Movie movie) {
        ContentValues values = new ContentValues();
        if (movie != null) {

            values.put(DBHelper.COLUMN_MOVIE_ID, movie.movieId);
            values.put(DBHelper.COLUMN_MOVIE_TITLE, movie.title);
            values.put(DBHelper.COLUMN_MOVIE_THUMBNAIL, movie.thumbnailUrl);
            values.put(DBHelper.COLUMN_MOVIE_GENRE_ID, movie.genreId);
            values.put(DBHelper.COLUMN_MOVIE_GENRE_TITLE, movie.genreTitle);
            values.put(DBHelper.COLUMN_MOVIE_GENRE_SORT_NUM, movie.genreSortNum);
            values.put(DBHelper.COLUMN_MOVIE_SORT_NUM, movie.sortNum);
            values.put(DBHelper.COLUMN_MOVIE_SRC, movie.movieUrl);
            values.put(DBHelper.COLUMN_MOVIE_DESC, movie.movieDesc);
            values.put(DBHelper.COLUMN_MOVIE_MPAA_RATING, movie.mpaaRating);
            values.put(DBHelper.COLUMN_MOVIE_RELEASED_YEAR, movie.releasedYear);
            values.put(DBHelper.COLUMN_MOVIE_LENGTH, movie.movieLength);
            values.put(DBHelper.COLUMN_MOVIE_MORE_INFO, movie.moreInfo);
            values.put(DBHelper.COLUMN_MOVIE_VIDEO_TYPE, movie.movieType);
            values.put(DBHelper.COLUMN_MOVIE_STAR_RATING, movie.startRating);
            values.put(DBHelper.COLUMN_MOVIE_PLAY_LENGTH, movie.playLength);

        }

        return values;
    }

    /**
     * Upserts the caller's Movie by id. The genre fields it carries overwrite any stored genre
     * tags, while the three user-state columns are kept. movie is dereferenced for its id, so it
     * must not be null.
     */
    public void saveSearchedMovie(Movie movie) {

        ContentValues values = populateContentValues(movie);

        Movie movieFind = findExistingMovie(movie.movieId);
        if (movieFind == null) {
            database.insert(DBHelper.TABLE_MOVIE, null, values);
        } else {
            database.update(DBHelper.TABLE_MOVIE, values, DBHelper.COLUMN_MOVIE_ID + "=?",
                    new String[] { String.valueOf(movie.movieId) });
        }
    }

    /**
     * Returns the single row for the id as a Movie, or null. As with genres, a null id is bound as
     * the text "null".
     */
    public Movie findExistingMovie(String movieId) {
        Cursor movieCursor = database.rawQuery("select * from " + DBHelper.TABLE_MOVIE + " where "
                + DBHelper.COLUMN_MOVIE_ID + " = ?", new String[] { String.valueOf(movieId) });
        Movie movie = null;

        if (movieCursor.getCount() > 0) {
            movieCursor.moveToFirst();
            movie = cursorToMovie(movieCursor);
            movieCursor.moveToNext();
        }
        movieCursor.close();

        return movie;
    }

    /**
     * Reads every column from the cursor's current row, including the user-state columns that
     * populateContentValues omits. Integer flags become true only when above zero. The cursor must
     * come from a select-all query so that every column name resolves.
     */
    public Movie cursorToMovie(Cursor cursor) {
        Movie movie = new Movie();
        movie.movieId = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_ID));
        movie.movieDesc = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_DESC));
        movie.thumbnailUrl = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_THUMBNAIL));
        movie.movieUrl = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_SRC));
        movie.genreTitle = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_GENRE_TITLE));
        movie.genreId = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_GENRE_ID));
        movie.isFavorites = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_IS_FAVORITES)) > 0;
        movie.title = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_TITLE));
        movie.recentlyWatched = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_RECENTLY_WATCHED)) > 0;
        movie.sortNum = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_SORT_NUM));
        movie.genreSortNum = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_GENRE_SORT_NUM));
        movie.mpaaRating = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_MPAA_RATING));
        movie.releasedYear = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_RELEASED_YEAR));
        movie.recentlyPosition = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_RECENTLY_WATCHED_POSITION));
        movie.movieLength = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_LENGTH));
        movie.moreInfo = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_MORE_INFO));
        movie.movieType = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_VIDEO_TYPE));
        movie.startRating = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_STAR_RATING));
        movie.playLength = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_PLAY_LENGTH));
        
        return movie;
    }

    /**
     * Rows come back in no specified order; getAllFavorites is the sorted variant.
     */
    public ArrayList<Movie> getFavoritesMovies() {
        String query = "select * from Movie where favorites > 0";
        Cursor movieCursor = database.rawQuery(query, null);
        ArrayList<Movie> movies = new ArrayList<Movie>();
        movieCursor.moveToFirst();
        while (!movieCursor.isAfterLast()) {
            Movie movie = cursorToMovie(movieCursor);
            movies.add(movie);
            movieCursor.moveToNext();
        }
        movieCursor.close();
        return movies;
    }

    /**
     * Unordered, like getFavoritesMovies. It is also the list that clearAllWatchedMovies walks.
     */
    public ArrayList<Movie> getWatchedMovies() {
        String query = "select * from Movie where recentlyWatched > 0";
        Cursor movieCursor = database.rawQuery(query, null);
        ArrayList<Movie> movies = new ArrayList<Movie>();
        movieCursor.moveToFirst();
        while (!movieCursor.isAfterLast()) {
            Movie movie = cursorToMovie(movieCursor);
            movies.add(movie);
            movieCursor.moveToNext();
        }
        movieCursor.close();
        return movies;
    }

    /**
     * Rewrites each watched row with its own stored values plus the flag set to false. This issues
     * one query and then one update per row, outside a transaction.
     */
    public void clearAllWatchedMovies() {
        ArrayList<Movie> movies = getWatchedMovies();
        for (Movie movie : movies) {
            movie.recentlyWatched = false;
            ContentValues values = populateContentValues(movie);
            // The boolean is stored as 0, so the row no longer matches the above-zero filter.
            values.put(DBHelper.COLUMN_RECENTLY_WATCHED, false);
            database.update(DBHelper.TABLE_MOVIE, values, DBHelper.COLUMN_MOVIE_ID + "=?",
                    new String[] { String.valueOf(movie.movieId) });
        }
    }

    /**
     * Each movie is passed through updateMovieFavorites, which looks the row up again before
     * writing, so every movie costs one extra query.
     */
    public void clearAllFavoritesMovies() {
        ArrayList<Movie> movies = getFavoritesMovies();
        for (Movie movie : movies) {
            movie.isFavorites = false;
            updateMovieFavorites(movie);
        }
    }

    /**
     * Returns rows in sortNum order for either a genre id or a sub-genre id, since both are stored
     * in the same column.
     */
    public ArrayList<Movie> getMoviesWithGenreId(String genresId) {
        String query = "select * from Movie where " + DBHelper.COLUMN_MOVIE_GENRE_ID
                + " = ? order by " + DBHelper.COLUMN_MOVIE_SORT_NUM;
        Cursor movieCursor = database.rawQuery(query, new String[] { String.valueOf(genresId) });
        ArrayList<Movie> movies = new ArrayList<Movie>();
        movieCursor.moveToFirst();
        while (!movieCursor.isAfterLast()) {
            Movie movie = cursorToMovie(movieCursor);
            movies.add(movie);
            movieCursor.moveToNext();
        }
        movieCursor.close();
        return movies;
    }

    /**
     * Returns every row, including featured copies with suffixed ids, so the same title can appear
     * twice.
     */
    public ArrayList<Movie> getAllMovies() {
        // The outer query orders rows by genreSortNum, then by sortNum within a genre.
        String query = "SELECT * FROM (SELECT * FROM Movie ORDER BY sortNum) ORDER BY genreSortNum, sortNum";

        Cursor movieCursor = database.rawQuery(query, null);
        ArrayList<Movie> movies = new ArrayList<Movie>();
        movieCursor.moveToFirst();
        while (!movieCursor.isAfterLast()) {
            Movie movie = cursorToMovie(movieCursor);
            movies.add(movie);
            movieCursor.moveToNext();
        }
        movieCursor.close();
        return movies;
    }

    /**
     * Same filter as getFavoritesMovies, but ordered by sortNum alone, ignoring genre order.
     */
    public ArrayList<Movie> getAllFavorites() {

        String query = "select * from Movie where favorites > 0 order by " + DBHelper.COLUMN_MOVIE_SORT_NUM;
        Cursor movieCursor = database.rawQuery(query, null);
        ArrayList<Movie> movies = new ArrayList<Movie>();
        movieCursor.moveToFirst();
        while (!movieCursor.isAfterLast()) {
            Movie movie = cursorToMovie(movieCursor);
            movies.add(movie);
            movieCursor.moveToNext();
        }
        movieCursor.close();
        return movies;
    }

    /**
     * Takes only isFavorites from the argument. The other columns are rewritten from the stored
     * row, so stale fields on fMovie do no harm. When no row has the id, nothing is written.
     */
    public void updateMovieFavorites(Movie fMovie) {
        if (fMovie == null) {
            return;
        }
        Movie movie = findExistingMovie(fMovie.movieId);

        if (movie != null) {
            ContentValues values = populateContentValues(movie);
            values.put(DBHelper.COLUMN_IS_FAVORITES, fMovie.isFavorites);
            database.update(DBHelper.TABLE_MOVIE, values, DBHelper.COLUMN_MOVIE_ID + "=?",
                    new String[] { String.valueOf(fMovie.movieId) });
        }
    }

    /**
     * Unlike updateMovieFavorites, this writes the caller's own fields into all sixteen columns
     * plus the flag, so the caller's copy should match the stored row. When no row has this id,
     * the update changes nothing.
     */
    public void updateMovieRecentlyWatched(Movie fMovie) {
        if (fMovie == null) {
            return;
        }

        ContentValues values = populateContentValues(fMovie);
        values.put(DBHelper.COLUMN_RECENTLY_WATCHED, fMovie.recentlyWatched);
        database.update(DBHelper.TABLE_MOVIE, values, DBHelper.COLUMN_MOVIE_ID + "=?",
                new String[] { String.valueOf(fMovie.movieId) });
    }

    /**
     * Like updateMovieRecentlyWatched, it writes the caller's fields along with the position, and
     * changes nothing when the id is not stored.
     */
    public void updateMovieRecentlyWatchedPosition(Movie fMovie) {
        if (fMovie == null) {
            return;
        }

        ContentValues values = populateContentValues(fMovie);
        values.put(DBHelper.COLUMN_MOVIE_RECENTLY_WATCHED_POSITION, fMovie.recentlyPosition);
        database.update(DBHelper.TABLE_MOVIE, values, DBHelper.COLUMN_MOVIE_ID + "=?",
                new String[] { String.valueOf(fMovie.movieId) });
    }
    
    /**
     * Deletes every row, including favorite and watched state, but keeps the table, unlike
     * clearGenres, which recreates its table.
     */
    public void clearAllMovies(){
    	
    	database.execSQL("delete from "+ DBHelper.TABLE_MOVIE);
    }

    /**
     * Static, so it can be called without an instance. It uses the same recursive conversion as
     * GenresDataSource.convertKeyValueToJSON, but the two are separate copies, so a change to one
     * does not reach the other. An entry that put rejects is printed and skipped.
     */
    public static JSONObject convertKeyValueToJSON(LinkedTreeMap<String, Object> mapResult) {
        JSONObject jo = new JSONObject();
        Object[] mapEntries = mapResult.entrySet().toArray();

        for (int i = 0; i < mapEntries.length; i++) {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) mapEntries[i];

            try {
                if (entry.getValue() instanceof LinkedTreeMap<?, ?>) {
                    jo.put(entry.getKey().toString(),
                            convertKeyValueToJSON((LinkedTreeMap<String, Object>) entry.getValue()));
                } else {
                    jo.put(entry.getKey().toString(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jo;
    }
}
