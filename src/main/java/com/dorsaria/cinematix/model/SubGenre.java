package com.dorsaria.cinematix.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A sub-genre of one genre. GetSubgenresServiceRequest drops the property names, so the id comes
 * from the entry itself.
 */
public class SubGenre implements Serializable {
    public String subGenreId;
    public String genreId;
    public String title;
    public int genreSortNum;
    public boolean isFeaturedItems;

    public void populateJSONObject(JSONObject object) throws JSONException {
        subGenreId = object.getString("id");
        title = object.getString("name");
        genreSortNum = object.optInt("sort_num");
    }
}
