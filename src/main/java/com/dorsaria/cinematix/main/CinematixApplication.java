package com.dorsaria.cinematix.main;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorsaria.cinematix.db.DBHelper;
import com.dortelix.sdk.ZappoTVRenderer;

/**
 * Holds what the screens share: the database that DBHelper opens, the Volley queue, the
 * in-app billing manager and the TV picked to cast to.
 */
public class CinematixApplication extends Application {

    private static CinematixApplication mInstance;
    private static SQLiteDatabase database;
    private RequestQueue requestQueue;
    private IabManager iabManager;
    private ZappoTVRenderer tvRenderer;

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

    public void setTVRenderer(ZappoTVRenderer tvRenderer) {
        this.tvRenderer = tvRenderer;
    }
}
