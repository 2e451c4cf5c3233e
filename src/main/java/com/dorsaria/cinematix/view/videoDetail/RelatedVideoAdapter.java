/*
 * Binds related Movie records to item_related_movie rows showing a thumbnail and title. It reads
 * the caller's list directly instead of ArrayAdapter storage, and updateList refills that list in
 * place before asking the list view to redraw.
 */
package com.dorsaria.cinematix.view.videoDetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaria.cinematix.R;
import com.dorsaria.cinematix.model.Movie;
import com.dorsaria.cinematix.util.FontUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RelatedVideoAdapter extends ArrayAdapter<Movie> {
    private Context mContext;
    RelatedMovieItemHolder itemHolder;

    ArrayList<Movie> movieArrayList;

    public RelatedVideoAdapter(Context context, int resource,ArrayList<Movie> movies) {
        // No list goes to the superclass, so getCount and getItem are overridden to read
        // movieArrayList.
        super(context, resource);
        this.movieArrayList = movies;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return this.movieArrayList.size();
    }

    @Override
    public Movie getItem(int position) {
        return this.movieArrayList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Movie movie = this.movieArrayList.get(position);
        final LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated and its holder built only when no recycled view is offered;
        // otherwise the holder comes back from the tag.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.item_related_movie, null);
            itemHolder = new RelatedMovieItemHolder();
            itemHolder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            itemHolder.movieTitle = (TextView) convertView.findViewById(R.id.movie_title);
            convertView.setTag(itemHolder);
        }
        else{
            itemHolder = (RelatedMovieItemHolder) convertView.getTag();
        }

        // Thumbnail and title are rebound on every call so recycled rows drop the previous movie;
        // empty_thumbnail shows until Picasso finishes loading.
        Picasso.with(mContext).load(movie.thumbnailUrl).placeholder(R.drawable.empty_thumbnail).into(itemHolder.thumbnail);
        itemHolder.movieTitle.setTypeface(FontUtil.getLightFontType(mContext));
        itemHolder.movieTitle.setText(movie.title);

        return convertView;
    }

    public static class RelatedMovieItemHolder {
        private ImageView thumbnail;
        private TextView movieTitle;
        private ImageView arrowImage;
    }

    /**
     * Clears and refills the shared list, so the caller's list changes as well.
     */
    public void updateList(ArrayList<Movie> movies) {
        movieArrayList.clear();
        movieArrayList.addAll(movies);
        notifyDataSetChanged();
    }
}
