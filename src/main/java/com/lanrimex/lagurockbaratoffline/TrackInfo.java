package com.lanrimex.lagurockbaratoffline;

import java.nio.charset.StandardCharsets;

/**
 * A track's ID3v1 tag. Texts are trimmed and never null; genre is the tag's genre number, or ""
 * when unset (255).
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String comment;
    public final String genre;

    public TrackInfo(String title, String artist, String album, String year, String comment, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.comment = comment;
        this.genre = genre;
    }

    /**
     * Reads the last 128 bytes of a file: "TAG", title 30, artist 30, album 30, year 4, comment 30
     * (an ID3v1.1 track number after a zero byte is dropped), genre 1. Null when they hold no tag.
     */
    static TrackInfo parse(byte[] tag) {
        if (tag == null || tag.length != 128 || tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
            return null;
        }
        int genre = tag[127] & 0xff;
        return new TrackInfo(text(tag, 3, 30), text(tag, 33, 30), text(tag, 63, 30), text(tag, 93, 4),
                text(tag, 97, 30), genre == 255 ? "" : String.valueOf(genre));
    }

    private static String text(byte[] tag, int start, int length) {
        int end = start;
        while (end < start + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, start, end - start, StandardCharsets.ISO_8859_1).trim();
    }
}
