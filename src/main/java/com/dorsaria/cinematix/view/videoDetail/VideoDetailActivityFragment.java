package com.dorsaria.cinematix.view.videoDetail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.db.MovieDataSource;
import com.dorsaria.cinematix.main.CinematixApplication;
import com.dorsaria.cinematix.model.Caption;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.service.request.GetEpisodesService;
import com.dorsaria.cinematix.service.request.GetMovieDetailService;
import com.dorsaria.cinematix.service.request.GetRelatedVideoServiceRequest;
import com.dorsaria.cinematix.service.response.GetEpisodeResponse;
import com.dorsaria.cinematix.service.response.GetMovieDetailResponse;
import com.dorsaria.cinematix.service.response.GetRelatedVideoResponse;
import com.dorsaria.cinematix.view.zappo.DeviceRendererActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The detail screen's body: the movie's fields and play control, its related videos and a TV
 * show's episodes. updateMovie shows a movie and fetches its details from the portal.
 */
public class VideoDetailActivityFragment extends Fragment {

    private Movie movie;
    private String videoDetailJson;
    private ArrayList<Caption> captions;
    private ArrayList<Movie> relatedMovies = new ArrayList<Movie>();
    private ArrayList<Movie> episodes = new ArrayList<Movie>();
    private RelatedVideoAdapter relatedAdapter;
    private RelatedVideoAdapter episodeAdapter;
    private MovieDataSource movieDataSource = new MovieDataSource();

    private ImageView thumbnail;
    private TextView titleTv;
    private TextView descTv;
    private TextView mpaaRatingTv;
    private TextView lengthTv;
    private RatingBar starRating;
    private View playButton;

