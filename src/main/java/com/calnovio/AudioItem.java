/*
 * Holds one track's title, location, description and type; Playlist writes and reads them in that
 * order.
 */
package com.calnovio;

public class AudioItem {
    public String title;
    public String location;
    public String description;
    public String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
