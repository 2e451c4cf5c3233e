package com.dorsaria.cinematix.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One subtitle track of a movie; index is its place among the movie's parsed captions.
 */
public class Caption implements Serializable {
    public String movieId;
    public int index;
    public String captionUrl;
    public String language;
    public String code;
    public boolean isDefault;

    public void populateCaption(JSONObject object) throws JSONException {
        captionUrl = object.getString("url");
        language = object.getString("language");
        code = object.optString("code");
        isDefault = object.optBoolean("default");
    }
}
