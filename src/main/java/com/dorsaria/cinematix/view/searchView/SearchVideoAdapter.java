/*
 * Binds Movie records to search result rows built from item_search_video, showing a thumbnail,
 * title, length, MPAA rating and star rating. The adapter reads its own reference to the caller's
 * list instead of ArrayAdapter storage, so getCount, getItem and getView all go through that list,
 * and updateList refills it in place before telling the list view to redraw. Each row's child
 * views are cached in a holder kept as the row's tag.
 */
package com.dorsaria.cinematix.view.searchView;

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

public class SearchVideoAdapter extends ArrayAdapter<Movie> {
    ArrayList<Movie> movieArrayList;
    private Context mContext;
    /**
     * Reassigned on every getView call; it only ever points at the holder of the row being bound.
     */
    SearchedMovieItemHolder itemHolder;

    public SearchVideoAdapter(Context context, int resource, ArrayList<Movie> videos) {
        // No list reaches the superclass, so its own storage stays empty; getCount and getItem are
        // overridden for that reason.
        super(context, resource);

        this.mContext = context;
        this.movieArrayList = videos;
    }

    @Override
    public int getCount() {
        return this.movieArrayList.size();
    }

    @Override
    public Movie getItem(int position) {
        return movieArrayList.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Movie video = movieArrayList.get(position);
        final LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView==null){
            convertView = inflater.inflate(R.layout.item_search_video, null);
            itemHolder = new SearchedMovieItemHolder();

            itemHolder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            itemHolder.movieTitle = (TextView) convertView.findViewById(R.id.movie_title);
            itemHolder.movieLength = (TextView) convertView.findViewById(R.id.movie_length);
            itemHolder.starRating = (RatingBar) convertView.findViewById(R.id.star_rating);
            itemHolder.ratingTv = (TextView) convertView.findViewById(R.id.movie_mpaa_rating);
            convertView.setTag(itemHolder);
        }
        else{
            itemHolder = (SearchedMovieItemHolder) convertView.getTag();
        }

        // Every field is set on each call, so a recycled row never keeps the previous movie's text
        // or picture; Picasso shows empty_thumbnail until the image loads.
        Picasso.with(mContext).load(video.thumbnailUrl).placeholder(R.drawable.empty_thumbnail).into(itemHolder.thumbnail);
        itemHolder.movieTitle.setTypeface(FontUtil.getMediumFontType(mContext));
        itemHolder.movieTitle.setText(video.title);
        itemHolder.movieLength.setTypeface(FontUtil.getLightFontType(mContext));
        itemHolder.movieLength.setText(video.movieLength);
        itemHolder.ratingTv.setTypeface(FontUtil.getLightFontType(mContext));
        itemHolder.ratingTv.setText(video.mpaaRating);

        // startRating is text. A null or unparseable value throws here, and the bar shows no stars.
        try {
            // "3.5" parses to 3.5f and goes to the bar unchanged.
            float rating = Float.parseFloat(video.startRating);
            itemHolder.starRating.setRating(rating);
        } catch (Exception e) {
            itemHolder.starRating.setRating(0);
        }

        return convertView;
    }

    public static class SearchedMovieItemHolder {
        private ImageView thumbnail;
        private TextView movieTitle;
        private TextView movieLength;
        private RatingBar starRating;
        private TextView ratingTv;
    }

    /**
     * Mutates the shared list rather than swapping the reference, so the caller's list changes
     * too.
     */
    public void updateList(ArrayList<Movie> movies) {
        this.movieArrayList.clear();
        this.movieArrayList.addAll(movies);
        notifyDataSetChanged();
    }
}
