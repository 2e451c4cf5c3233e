/*
 * Defines the local SQLite schema for the movie catalog and opens it through Android's
 * SQLiteOpenHelper. The string constants name the tables and columns, and the four create
 * statements are assembled from them. GenresDataSource and MovieDataSource build their queries and
 * ContentValues from the same constants, so renaming one changes both the schema and every query.
 * onCreate runs the four create statements. onUpgrade drops and recreates the tables, so a version
 * change discards all stored rows, including user state.
 */
package com.dorsaria.cinematix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper
{

        public static final String TABLE_GENRES = "Genres";
        public static final String COLUMN_GENRES_ID = "genresId";
        public static final String COLUMN_GENRES_TITLE = "title";
        /**
         * Column in the Movie table holding the owning group's id. MovieDataSource stores either a
         * genre id or a sub-genre id here, which is how getMoviesWithGenreId finds rows of either
         * kind.
         */
        public static final String COLUMN_MOVIE_GENRE_ID = "genreId";
        public static final String TABLE_MOVIE = "Movie";
        public static final String COLUMN_MOVIE_ID = "movieId";
        public static final String COLUMN_MOVIE_THUMBNAIL = "thumbnail";
        public static final String COLUMN_MOVIE_SRC = "movieSrc";
        public static final String COLUMN_MOVIE_TITLE = "movieTitle";
        public static final String COLUMN_MOVIE_STAR_RATING= "starRating";
        public static final String COLUMN_MOVIE_PLAY_LENGTH = "playLength";
        public static final String COLUMN_MOVIE_GENRE_TITLE = "genreTitle";
        /**
         * Stored as an integer flag. The queries treat any value above zero as set.
         */
        public static final String COLUMN_IS_FAVORITES = "favorites";
        public static final String COLUMN_RECENTLY_WATCHED = "recentlyWatched";
        /**
         * Its value matches the genreSortNum literal written directly in the Genres and SubGenre
         * create statements. That is why GenresDataSource can read and write that column through
         * this constant; renaming only the constant would split the two.
         */
        public static final String COLUMN_MOVIE_GENRE_SORT_NUM = "genreSortNum";
        public static final String COLUMN_MOVIE_SORT_NUM= "sortNum";
        public static final String COLUMN_MOVIE_DESC = "movieDesc";
        public static final String COLUMN_MOVIE_MPAA_RATING = "mpaaRating";
        public static final String COLUMN_MOVIE_LENGTH = "movieLength";
        public static final String COLUMN_MOVIE_RELEASED_YEAR= "releasedYear";

        // Sub Genres
        public static final String TABLE_SUB_GENRES = "SubGenre";
        public static final String COLUMN_SUB_GENRES_ID = "SubGenreId";

        // Caption
        public static final String TABLE_CAPTION = "Caption";
        public static final String COLUMN_CAPTION_URL = "captionUrl";
        public static final String COLUMN_CAPTION_DEFAULT = "isDefault";
        public static final String COLUMN_CAPTION_LANGUAGE = "language";
        public static final String COLUMN_CAPTION_LANGUAGE_CODE = "code";

        public static final String COLUMN_MOVIE_VIDEO_TYPE = "movieType";
        public static final String COLUMN_MOVIE_MORE_INFO = "moreInfo";
        /**
         * Integer playback position kept per movie row, beside the favorites and recentlyWatched
         * flags.
         */
        public static final String COLUMN_MOVIE_RECENTLY_WATCHED_POSITION = "recentlyPos";
        public static final String DATABASE_NAME = "cinematix.db";

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
         * wipes all four tables.
         */
        public static final int DATABASE_VERSION = 7;

        /**
         * genresId is the primary key, so a second row with the same id cannot be inserted.
         * GenresDataSource therefore looks an id up before choosing between insert and update.
         */
        public static final String DATABASE_CREATE_GENRES = "create table "
            + TABLE_GENRES + "(" + COLUMN_GENRES_ID + " text primary key, " + "genreSortNum integer, " + COLUMN_GENRES_TITLE
            + " text" + ");";

        /**
         * movieId is the primary key, so one id maps to one row whichever genre lists it. The
         * favorites, recentlyWatched and recentlyPos columns hold user state in that same row.
         */
        public static final String DATABASE_CREATE_MOVIES = "create table "
                + TABLE_MOVIE + "(" + COLUMN_MOVIE_ID + " text primary key, "
                + COLUMN_MOVIE_THUMBNAIL + " text, "
                + COLUMN_MOVIE_SRC + " text, "
                + COLUMN_MOVIE_DESC + " text, " + COLUMN_MOVIE_GENRE_ID
                + " text, " + COLUMN_MOVIE_MPAA_RATING + " text,"
                + COLUMN_MOVIE_LENGTH + " text,"
                + COLUMN_MOVIE_RELEASED_YEAR + " text,"
                + COLUMN_MOVIE_VIDEO_TYPE + " text,"
                + COLUMN_MOVIE_MORE_INFO + " text,"
                + COLUMN_MOVIE_RECENTLY_WATCHED_POSITION + " integer, "
                + COLUMN_MOVIE_TITLE + " text, "
                + COLUMN_MOVIE_STAR_RATING+ " text, "
                + COLUMN_MOVIE_PLAY_LENGTH + " integer, "
                + COLUMN_IS_FAVORITES + " integer, "
                + COLUMN_RECENTLY_WATCHED + " integer, "
                + COLUMN_MOVIE_GENRE_TITLE + " text, "
                + COLUMN_MOVIE_GENRE_SORT_NUM + " integer, "
                + COLUMN_MOVIE_SORT_NUM + " integer );";

        /**
         * Reuses the genresId column name to hold the parent genre's id, next to the sub-genre's
         * own primary key.
         */
        public static final String DATABASE_CREATE_SUB_GENRES = "create table "
                + TABLE_SUB_GENRES + "(" + COLUMN_SUB_GENRES_ID + " text primary key, "
                + "genreSortNum integer, "
                + COLUMN_GENRES_ID + " text, "
                + COLUMN_GENRES_TITLE + " text" + ");";

        /**
         * Keyed by movieId alone, so this table can hold at most one caption row per movie.
         */
        public static final String DATABASE_CREATE_CAPTION = "create table "
                + TABLE_CAPTION + "(" + COLUMN_MOVIE_ID + " text primary key, "
                + COLUMN_CAPTION_URL + " text, "
                + COLUMN_CAPTION_DEFAULT + " integer, "
                + COLUMN_CAPTION_LANGUAGE + " text, "
                + COLUMN_CAPTION_LANGUAGE_CODE + " text" + ");";

        /**
         * Opening is deferred. SQLiteOpenHelper creates or upgrades the file only when a readable
         * or writable database is first requested.
         */
        public DBHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database)
        {

            database.execSQL(DATABASE_CREATE_GENRES);
            database.execSQL(DATABASE_CREATE_MOVIES);
            database.execSQL(DATABASE_CREATE_SUB_GENRES);
            database.execSQL(DATABASE_CREATE_CAPTION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_GENRES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MOVIE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUB_GENRES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CAPTION);
            onCreate(db);
        }
}
