package com.prinonia.it.model;

/**
 * One title of a list (movie or show); an id of -111 marks the "see all" entry.
 */
public class Movies {
    /**
     * TMDB id, 0 when the JSON lacks it; -111 is taken by the see-all entry.
     */
    private long id;
    /** 0 movie, 1 show. */
    private int type;
    private String title;
    private String thumb;
    private String cover;
    private String overview;
    /** Release or first air date, e.g. "2019-05-01". */
    private String date;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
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

    /**
     * The year of the date: "2019-05-01" gives "2019"; an empty or missing date gives "".
     */
    public String getYearSplit() {
        if (date == null || date.isEmpty()) {
            return "";
        }
        // Only text before the first dash is kept. A date with no dash, e.g. "2019", comes back
        // whole.
        int dash = date.indexOf('-');
        return dash >= 0 ? date.substring(0, dash) : date;
    }
}
