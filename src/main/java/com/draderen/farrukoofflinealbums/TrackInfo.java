package com.draderen.farrukoofflinealbums;

/**
 * Tags read from a downloaded track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
