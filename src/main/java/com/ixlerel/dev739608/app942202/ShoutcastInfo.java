/*
 * Holds the six counters and the song title read from a stream server's status page.
 * ShoutcastInfoTask creates it with the title and then fills the public counters; a page that
 * can't be fetched or parsed gives the shared empty instance, whose counters stay 0 and whose
 * title is "".
 */
package com.ixlerel.dev739608.app942202;

/** The status of a stream server, as its /7.html page tells it. */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;

    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** Returns the title of the song being played, or "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** Returns the one shared instance that stands for no info. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
