/*
 * Fixed record of one episode of a show, given as its Movies entry together with the season, the
 * episode number and an air time kept as text, all set once in the constructor.
 */
package com.prinonia.it.model;

/**
 * One calendar row: an episode of a show and when it airs.
 */
public class CalendarData {
    private final int season;
    private final int episode;
    private final String time;
    private final Movies movies;

    public CalendarData(int season, int episode, String time, Movies movies) {
        this.season = season;
        this.episode = episode;
        this.time = time;
        this.movies = movies;
    }

    public int getSeason() {
        return season;
    }

    public int getEpisode() {
        return episode;
    }

    public String getTime() {
        return time;
    }

    public Movies getMovies() {
        return movies;
    }
}
