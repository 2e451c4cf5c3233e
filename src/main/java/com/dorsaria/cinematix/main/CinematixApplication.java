package com.dorsaria.cinematix.main;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorsaria.cinematix.db.DBHelper;

/**
 * Holds what the screens share: the database that DBHelper opens, the Volley queue and the
 * in-app billing manager.
 */
public class CinematixApplication extends Application {

    private static CinematixApplication mInstance;
    private static SQLiteDatabase database;
    private RequestQueue requestQueue;
    private IabManager iabManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        database = new DBHelper(this).getWritableDatabase();
        iabManager = new IabManager();
    }

    public static synchronized CinematixApplication getInstance() {
        return mInstance;
    }

    public static SQLiteDatabase getDB() {
        return database;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public IabManager getIabManager() {
        return iabManager;
    }
}
