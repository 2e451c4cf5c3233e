/*
 * Stores genre lists from a Gson-parsed response in the Genres table and reads them back in sort
 * order. createGenres turns each LinkedTreeMap into a JSONObject with convertKeyValueToJSON and
 * fills a Genre from it. insertGenre then upserts that Genre by id, using findExistingGenre to
 * choose between insert and update. Reads and writes share the single database handle taken from
 * CinematixApplication.getDB() when the object is built.
 */
package com.dorsaria.cinematix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorsaria.cinematix.main.CinematixApplication;
import com.dorsaria.cinematix.model.Genre;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GenresDataSource
{

        /**
         * Obtained once in the constructor; every query and write in this class goes through it.
         */
        private SQLiteDatabase database;

        public GenresDataSource()
        {
            database = CinematixApplication.getDB();

        }

        /**
         * A null list writes nothing. The loop runs outside any transaction, so if an exception
         * escapes partway through, the genres already written stay in the table.
         */
        public void createGenres(List<LinkedTreeMap> keyValueList) throws JSONException
        {
            if (keyValueList == null)
                return;

            JSONObject genreObject = null;
            for (LinkedTreeMap keyValue : keyValueList)
            {

                // The raw map is cast to string keys without a check; a non-string key would
                // surface later as a ClassCastException inside the converter.
                genreObject = convertKeyValueToJSON((LinkedTreeMap<String, Object>) keyValue);

                Genre genre = new Genre();
                genre.populateJSONObject(genreObject);

                insertGenre(genre);
            }

        }
        
        /**
         * Drops and recreates the table instead of deleting rows. The inline create statement
         * repeats DBHelper.DATABASE_CREATE_GENRES and must be kept identical to it, or the two
         * schemas diverge.
         */
        public void clearGenres(){
      	  database.execSQL("DROP TABLE IF EXISTS " + DBHelper.TABLE_GENRES);
      	database.execSQL("create table "
                + DBHelper.TABLE_GENRES + "(" + DBHelper.COLUMN_GENRES_ID + " text primary key, " + "genreSortNum integer, " + DBHelper.COLUMN_GENRES_TITLE
                + " text" + ");");
        }
        

        /**
         * Upserts by genreId. A new id inserts id, title and sort number. An existing id updates
         * only title and sort number. For example, a stored genre with sort 3 that arrives again
         * with sort 5 keeps its id and row, and its sort becomes 5.
         */
        public void insertGenre(Genre gObject) 
        {
            ContentValues values;
            Genre gFind = findExistingGenre(gObject.genreId);

            if (gFind == null)
            {
                values = new ContentValues();
                values.put(DBHelper.COLUMN_GENRES_ID, gObject.genreId);
                values.put(DBHelper.COLUMN_GENRES_TITLE, gObject.title);
                // COLUMN_MOVIE_GENRE_SORT_NUM names the genreSortNum column written literally in
                // the create statement.
                values.put(DBHelper.COLUMN_MOVIE_GENRE_SORT_NUM, gObject.genreSortNum);
                database.insert(DBHelper.TABLE_GENRES, null, values);

            } else
            {
                // Update Genre Object genre.SortNum
                values = new ContentValues();
                values.put(DBHelper.COLUMN_GENRES_TITLE, gObject.title);
                values.put(DBHelper.COLUMN_MOVIE_GENRE_SORT_NUM, gObject.genreSortNum);
                database.update(DBHelper.TABLE_GENRES, values, DBHelper.COLUMN_GENRES_ID + "=?",
                        new String[] { String.valueOf(gObject.genreId) });
            }

        }


        /**
         * Returns the matching row as a Genre, or null when none exists. Because genresId is the
         * primary key, at most one row can match. String.valueOf turns a null id into the text
         * "null", which is then matched like any other id.
         */
        public Genre findExistingGenre(String genreId) 
        {
            Genre genre = null;
            Cursor genreCursor = database.rawQuery("select * from " + DBHelper.TABLE_GENRES + " where " + DBHelper.COLUMN_GENRES_ID + " = ?",
                    new String[] { String.valueOf(genreId) });

            if (genreCursor.getCount() > 0)
            {
                genreCursor.moveToFirst();
                genre = cursorToGenre(genreCursor);
                genreCursor.moveToNext();
            }
            genreCursor.close();

            return genre;
        }
        

        /**
         * Ordered by genreSortNum ascending. On an empty table, moveToFirst fails and isAfterLast
         * is already true, so an empty list is returned.
         */
        public List<Genre> getAllGenres()
        {
            Cursor genreCursor = database.rawQuery("select * from " + DBHelper.TABLE_GENRES + " ORDER BY " + DBHelper.COLUMN_MOVIE_GENRE_SORT_NUM, null);

            List<Genre> genres = new ArrayList<Genre>();

            genreCursor.moveToFirst();
            while (!genreCursor.isAfterLast())
            {
                Genre genre = cursorToGenre(genreCursor);
                genres.add(genre);
                genreCursor.moveToNext();
            }
            genreCursor.close();

            return genres;
        }

        /**
         * Reads the three columns by name from the cursor's current row. It relies on the
         * select-all queries above to supply every column.
         */
        private Genre cursorToGenre(Cursor cursor)
        {
            Genre genre = new Genre();
            genre.genreId = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_GENRES_ID));
            genre.title = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_GENRES_TITLE));
            genre.genreSortNum = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_GENRE_SORT_NUM));
            return genre;
        }

        
        /**
         * Recursively copies a Gson map into a JSONObject. Nested maps become nested JSONObjects,
         * and every other value is put as is. For example, {id: "7", meta: {a: 1}} yields an
         * object whose meta key holds another object. If put rejects one entry, the JSONException
         * is printed and only that key is skipped.
         */
        public JSONObject convertKeyValueToJSON(LinkedTreeMap<String, Object> mapResult)
        {
            JSONObject jo = new JSONObject();
            Object[] mapEntries = mapResult.entrySet().toArray();

            for (int i = 0; i < mapEntries.length; i++)
            {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) mapEntries[i];

                try
                {
                    if (entry.getValue() instanceof LinkedTreeMap<?, ?>)
                    {
                        jo.put(entry.getKey().toString(), convertKeyValueToJSON((LinkedTreeMap<String, Object>) entry.getValue()));
                    }
                    else
                    {
                        jo.put(entry.getKey().toString(), entry.getValue());
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            return jo;
        }

}
