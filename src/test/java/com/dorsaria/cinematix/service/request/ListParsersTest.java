/*
 * Feeds canned JSON bodies to the genre and sub-genre requests and checks how each parser maps the
 * entries of the "data" object. Genre entries gain their property name as "key"; sub-genre entries
 * do not.
 */
package com.dorsaria.cinematix.service.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import com.dorsaria.cinematix.model.Genre;
import com.dorsaria.cinematix.service.response.GenresListResponse;
import com.dorsaria.cinematix.service.response.GetSubgenresResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListParsersTest {

    /**
     * Builds a Volley response whose body is the given JSON as UTF-8 bytes.
     */
    private static NetworkResponse body(String json) {
        return new NetworkResponse(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listEntriesGetTheirPropertyNameAsKeyInJsonOrder() {
        // Parsing needs only the base URL, so the other constructor arguments are null.
        GetGenresServiceRequest request = new GetGenresServiceRequest(null, "http://x/", null, null);
        // The entries come out in JSON order, "5" before "2", not sorted by key. The property name
        // "5" also replaces the entry's own "key" value "old".
        GenresListResponse response = request.parseNetworkResponse(
                body("{\"result\":\"200\",\"data\":{\"5\":{\"name\":\"Drama\",\"key\":\"old\"},\"2\":{\"name\":\"Comedy\"}}}")).result;
        assertEquals(2, response.genres.size());
        assertEquals("5", response.genres.get(0).get("key"));
        assertEquals("Drama", response.genres.get(0).get("name"));
        assertEquals("2", response.genres.get(1).get("key"));

        // When "data" is an empty array instead of an object, genres is null rather than an empty
        // list.
        assertNull(request.parseNetworkResponse(body("{\"result\":\"200\",\"data\":[]}")).result.genres);
    }

    @Test
    public void subGenresDropTheirPropertyNames() {
        Genre genre = new Genre();
        genre.genreId = "1";
        GetSubgenresServiceRequest request = new GetSubgenresServiceRequest(null, "http://x/?a=b", genre, null, null);
        // The base URL already has a query, so genre_id is added after "&".
        assertEquals("http://x/?a=b&genre_id=1", request.getUrl());
        // This body has no "result" field, and the entries still parse.
        GetSubgenresResponse response = request.parseNetworkResponse(
                body("{\"data\":{\"3\":{\"id\":\"3\"},\"1\":{\"id\":\"1\"}}}")).result;
        assertEquals("3", response.subGenres.get(0).get("id"));
        assertNull(response.subGenres.get(0).get("key"));
    }
}
