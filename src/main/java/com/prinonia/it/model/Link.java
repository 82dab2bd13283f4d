/*
 * Mutable holder for one link as a provider reports it. LinkActivity plays or downloads the URL,
 * sending the Referer with the download, and shows host and quality in its list row; the size and
 * colour fields are extras. Unset strings stay null, which a TextView shows as empty.
 */
package com.prinonia.it.model;

/**
 * One playable link found by a provider.
 */
public class Link {
    private String quality;
    private String url;
    /**
     * This may be null: links built by CryptoUtils.parseHlsPlaylist set only quality and url.
     */
    private String referer;
    private String host;
    private String infoTwo;
    /** Estimated size in GB, picked from the quality. */
    private double realSize;
    private int colorCode;
    private int colorTwo;

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getInfoTwo() {
        return infoTwo;
    }

    public void setInfoTwo(String infoTwo) {
        this.infoTwo = infoTwo;
    }

    public double getRealSize() {
        return realSize;
    }

    public void setRealSize(double realSize) {
        this.realSize = realSize;
    }

    public int getColorCode() {
        return colorCode;
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

    public int getColorTwo() {
        return colorTwo;
    }

    public void setColorTwo(int colorTwo) {
        this.colorTwo = colorTwo;
    }
}
