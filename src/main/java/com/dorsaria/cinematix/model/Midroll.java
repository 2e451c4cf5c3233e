package com.dorsaria.cinematix.model;

/**
 * One midroll marker of a movie's ad schedule: time in seconds, how many ads, and whether it has
 * been played.
 */
public class Midroll {
    public int time;
    public int count;
    public boolean played;
}
