/*
 * Shows the movies that MovieDataSource reports as watched, or an empty-state message when there
 * are none, and opens the detail screen for a tapped movie. The list is read from storage when the
 * view is created and again whenever the activity calls clearAllItems or updateRecentlyViewItems,
 * which hand the fresh list to the SearchVideoAdapter and switch between list and message.
 */
package com.dorsaria.cinematix.view.recently;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.db.MovieDataSource;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.util.FontUtil;
import com.dorsaria.cinematix.view.searchView.SearchVideoAdapter;
import com.dorsaria.cinematix.view.videoDetail.VideoDetailActivity;

import java.util.ArrayList;

public class RecentlyViewActivityFragment extends Fragment {

    public RecentlyViewActivityFragment() {
    }

    AbsListView listView;

    /**
     * List read when the view is created; the tap handler indexes into it by row position.
     */
    ArrayList<Movie> movies;
    SearchVideoAdapter adapter;
    private TextView noMoviesHeaderTv;
    private TextView noMoviesDescTv;
    MovieDataSource dataSource = new MovieDataSource();
    private View noMovieMessageContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recently, container, false);
        listView = (AbsListView) rootView.findViewById(R.id.list_view);
        movies = dataSource.getWatchedMovies();
        adapter = new SearchVideoAdapter(getActivity(), R.layout.item_search_video, movies);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Movie movie = movies.get(position);
                displayMovieDetail(movie);
            }
        });

        noMoviesHeaderTv = (TextView) rootView.findViewById(R.id.noMovieTitleTv);
        noMoviesDescTv = (TextView) rootView.findViewById(R.id.noMovieDescTv);
        noMovieMessageContainer = rootView.findViewById(R.id.noMovieMessageBox);
        // Exactly one of the list and the message box is visible; an empty history shows the
        // message instead.
        if(movies.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            noMovieMessageContainer.setVisibility(View.GONE);
        }else {
            displayNoMovieMessage();
        }
        return rootView;
    }

    private void displayMovieDetail(Movie selectedMovie) {
        Intent movieDetailIntent = new Intent(getActivity(), VideoDetailActivity.class);
        // The movie is passed whole as an intent extra under VideoDetailActivity.MOVIE_EXTRA.
        movieDetailIntent.putExtra(VideoDetailActivity.MOVIE_EXTRA, selectedMovie);
        startActivity(movieDetailIntent);
    }

    /**
     * Follows a clear in storage: it reloads from storage, which is then expected to be empty, and
     * shows the message box without checking the count.
     */
    public void clearAllItems() {
        ArrayList<Movie> movies = dataSource.getWatchedMovies();
        adapter.updateList(movies);

        /** No movies message box will be shown */
        displayNoMovieMessage();
    }

    /**
     * Called after undo, so the list is made visible without checking whether the reloaded history
     * has entries.
     */
    public void updateRecentlyViewItems() {
        ArrayList<Movie> movies = dataSource.getWatchedMovies();
        adapter.updateList(movies);

        listView.setVisibility(View.VISIBLE);
        noMovieMessageContainer.setVisibility(View.GONE);
    }

    /**
     * Sets the empty-state texts and fonts each time it is shown, then hides the list.
     */
    private void displayNoMovieMessage() {
        noMoviesHeaderTv.setText("No Recently watched videos");
        noMoviesDescTv.setText("Previously watched items will be added here.");
        noMoviesDescTv.setTypeface(FontUtil.getThinFontType(getActivity()));
        noMoviesHeaderTv.setTypeface(FontUtil.getLightFontType(getActivity()));
        noMovieMessageContainer.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }
}
