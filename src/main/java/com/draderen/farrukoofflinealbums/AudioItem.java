package com.draderen.farrukoofflinealbums;

/**
 * One track of a playlist. path is the track's URL.
 */
public class AudioItem {
    public String title;
    public String description;
    public String path;
    public String type;

    public AudioItem(String title, String description, String path, String type) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.type = type;
    }
}
