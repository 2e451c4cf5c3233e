/*
 * Adapts a list of Movie objects to grid cells that show a thumbnail, a title and a star rating.
 * The super constructor gets no list, so getCount and getItem are overridden to read this
 * adapter's own movies field. updateList replaces that list's contents in place and notifies the
 * grid. Rows are recycled through a holder kept in each row's tag.
 */
package com.dorsaria.cinematix.view.videoList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.util.FontUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class VideoListAdapter extends ArrayAdapter<Movie> {

    /**
     * This is the caller's list itself, not a copy, and updateList mutates it in place.
     */
    ArrayList<Movie> movies;
    MovieItemHolder itemHolder;
    private Context mContext;

    public VideoListAdapter(Context context, int textViewResourceId, ArrayList<Movie> movies) {
        super(context, textViewResourceId);
        this.movies = movies;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        Movie movie = movies.get(position);
        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a fresh row is inflated and has its views looked up; a recycled row reuses the
        // holder stored in its tag.
        if (row == null) {
            row = inflater.inflate(R.layout.item_movie, null);

            itemHolder = new MovieItemHolder();

            itemHolder.thumbnail = (ImageView) row.findViewById(R.id.movie_thumbnail);
            itemHolder.movieTitleTv = (TextView) row.findViewById(R.id.movie_title);
            itemHolder.ratingBar = (RatingBar) row.findViewById(R.id.rating_bar);

            row.setTag(itemHolder);
        }
        else
            itemHolder = (MovieItemHolder) row.getTag();

        // Picasso shows the placeholder until the thumbnail loads into the recycled ImageView.
        Picasso.with(mContext).load(movie.thumbnailUrl).placeholder(R.drawable.empty_thumbnail).into(itemHolder.thumbnail);
        itemHolder.movieTitleTv.setText(movie.title);
        itemHolder.movieTitleTv.setTypeface(FontUtil.getMediumFontType(mContext));

        // startRating is text: "3.5" shows three and a half stars, while null or non-numeric text
        // makes parseFloat throw and the bar shows 0.
        try {
            float rating = Float.parseFloat(movie.startRating);
            itemHolder.ratingBar.setRating(rating);

        }catch (Exception e){
            itemHolder.ratingBar.setRating(0);
        }


        return row;
    }

    @Override
    public int getCount() {
        return movies.size();
    }

    @Override
    public Movie getItem(int position) {
        return movies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void updateList(ArrayList<Movie> movies) {
        // Copy first, the given list may be this adapter's own list
        ArrayList<Movie> newMovies = new ArrayList<Movie>(movies);
        this.movies.clear();
        this.movies.addAll(newMovies);
        // Notifying makes the grid call getCount and getView again against the refilled list.
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so getView skips findViewById on reuse.
     */
    public static class MovieItemHolder {

        private ImageView thumbnail;
        private TextView movieTitleTv;
        private RatingBar ratingBar;

    }
}
