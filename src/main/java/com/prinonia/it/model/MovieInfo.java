/*
 * Serializable so LinkActivity can read it back from the "movie_info" intent extra. It carries the
 * title's identity (title, year, IMDb and TMDB ids) and, for a show, the chosen season and
 * episode, plus zero-padded forms of those numbers for file names.
 */
package com.prinonia.it.model;

import java.io.Serializable;

/**
 * What the link providers need to know of one title (and, for a show, one episode).
 */
public class MovieInfo implements Serializable {
    private String title;
    private String year;
    private String imdbId;
    /** 0 movie, 1 show. */
    private int mType;
    private int season;
    private int episode;
    /**
     * LinkActivity passes this to the VidEasy provider's search.
     */
    private long tmdbId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getImdbId() {
        return imdbId;
    }

    public void setImdbId(String imdbId) {
        this.imdbId = imdbId;
    }

    public int getmType() {
        return mType;
    }

    public void setmType(int mType) {
        this.mType = mType;
    }

    public int getSeason() {
        return season;
    }

    public void setSeason(int season) {
        this.season = season;
    }

    public int getEpisode() {
        return episode;
    }

    public void setEpisode(int episode) {
        this.episode = episode;
    }

    public long getTmdbId() {
        return tmdbId;
    }

    public void setTmdbId(long tmdbId) {
        this.tmdbId = tmdbId;
    }

    /** Two digits, e.g. season 1 gives "01". */
    public String getSeasonString() {
        // Locale.US keeps the digits ASCII on any device locale; numbers above 99 are not cut, so
        // 120 gives "120".
        return String.format(java.util.Locale.US, "%02d", season);
    }

    /** Two digits, e.g. episode 2 gives "02". */
    public String getEpisodeString() {
        return String.format(java.util.Locale.US, "%02d", episode);
    }
}
