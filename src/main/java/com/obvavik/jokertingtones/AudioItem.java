package com.obvavik.jokertingtones;

/**
 * One track of a playlist: its file, title, description and type.
 */
public class AudioItem {
    public final String source;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(final String source, final String title, final String description, final String type) {
        this.source = source;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
