/*
 * Displays one tab's movies in a grid. newInstance packs a Genre and a SubGenre into the
 * arguments. onCreateView uses the sub-genre's isFeaturedItems flag to choose between a genre-wide
 * fetch and a sub-genre fetch, and the response is written to MovieDataSource. buildGridView then
 * reads stored movies by subGenre.subGenreId, binds them through VideoListAdapter and sets
 * isListBuilt. refreshVideos, called from onCreateView, onResume and configuration changes,
 * re-reads and rebinds only once that flag is set. Taps go to the host activity through the
 * listener captured in onAttach and cleared in onDetach.
 */
package com.dorsaria.cinematix.view.videoList;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.db.MovieDataSource;
import com.dorsaria.cinematix.db.SubGenresDataSource;
import com.dorsaria.cinematix.main.CinematixApplication;
import com.dorsaria.cinematix.model.Genre;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.model.SubGenre;
import com.dorsaria.cinematix.service.request.GetMoviesServiceRequest;
import com.dorsaria.cinematix.service.request.GetSubgenreMovieService;
import com.dorsaria.cinematix.service.response.GetSubgenreMoviesResponse;
import com.dorsaria.cinematix.service.response.MoviesListResponse;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link VideoListFragment.VideoListFragmentListener} interface
 * to handle interaction events.
 * Use the {@link VideoListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VideoListFragment extends Fragment {

    /**
     * Argument keys under which newInstance stores the Genre and SubGenre and onCreate reads them
     * back.
     */
    private static final String ARG_GENRE = "Genre Arg";
    private static final String ARG_SUBGENRE = "SubGenre Arg";

    private Genre genre;
    private SubGenre subGenre;

    private VideoListFragmentListener mListener;

    /**
     * Replaced on each read from MovieDataSource; the click listener indexes this list by grid
     * position.
     */
    private ArrayList<Movie> movies;

    private GridView gridView;
    private VideoListAdapter adapter;

    private ProgressBar mProgressView;

    /**
     * Becomes true only after buildGridView binds a grid, so refreshVideos does nothing before the
     * first response arrives.
     */
    private Boolean isListBuilt = false;

    private MovieDataSource movieDataSource = new MovieDataSource();
    private SubGenresDataSource subGenresDataSource = new SubGenresDataSource();


    public VideoListFragment() {
        // Required empty public constructor
    }


    /**
     * Data goes into arguments rather than constructor parameters because the framework re-creates
     * fragments through the empty constructor and restores their arguments.
     */
    public static VideoListFragment newInstance(Genre genre,SubGenre subGenre) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_GENRE, genre);
        args.putSerializable(ARG_SUBGENRE,subGenre);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            genre = (Genre) getArguments().getSerializable(ARG_GENRE);
            subGenre = (SubGenre) getArguments().getSerializable(ARG_SUBGENRE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_video_list, container, false);
        gridView = (GridView) rootView.findViewById(R.id.grid_view);
        mProgressView = (ProgressBar) rootView.findViewById(R.id.main_progress);
        // The spinner stays visible until a fetch callback hides it.
        showProgress(true);

        // subGenre must be non-null here; the featured flag set by the activity selects the
        // genre-wide endpoint.
        if (subGenre.isFeaturedItems) {
            fetchForGenreMovie();
        } else {
            fetchForSubgenreMovie();
        }
        // On first creation this does nothing because isListBuilt is still false. If the view is
        // re-created after an earlier build, it rebinds stored movies into the new grid at once.
        refreshVideos();
        return rootView;
    }

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The null check covers calls made before onCreateView has found the progress bar.
            if (mProgressView != null) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }

        } else {
            if (mProgressView != null) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
        }
    }

    private void fetchForSubgenreMovie() {
        if (subGenre != null) {
            String url;
            if(CinematixApplication.getInstance().getIabManager().isSubscribed()) {
                String productId = CinematixApplication.getInstance().getIabManager().getSubscribedProductId();
                // Subscribed users get their product id appended as active_subs; subgenre_id
                // selects which sub-genre's videos are returned.
                url = "http://p4.videoportal.example/portal/v4/api_native2/listVideosForSubgenre.php?api_key=DEV&active_subs="+productId+"&subgenre_id="+subGenre.subGenreId;

            }
            else {
                url = "http://p4.videoportal.example/portal/v4/api_native2/listVideosForSubgenre.php?api_key=DEV&subgenre_id="+subGenre.subGenreId;
            }
            showProgress(true);

            GetSubgenreMovieService movieRequest = new GetSubgenreMovieService(url, subGenre,getActivity(), new Response.Listener<GetSubgenreMoviesResponse>() {
                @Override
                public void onResponse(GetSubgenreMoviesResponse getMoviesResponse) {
                    try {
                        // Writing before buildGridView lets it read the new rows back by
                        // subGenreId.
                        movieDataSource.createMoviesWithSubgenre(getMoviesResponse.movies,subGenre);
                        buildGridView();
                    } catch (JSONException e) {
                        showProgress(false);
                        e.printStackTrace();
                        buildGridView(); // the videos stored so far
                    }
                    // Reached after both success and a parse failure. On a network error only the
                    // spinner is hidden and no grid is built.
                    showProgress(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showProgress(false);
                }
            });

            RequestQueue requestQueue = CinematixApplication.getInstance().getRequestQueue();
            requestQueue.add(movieRequest);


        }
    }

    private void fetchForGenreMovie() {
        if (subGenre != null) {
            String url;
            if(CinematixApplication.getInstance().getIabManager().isSubscribed()) {
                String productId = CinematixApplication.getInstance().getIabManager().getSubscribedProductId();
                // The featured endpoint is keyed by genreId, not subGenreId.
                url = "http://p4.videoportal.example/portal/v4/api_native2/listVideosForGenre.php?api_key=DEV&active_subs="+productId+"&genre_id="+subGenre.genreId;
            }
            else {
                url = "http://p4.videoportal.example/portal/v4/api_native2/listVideosForGenre.php?api_key=DEV&genre_id="+subGenre.genreId;
            }
            GetMoviesServiceRequest movieRequest = new GetMoviesServiceRequest(url, subGenre,getActivity(), new Response.Listener<MoviesListResponse>() {
                @Override
                public void onResponse(MoviesListResponse moviesListResponse) {
                    try {
                        // The response can arrive after the fragment has left its activity, when
                        // getActivity would return null for the adapter.
                        if(isAdded()) {
                            movieDataSource.createFeaturedItems(moviesListResponse.movies,subGenre);
                            buildGridView();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(isAdded()) buildGridView(); // the videos stored so far
                    }
                    showProgress(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures are only logged and the spinner hidden; the grid is left as
                    // it was.
                    Log.i(null,"Error: " + error.getMessage());
                    showProgress(false);
                }
            });

            RequestQueue requestQueue = CinematixApplication.getInstance().getRequestQueue();
            requestQueue.add(movieRequest);
        }
    }

    private void refreshVideos() {
        if (isListBuilt) {
            // Reads the store again so items written since the last build appear.
            movies = movieDataSource.getMoviesWithGenreId(subGenre.subGenreId);

            if(adapter == null) {
                adapter = new VideoListAdapter(getActivity(), R.layout.item_movie, movies);
            }

            // updateList copies into the adapter's own list, so its contents match the movies
            // field that the click listener indexes.
            adapter.updateList(movies);
            adapter.notifyDataSetChanged();
            gridView.invalidateViews();
            gridView.setAdapter(adapter);
            // The column count comes from resources, so it follows configuration-specific values
            // such as orientation.
            int numberOfColumn = getResources().getInteger(R.integer.video_number_column);
            gridView.setNumColumns(numberOfColumn);

        }
    }

    private void buildGridView() {
        // For the featured tab, subGenreId holds the genre id, so this reads the featured rows
        // stored under that id.
        movies = movieDataSource.getMoviesWithGenreId(subGenre.subGenreId);
        if(adapter == null && isAdded()) {
            adapter = new VideoListAdapter(getActivity(), R.layout.item_movie, movies);
        }

        // If the view is not yet created, nothing is bound and isListBuilt stays false.
        if (gridView != null){
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the movies field as it was when the tap happened.
                    Movie movie = movies.get(position);

                    if (mListener!=null) {
                        mListener.handleMovieTapped(movie);
                    }
                }
            });

            isListBuilt = true;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a ClassCastException
            // naming the activity.
            mListener = (VideoListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshVideos rebinds only after a build; the extra update below refills the adapter
        // with the movies just read.
        refreshVideos();
        if(adapter != null && gridView != null) {
            adapter.updateList(movies);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides any spinner left showing, then rebinds only if a grid was already built.
        showProgress(false);
        refreshVideos();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that taps arriving after detach are dropped by the listener's null check.
        mListener = null;
    }

    /**
     * Implemented by the hosting activity to be told when a movie is tapped.
     */
    public interface VideoListFragmentListener {
        /**
         * Called from the grid's click listener with the tapped Movie.
         */
        public void handleMovieTapped(Movie movie);
    }

}
