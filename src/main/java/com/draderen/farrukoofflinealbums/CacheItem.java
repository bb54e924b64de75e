/*
 * Tracks one cache entry's state, which starts at READY with an empty file name, no download and
 * zero progress, as empty() returns it.
 */
package com.draderen.farrukoofflinealbums;

/**
 * The cache entry of one URL.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public String fileName = "";
    public boolean downloaded;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
