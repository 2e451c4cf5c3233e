/*
 * Hosts the recently watched list fragment and lets the user clear the whole watch history with an
 * undo. Clearing first copies the watched movies from MovieDataSource, then clears them in storage
 * and tells the fragment to empty its list; the Undo action on the following snackbar writes that
 * copy back and asks the fragment to reload. The fragment is found by its container id
 * R.id.fragment, so both calls rely on it being in activity_recently_view.
 */
package com.dorsaria.cinematix.view.recently;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.db.MovieDataSource;
import com.dorsaria.cinematix.model.Movie;

import java.util.ArrayList;

public class RecentlyViewActivity extends AppCompatActivity {

    Toolbar toolbar;

    /**
     * Copy of the history taken just before the last confirmed clear; undo reads it, so it is set
     * only once a clear has been confirmed.
     */
    ArrayList<Movie> clearedWatchedVideos;
    MovieDataSource movieDataSource = new MovieDataSource();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recently_view);
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.recently_view_action);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_recently_view, menu);
        MenuItem clearMenu = menu.findItem(R.id.action_clear);
        // The clear action is shown only if storage holds watched movies at the moment the menu is
        // built.
        ArrayList<Movie> movies = movieDataSource.getWatchedMovies();
        if(movies.size() == 0) {
            clearMenu.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than "clear" closes the screen
        if (item.getItemId() == R.id.action_clear) {
            clearAllWatchedVideos();
            return true;
        }else {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void clearAllWatchedVideos() {
        AlertDialog.Builder builder;
         builder= new AlertDialog.Builder(this, R.style.CinematixAlertDialogStyle);

        builder.setTitle("Watched Videos")
                .setMessage("Are you sure you want to clear recently watched video?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RecentlyViewActivityFragment fragment = (RecentlyViewActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                        // The copy must be read before clearAllWatchedMovies; reading it after
                        // would capture an empty list and undo would restore nothing.
                        clearedWatchedVideos = movieDataSource.getWatchedMovies();
                        //clear all items
                        movieDataSource.clearAllWatchedMovies();
                        fragment.clearAllItems();
                        /** Show snack for undo option */
                        showSnackForClear();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showSnackForClear() {
        // Undo is available only while this long snackbar is on screen.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Items are cleared.", Snackbar.LENGTH_LONG)
                .setAction("Undo", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        undoClearWatched();
                    }
                });
        snackbar.setActionTextColor(Color.RED);
        snackbar.show();
    }

    private void undoClearWatched() {
        /** Add all items to database */
        for(Movie movie : clearedWatchedVideos) {
            // Each saved movie is marked watched again and written back one by one, then the
            // fragment reloads from storage rather than from this copy.
            movie.recentlyWatched = true;
            movieDataSource.updateMovieRecentlyWatched(movie);
        }
        RecentlyViewActivityFragment fragment = (RecentlyViewActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.updateRecentlyViewItems();
    }

}
