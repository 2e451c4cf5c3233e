package com.dorsaria.cinematix.model;

import com.dorsaria.cinematix.db.MovieDataSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A portal video. List entries carry id, title, thumbnail and sort number; the other fields come
 * from the detail request through MovieDataSource.
 */
public class Movie implements Serializable {
    public static final String TYPE_TV_SHOW = "tv_show";

    public String movieId;
    public String title;
    public String thumbnailUrl;
    public String movieUrl;
    public String movieDesc;
    public String genreId;
    public String genreTitle;
    public int genreSortNum;
    public int sortNum;
    public String mpaaRating;
    public String releasedYear;
    public String movieLength;
    public String moreInfo;
    public String movieType;
    public String startRating;
    public int playLength;
    public int recentlyPosition;
    public boolean isFavorites;
    public boolean recentlyWatched;

    public void populateJSONObject(JSONObject object) throws JSONException {
        populateRelated(object);
        sortNum = object.optInt("sort_num");
    }

    public void populateRelated(JSONObject object) throws JSONException {
        movieId = object.getString("id");
        title = object.getString("title");
        thumbnailUrl = object.optString("thumbnail");
    }

    /**
     * The portal's id of this video: a featured copy is stored under its id with
     * MovieDataSource.FEATURED_ITEM_VIDEO appended, which the portal does not know.
     */
    public String getRelatedUrl() {
        return movieId.replace(MovieDataSource.FEATURED_ITEM_VIDEO, "");
    }

    public boolean isTVShow() {
        return TYPE_TV_SHOW.equals(movieType);
    }
}
