package com.dorsaria.cinematix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorsaria.cinematix.main.CinematixApplication;
import com.dorsaria.cinematix.model.Genre;
import com.dorsaria.cinematix.model.SubGenre;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SubGenresDataSource
{

        private SQLiteDatabase database;

        public SubGenresDataSource()
        {
            database = CinematixApplication.getDB();
        }

        /**
         * Stores each parsed sub-genre under the given genre. A null list or genre is a no-op.
         */
        public void createSubGenres(List<LinkedTreeMap> keyValueList, Genre genre) throws JSONException
        {
            if (keyValueList == null || genre == null)
                return;

            for (LinkedTreeMap keyValue : keyValueList)
            {
                SubGenre subGenre = new SubGenre();
                subGenre.populateJSONObject(MovieDataSource.convertKeyValueToJSON((LinkedTreeMap<String, Object>) keyValue));
                subGenre.genreId = genre.genreId;
                insertSubGenre(subGenre);
            }
        }

        /**
         * Upsert keyed on the sub-genre id.
         */
        public void insertSubGenre(SubGenre subGenre)
        {
            ContentValues values = new ContentValues();
            values.put(DBHelper.COLUMN_SUB_GENRES_ID, subGenre.subGenreId);
            values.put(DBHelper.COLUMN_GENRES_ID, subGenre.genreId);
            values.put(DBHelper.COLUMN_GENRES_TITLE, subGenre.title);
            values.put(DBHelper.COLUMN_MOVIE_GENRE_SORT_NUM, subGenre.genreSortNum);
            if (database.update(DBHelper.TABLE_SUB_GENRES, values, DBHelper.COLUMN_SUB_GENRES_ID + "=?",
                    new String[] { subGenre.subGenreId }) == 0)
            {
                database.insert(DBHelper.TABLE_SUB_GENRES, null, values);
            }
        }

        /**
         * The genre's sub-genres by ascending genreSortNum.
         */
        public List<SubGenre> getAllSubgenres(Genre genre)
        {
            Cursor cursor = database.rawQuery("select * from " + DBHelper.TABLE_SUB_GENRES + " where " + DBHelper.COLUMN_GENRES_ID
                    + " = ? ORDER BY " + DBHelper.COLUMN_MOVIE_GENRE_SORT_NUM, new String[] { String.valueOf(genre.genreId) });

            List<SubGenre> subGenres = new ArrayList<SubGenre>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                SubGenre subGenre = new SubGenre();
                subGenre.subGenreId = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_SUB_GENRES_ID));
                subGenre.genreId = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_GENRES_ID));
                subGenre.title = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_GENRES_TITLE));
                subGenre.genreSortNum = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_MOVIE_GENRE_SORT_NUM));
                subGenres.add(subGenre);
                cursor.moveToNext();
            }
            cursor.close();
            return subGenres;
        }
}
