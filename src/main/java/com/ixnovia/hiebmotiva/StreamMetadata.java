/*
 * Holds one parsed statistics line. parse builds a new instance for each good page and returns the
 * shared EMPTY for every bad one, so callers can test for no data by comparing with empty().
 */
package com.ixnovia.hiebmotiva;

/**
 * A live stream server's statistics, as its SHOUTcast 7.html page gives them.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Never null: it is an empty string by default and the trimmed text after a parse.
     */
    private String title = "";

    /**
     * The one instance that stands for no statistics.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Reads "current,status,peak,max,unique,bitrate,song title" from the page's body; the title
     * may hold commas. Anything else gives empty().
     */
    static StreamMetadata parse(String html) {
        // (?is) makes the match ignore case and span lines. A page without a body element passes
        // through whole and is split as it is.
        String body = html.replaceAll("(?is).*<body>(.*)</body>.*", "$1").trim();
        // The limit of 7 keeps commas in the title: "5,1,9,100,4,128,A, B" gives the title "A, B".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.title = fields[6].trim();
        return metadata;
    }
}
