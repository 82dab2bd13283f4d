/*
 * Mutable holder for one episode's display data and watch state, read and written through a getter
 * and setter per field. Nothing here checks or derives values, so fields that are never set stay
 * null, false or 0. Season and episode are plain numbers; two-digit forms such as "01" are built
 * in MovieInfo, not here.
 */
package com.prinonia.it.model;

/**
 * One episode of a season, as listed by ListEpisodeAdapter.
 */
public class Episode {
    private String name;
    private String overview;
    private String date;
    private String thumb;
    private boolean recent;
    private boolean watched;
    /** Length in minutes; 0 when unknown. */
    private long duration;
    private int percent;
    private int season;
    private int episode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public boolean isRecent() {
        return recent;
    }

    public void setRecent(boolean recent) {
        this.recent = recent;
    }

    public boolean isWatched() {
        return watched;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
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
}
