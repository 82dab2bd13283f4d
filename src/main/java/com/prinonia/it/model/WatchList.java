/*
 * Mutable holder for one saved watchlist entry: the title's id as text, its name and type, images,
 * info text and year, and the time it was added. Setters do no checks, so unset fields stay null
 * or 0.
 */
package com.prinonia.it.model;

/**
 * One entry of the local watchlist.
 */
public class WatchList {
    /**
     * The id is kept as a String here, unlike the long id in Movies, so it has to be converted
     * when moving between the two.
     */
    private String mMovieId;
    private String name;
    /** 0 movie, 1 show (the movie type of DetailActivity). */
    private int tmdb_type;
    private String cover;
    private String thumb;
    private String info;
    private String year;
    /** Seconds since the epoch. */
    private long timeAdd;

    public String getmMovieId() {
        return mMovieId;
    }

    public void setmMovieId(String mMovieId) {
        this.mMovieId = mMovieId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTmdb_type() {
        return tmdb_type;
    }

    public void setTmdb_type(int tmdb_type) {
        this.tmdb_type = tmdb_type;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public long getTimeAdd() {
        return timeAdd;
    }

    public void setTimeAdd(long timeAdd) {
        this.timeAdd = timeAdd;
    }
}
