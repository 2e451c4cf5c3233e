package com.dorsaria.cinematix.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A portal genre. Its id is the property name that GetGenresServiceRequest stores under "key".
 */
public class Genre implements Serializable {
    public String genreId;
    public String title;
    public int genreSortNum;

    public void populateJSONObject(JSONObject object) throws JSONException {
        genreId = object.getString("key");
        title = object.getString("name");
        genreSortNum = object.optInt("sort_num");
    }
}