    public VideoDetailActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_detail, container, false);
        thumbnail = (ImageView) rootView.findViewById(R.id.movie_thumbnail);
        titleTv = (TextView) rootView.findViewById(R.id.movie_title);
        descTv = (TextView) rootView.findViewById(R.id.movie_desc);
        mpaaRatingTv = (TextView) rootView.findViewById(R.id.movie_mpaa_rating);
        lengthTv = (TextView) rootView.findViewById(R.id.movie_length);
        starRating = (RatingBar) rootView.findViewById(R.id.star_rating);

        // Enabled once the details have brought the stream and the ad schedule.
        playButton = rootView.findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VideoDetailActivity) getActivity()).handlePlayMovie(videoDetailJson, captions);
            }
        });

        relatedAdapter = new RelatedVideoAdapter(getActivity(), R.layout.item_related_movie, relatedMovies);
        ListView relatedList = (ListView) rootView.findViewById(R.id.related_list);
        relatedList.setAdapter(relatedAdapter);
        relatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMovie(relatedMovies.get(position), false);
            }
        });

        episodeAdapter = new RelatedVideoAdapter(getActivity(), R.layout.item_related_movie, episodes);
        ListView episodeList = (ListView) rootView.findViewById(R.id.episode_list);
        episodeList.setAdapter(episodeAdapter);
        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMovie(episodes.get(position), true);
            }
        });
        return rootView;
    }

    /**
     * Shows the movie at once, then asks the portal for its details and related videos. The movie
     * object is kept, and the details are written into it when they arrive.
     */
    public void updateMovie(Movie movie) {
        this.movie = movie;
        Picasso.with(getActivity()).load(movie.thumbnailUrl).placeholder(R.drawable.empty_thumbnail).into(thumbnail);
        showMovie();
        fetchForMovieDetail();
        fetchForRelatedVideos();
    }

    private void showMovie() {
        titleTv.setText(movie.title);
        descTv.setText(movie.movieDesc);
        mpaaRatingTv.setText(movie.mpaaRating);
        lengthTv.setText(movie.movieLength);
        try {
            starRating.setRating(Float.parseFloat(movie.startRating));
        } catch (Exception e) {

        }
    }

    private void fetchForMovieDetail() {
        String url;
        if (CinematixApplication.getInstance().getIabManager().isSubscribed()) {
            String productId = CinematixApplication.getInstance().getIabManager().getSubscribedProductId();
            url = "https://api.videoservice.example/portal/v4/api_native2/getVideoDetail.php?api_key=DEV&active_subs=" + productId + "&video_id=";
        } else {
            url = "https://api.videoservice.example/portal/v4/api_native2/getVideoDetail.php?api_key=DEV&video_id=";
        }
        GetMovieDetailService request = new GetMovieDetailService(url, movie, getActivity(), new Response.Listener<GetMovieDetailResponse>() {
            @Override
            public void onResponse(GetMovieDetailResponse response) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject detail = movieDataSource.updateMovieDetail(movie, response);
                    if (detail != null) {
                        videoDetailJson = detail.toString();
                    }
                    captions = movieDataSource.getMovieCaptions(movie, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showDetail();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        CinematixApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Copies the stored detail fields into the shown movie, which the activity holds too, so its
     * later writes (watched flag, player) carry them. The flags stay as the movie has them.
     */
    private void showDetail() {
        Movie stored = movieDataSource.findExistingMovie(movie.movieId);
        if (stored != null) {
            movie.movieDesc = stored.movieDesc;
            movie.movieUrl = stored.movieUrl;
            movie.releasedYear = stored.releasedYear;
            movie.moreInfo = stored.moreInfo;
            movie.mpaaRating = stored.mpaaRating;
            movie.movieLength = stored.movieLength;
            movie.movieType = stored.movieType;
            movie.startRating = stored.startRating;
            movie.playLength = stored.playLength;
        }
        showMovie();
        playButton.setEnabled(videoDetailJson != null);

        VideoDetailActivity activity = (VideoDetailActivity) getActivity();
        activity.movieWebUrl = movie.moreInfo;
        activity.supportInvalidateOptionsMenu();

        if (movie.isTVShow()) {
            fetchForEpisodes();
        }
    }

    private void fetchForRelatedVideos() {
        GetRelatedVideoServiceRequest request = new GetRelatedVideoServiceRequest(movie, getActivity(), new Response.Listener<GetRelatedVideoResponse>() {
            @Override
            public void onResponse(GetRelatedVideoResponse response) {
                try {
                    relatedAdapter.updateList(movieDataSource.parseRelatedVideos(response.movies));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        CinematixApplication.getInstance().getRequestQueue().add(request);
    }

    private void fetchForEpisodes() {
        GetEpisodesService request = new GetEpisodesService(movie, getActivity(), new Response.Listener<GetEpisodeResponse>() {
            @Override
            public void onResponse(GetEpisodeResponse response) {
                try {
                    episodeAdapter.updateList(movieDataSource.parseRelatedVideos(response.movies));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        CinematixApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * A movie not stored yet is saved first, so its details can be stored when its screen fetches
     * them; a stored one opens as stored, keeping its genre and details.
     */
    private void openMovie(Movie selected, boolean tvShowEpisode) {
        // The stored row carries the favourite and watched flags that a listed entry lacks.
        Movie stored = movieDataSource.findExistingMovie(selected.movieId);
        if (stored == null) {
            movieDataSource.saveSearchedMovie(selected);
            stored = movieDataSource.findExistingMovie(selected.movieId);
        }
        Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
        intent.putExtra(VideoDetailActivity.MOVIE_EXTRA, stored);
        intent.putExtra(VideoDetailActivity.TV_SHOW_EPISODE, tvShowEpisode);
        startActivity(intent);
    }

    /**
     * Saves the shown thumbnail to a cache file and returns its shareable Uri, or null when no
     * image is shown or it can't be written.
     */
    public Uri saveImageToTemp() {
        Drawable drawable = thumbnail.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        try {
            File file = new File(getActivity().getCacheDir(), "share_thumbnail.png");
            FileOutputStream out = new FileOutputStream(file);
            ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return FileProvider.getUriForFile(getActivity(), "com.dorsaria.cinematix.fileprovider", file);
        } catch (IOException e) {
            return null;
        }
    }

    public void playOnTv() {
        Intent intent = new Intent(getActivity(), DeviceRendererActivity.class);
        intent.putExtra(DeviceRendererActivity.MOVIE_EXTRA, movie);
        startActivity(intent);
    }
}
